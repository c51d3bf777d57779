/*
 * Checks that shutting the core services down before they ever started does not affect later
 * starts. It runs a failed start with a wrong key, another shutdown, and then a good start that
 * must behave as a fresh one.
 */
package com.linkedin.audiencenetwork.core

import com.linkedin.audiencenetwork.ApiServerTest
import com.linkedin.audiencenetwork.awaitResult
import com.linkedin.audiencenetwork.stubs.ApiServer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CoreServiceProviderTest : ApiServerTest() {
    private val app get() = RuntimeEnvironment.getApplication()

    private fun initialize(key: String) = awaitResult { CoreServiceProvider.initialize(app, "7.0", key, it) }

    private fun shutdown() = awaitResult { CoreServiceProvider.shutdown(app, it) }

    @Test
    fun shutdownBeforeInitializeLeavesTheNextStartANormalOne() {
        assertTrue(shutdown())
        assertFalse(initialize("wrong"))
        // The wrong key still reaches the server, so the earlier shutdown did not block the start
        // attempt.
        assertTrue(ApiServer.accessTokenRequests.isNotEmpty())
        assertTrue(shutdown())
        assertTrue(initialize(ApiServer.CLIENT_API_KEY))
        // Only one access token is issued, because the wrong key received none.
        assertEquals(1, ApiServer.issuedAccessTokens.size)
        assertTrue(shutdown())
    }
}
