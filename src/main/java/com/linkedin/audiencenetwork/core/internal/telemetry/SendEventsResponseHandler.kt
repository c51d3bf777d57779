package com.linkedin.audiencenetwork.core.internal.telemetry

import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService
import kotlinx.serialization.json.JsonObject
import org.json.JSONObject

/**
 * Empties the sent [eventsBufferQueue] once the server took it; on failure the events stay for the
 * next send of [telemetryService].
 */
internal fun sendEventsResponseHandler(
    @Suppress("UNUSED_PARAMETER") telemetryService: TelemetryService,
    eventsBufferQueue: ArrayDeque<JsonObject>
): HttpResponseListener<JSONObject> = object : HttpResponseListener<JSONObject> {
    override fun onSuccess(response: HttpResponse<JSONObject>) = eventsBufferQueue.clear()

    override fun onFailure(errorMessage: String, statusCode: Int) {}
}
