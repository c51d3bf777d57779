/*
 * Provides a retry policy that Volley consults after a failed attempt: each call to retry either
 * lets the request go out again or throws to end it.
 */
package com.linkedin.audiencenetwork.networking.internal

import com.android.volley.DefaultRetryPolicy
import com.android.volley.VolleyError
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventType
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService

/**
 * Volley's default timeout and backoff with one retry (Volley 1.0.19's default has none); each
 * retry is reported to the telemetry service.
 */
internal class VolleyRetryPolicy(private val telemetryService: TelemetryService) :
    DefaultRetryPolicy(DEFAULT_TIMEOUT_MS, 1, DEFAULT_BACKOFF_MULT) {
    /**
     * With a maximum of one, the first call raises the count to 1 and returns. A second call
     * raises it to 2 and rethrows the error, so at most one event is reported per request.
     */
    override fun retry(error: VolleyError) {
        // Throws when no attempt is left, so only a real retry is reported.
        super.retry(error)
        // super.retry has already raised currentRetryCount, so the first retry reports attempt 1;
        // the timestamp is wall-clock milliseconds.
        telemetryService.reportEvent(
            TelemetryEvent(
                TelemetryEventType.NETWORK_REQUEST_RETRIED,
                TelemetryEventSeverity.INFO,
                System.currentTimeMillis(),
                "Retrying network request (attempt $currentRetryCount): $error"
            )
        )
    }
}
