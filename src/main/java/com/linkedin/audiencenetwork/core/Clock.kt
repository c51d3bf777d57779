/*
 * Supplies the current wall-clock time as a Timestamp, so injected users such as
 * AccessTokenBuilder read time through one source.
 */
package com.linkedin.audiencenetwork.core

import javax.inject.Inject

/**
 * A point in time, in milliseconds since the epoch.
 */
data class Timestamp(val timestampInMillis: Long)

/**
 * Source of the current time for the SDK.
 */
class Clock @Inject constructor() {
    val currentTimestamp: Timestamp
        get() = Timestamp(System.currentTimeMillis())
}
