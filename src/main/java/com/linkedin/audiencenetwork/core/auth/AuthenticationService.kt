/*
 * Declares the service that fetches, reads and revokes the access token, and the serializable
 * token with its expiry check.
 */
package com.linkedin.audiencenetwork.core.auth

import com.linkedin.audiencenetwork.core.Service
import kotlinx.serialization.Serializable

/**
 * Manages the access token that authorizes the SDK's REST requests.
 */
interface AuthenticationService : Service {
    suspend fun fetchAccessToken(): AccessToken?

    fun getAccessToken(): AccessToken?

    fun getClientSessionUUID(): String

    fun revokeAccessToken(): Boolean
}

/**
 * An access token and the time it expires, in milliseconds since the epoch.
 */
@Serializable
data class AccessToken(val token: String, val expiry: Long) {
    /**
     * The expiry instant itself already counts: with expiry 5000, nowInMillis 5000 returns true.
     */
    fun hasExpired(nowInMillis: Long): Boolean = nowInMillis >= expiry
}
