/*
 * Builds the listener for one telemetry send. It closes over the shared buffer and the exact event
 * objects that went out.
 */
package com.linkedin.audiencenetwork.core.internal.telemetry

import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService
import kotlinx.serialization.json.JsonObject
import org.json.JSONObject

/**
 * Removes the [sentEvents] from [eventsBufferQueue] once the server took them; events reported meanwhile stay,
 * and on failure all of them stay for the next send of [telemetryService].
 */
internal fun sendEventsResponseHandler(
    @Suppress("UNUSED_PARAMETER") telemetryService: TelemetryService,
    eventsBufferQueue: ArrayDeque<JsonObject>,
    sentEvents: List<JsonObject>
): HttpResponseListener<JSONObject> = object : HttpResponseListener<JSONObject> {
    override fun onSuccess(response: HttpResponse<JSONObject>) {
        // Matches by identity (===), so an equal event reported while the request was in flight
        // stays queued. The queue itself is the lock, and other code touching it must synchronize
        // on it too.
        synchronized(eventsBufferQueue) { eventsBufferQueue.removeAll { event -> sentEvents.any { it === event } } }
    }

    override fun onFailure(errorMessage: String, statusCode: Int) {}
}
