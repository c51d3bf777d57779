/*
 * A tracking event travels as a wrapper holding its body, the serializer that encodes it and a
 * string map of extra info; send suspends and returns a ResultWrapper.
 */
package com.linkedin.audiencenetwork.core.tracking

import com.linkedin.audiencenetwork.core.data.ResultWrapper
import kotlinx.serialization.SerializationStrategy

/**
 * Marks an event body that a [TrackingService] can send.
 */
interface TrackingEvent

class TrackingEventWrapper<Event : TrackingEvent>(
    val eventBody: Event,
    val eventBodySerializer: SerializationStrategy<Event>,
    val eventInfo: Map<String, String>
)

interface TrackingService {
    suspend fun <Event : TrackingEvent> send(event: TrackingEventWrapper<Event>): ResultWrapper<Unit>
}
