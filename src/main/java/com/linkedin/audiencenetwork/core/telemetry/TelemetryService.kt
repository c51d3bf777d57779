/*
 * Defines the telemetry event (type, severity, time in milliseconds, message) and the service that
 * buffers reported events. reportEvent with forceSend = true, or forceSendEvents, asks for an
 * immediate send.
 */
package com.linkedin.audiencenetwork.core.telemetry

import kotlinx.serialization.Serializable

enum class TelemetryEventSeverity { INFO, WARNING, CRITICAL }

enum class TelemetryEventType { ACCESS_TOKEN_READ_FROM_CACHE_FAILED, NETWORK_REQUEST_RETRIED }

@Serializable
data class TelemetryEvent(
    val type: TelemetryEventType,
    val severity: TelemetryEventSeverity,
    val timestampInMillis: Long,
    val message: String
)

/**
 * Buffers telemetry events and sends them to the API server.
 */
interface TelemetryService {
    fun reportEvent(event: TelemetryEvent, forceSend: Boolean = false)

    fun forceSendEvents()

    fun shutdown()
}
