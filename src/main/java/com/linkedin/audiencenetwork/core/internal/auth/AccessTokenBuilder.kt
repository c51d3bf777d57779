/*
 * Turns the token response into an AccessToken. The org.json getters throw JSONException when
 * value, accessToken or expiresIn is missing.
 */
package com.linkedin.audiencenetwork.core.internal.auth

import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.auth.AccessToken
import javax.inject.Inject
import org.json.JSONObject

/**
 * Builds an [AccessToken] from the token response {"value":{"accessToken":..,"expiresIn":seconds}}.
 */
internal class AccessTokenBuilder @Inject constructor(private val clock: Clock) {
    fun build(json: JSONObject): AccessToken {
        val value = json.getJSONObject("value")
        // expiresIn is in seconds: at now 1,000,000 ms with expiresIn 3600, expiry is 1,000,000 +
        // 3,600,000 = 4,600,000 ms.
        return AccessToken(
            value.getString("accessToken"),
            clock.currentTimestamp.timestampInMillis + value.getLong("expiresIn") * 1000
        )
    }
}
