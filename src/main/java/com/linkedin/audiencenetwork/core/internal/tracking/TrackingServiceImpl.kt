/*
 * Sends one tracking event as a JSON POST and suspends until the network service reports back. The
 * whole send runs on the injected IO coroutine context. The body is built from the event's own
 * payload and its info, and is wrapped into a request by HttpRequestGenerator. The listener
 * callbacks are then turned into a ResultWrapper that the caller receives.
 */
package com.linkedin.audiencenetwork.core.internal.tracking

import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.data.ResultWrapper
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.internal.networking.HttpRequestGenerator
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpRequestBody
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.tracking.TrackingEvent
import com.linkedin.audiencenetwork.core.tracking.TrackingEventWrapper
import com.linkedin.audiencenetwork.core.tracking.TrackingService

import kotlin.coroutines.CoroutineContext

import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.encodeToJsonElement

import org.json.JSONObject

/**
 * Holds no mutable state, so concurrent send calls share only the injected collaborators.
 */
class TrackingServiceImpl(
    private val networkService: NetworkService,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext,
    private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler
) : TrackingService {

    /**
     * This function is used to send out Tracking events.
     *
     * @param event the [TrackingEventWrapper] to send
     */
    override suspend fun <Event : TrackingEvent> send(
        event: TrackingEventWrapper<Event>
    ): ResultWrapper<Unit> {
        // The value of the last expression, the suspended network call, becomes the function's
        // result.
        return withContext(ioCoroutineContext) {
            // The request body is serialized lazily when the request is built
            val httpRequestBody = HttpRequestBody("application/json") {
                // With encodeDefaults on, properties still at their default values are written out
                // instead of being dropped from the JSON.
                val json = Json { encodeDefaults = true }
                // The event supplies its own serializer because the generic Event type is not
                // known here at compile time.
                val eventBodyJson = json.encodeToJsonElement(
                    event.eventBodySerializer, event.eventBody
                )
                // Unlike the body, this uses the serializer for the declared type of eventInfo.
                val eventInfoJson = json.encodeToJsonElement(
                    event.eventInfo
                )
                // Yields an object shaped like {"eventBody":{...},"eventInfo":{...}}.
                val jsonBody = JsonObject(
                    mapOf(
                        "eventBody" to eventBodyJson,
                        "eventInfo" to eventInfoJson
                    )
                )
                jsonBody.toString()
            }
            val request = HttpRequestGenerator.generate(
                httpMethod = HttpRequest.Method.POST,
                requestPath = "/event",
                httpRequestBody = httpRequestBody,
                liUncaughtExceptionHandler = liUncaughtExceptionHandler,
                authority = "events.example"
            )
            suspendCancellableCoroutine { cont ->
                networkService.execute(
                    request = request,
                    listener = object : HttpResponseListener<JSONObject> {
                        override fun onFailure(reason: String, httpStatusCode: Int) {
                            // Resuming a continuation twice throws, so late callbacks, repeated
                            // callbacks or callbacks after cancellation are ignored.
                            if (cont.isActive) {
                                // The status code is kept as text in data, for example "HTTP
                                // Status Code: 500".
                                cont.resume(
                                    ResultWrapper.Failure(
                                        message = reason,
                                        data = "HTTP Status Code: $httpStatusCode"
                                    ),
                                    null
                                )
                            }
                        }

                        override fun onSuccess(response: HttpResponse<JSONObject>) {
                            if (cont.isActive) {
                                // The response body is discarded, and success carries no data.
                                cont.resume(ResultWrapper.SuccessWithoutData, null)
                            }
                        }
                    },
                    JSONObject::class.java
                )
            }
        }
    }
}
