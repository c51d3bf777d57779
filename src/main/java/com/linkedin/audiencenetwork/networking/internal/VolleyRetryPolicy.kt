package com.linkedin.audiencenetwork.networking.internal

import com.android.volley.DefaultRetryPolicy
import com.android.volley.VolleyError
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventType
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService

/**
 * Volley's default retry policy that reports each retry to the telemetry service.
 */
internal class VolleyRetryPolicy(private val telemetryService: TelemetryService) : DefaultRetryPolicy() {
    override fun retry(error: VolleyError) {
        // Throws when no attempt is left, so only a real retry is reported.
        super.retry(error)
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
