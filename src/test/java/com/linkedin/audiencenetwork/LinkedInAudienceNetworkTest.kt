/*
 * Runs the SDK entry point end to end against ApiServer under Robolectric. The tests cover
 * initialization with a good or a bad key, repeated initialization, shutdown before and after
 * initialization, and the device model sent to the server. ApiServerTest resets the recorded
 * requests before each test, and tearDown shuts the SDK down after it, so SDK state does not carry
 * into the next test.
 */
package com.linkedin.audiencenetwork

import android.app.Application
import android.os.Build
import android.os.Looper
import com.linkedin.audiencenetwork.stubs.ApiServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class LinkedInAudienceNetworkTest : ApiServerTest() {
    private val app: Application get() = RuntimeEnvironment.getApplication()

    private fun initialize(key: String = ApiServer.CLIENT_API_KEY): Boolean {
        // The flag is set inside the callback and checked only after awaitResult returns, because
        // the callback runs while the main Looper is being idled.
        var onMain = false
        return awaitResult { complete ->
            LinkedInAudienceNetwork.initialize(app, "1.2.3", key) {
                onMain = Looper.myLooper() == Looper.getMainLooper()
                complete(it)
            }
        }.also { assertTrue("complete runs on the main thread", onMain) }
    }

    private fun shutdown() = shutdownSdk()

    @After
    fun tearDown() {
        shutdown()
    }

    @Test
    fun initializeWithTheAcceptedKeyFetchesTheBidderToken() {
        assertTrue(initialize())
        assertTrue(LinkedInAudienceNetwork.isInitialized)
        assertEquals("0.0.6", LinkedInAudienceNetwork.version)
        assertEquals(ApiServer.issuedBidderTokens.last(), LinkedInAudienceNetwork.bidderToken)
        val tokenRequest = ApiServer.accessTokenRequests.first()
        // The access-token request body has two lines: the client JSON first, then the API key.
        val (client, secret) = tokenRequest.body.split("\n")
        assertEquals(ApiServer.CLIENT_API_KEY, secret)
        assertTrue(client, client.startsWith("{\"clientSessionUUID\":"))
        assertTrue(client, client.contains("\"clientVersion\":\"1.2.3\",\"lanSdkVersion\":\"0.0.6\""))
        assertEquals("Bearer " + ApiServer.issuedAccessTokens.single(), ApiServer.bidderTokenRequests.single().headers["authorization"])
        val query = ApiServer.bidderTokenRequests.single().query!!
        assertTrue(query, query.startsWith("q=lanSdkClient&lanSdkClient=(clientSessionUUID:"))
        assertTrue(query, query.contains(",lanSdkDevice:("))
        // A second initialize succeeds without a new access-token request, so an SDK that is
        // already initialized does not authenticate again.
        assertTrue(initialize())
        assertEquals(1, ApiServer.accessTokenRequests.size)
    }

    @Test
    fun aWrongKeyFailsToInitialize() {
        // The property is global and an earlier test may have set it, so it is cleared first; the
        // null check below then reflects only this run.
        LinkedInAudienceNetwork.bidderToken = null
        assertFalse(initialize("wrong-key"))
        assertFalse(LinkedInAudienceNetwork.isInitialized)
        assertNull(LinkedInAudienceNetwork.bidderToken)
        // A rejected key stops initialization before any bidder token is requested.
        assertTrue(ApiServer.bidderTokenRequests.isEmpty())
    }

    @Test
    fun shutdownAfterInitializeUninitializes() {
        assertTrue(initialize())
        assertTrue(shutdown())
        assertFalse(LinkedInAudienceNetwork.isInitialized)
        assertTrue(initialize())
        // Two access-token requests show that shutdown drops the session and the next initialize
        // authenticates from scratch.
        assertEquals(2, ApiServer.accessTokenRequests.size)
    }

    @Test
    fun shutdownBeforeInitializeStartsTheSdkForShutdownOnly() {
        // Shutdown on an SDK that never started still reports success, and it sends no token
        // requests.
        assertTrue(shutdown())
        assertFalse(LinkedInAudienceNetwork.isInitialized)
        assertTrue(ApiServer.accessTokenRequests.isEmpty())
        assertTrue(ApiServer.bidderTokenRequests.isEmpty())
        assertTrue(initialize())
        assertEquals(ApiServer.issuedBidderTokens.last(), LinkedInAudienceNetwork.bidderToken)
    }

    @Test
    fun theDeviceModelFollowsTheBrand() {
        fun modelFor(brand: String, model: String): String {
            // Build's fields are static finals, so ReflectionHelpers rewrites them. ApiServer is
            // reset on each call so that first() picks this run's request.
            ReflectionHelpers.setStaticField(Build::class.java, "BRAND", brand)
            ReflectionHelpers.setStaticField(Build::class.java, "MODEL", model)
            ApiServer.reset()
            assertTrue(initialize())
            val body = ApiServer.accessTokenRequests.first().body
            assertTrue(shutdown())
            // Pulls the deviceModel string out of the client JSON in the token request body.
            return Regex("\"deviceModel\":\"([^\"]*)\"").find(body)!!.groupValues[1]
        }
        // Expected mappings: an unknown brand gives "unknown"; "samsung" with "Samsung Galaxy"
        // keeps the model as it is; "google" with "Pixel 7" becomes "Google Pixel 7".
        assertEquals("unknown", modelFor(Build.UNKNOWN, "Pixel 7"))
        assertEquals("Samsung Galaxy", modelFor("samsung", "Samsung Galaxy"))
        assertEquals("Google Pixel 7", modelFor("google", "Pixel 7"))
    }
}
