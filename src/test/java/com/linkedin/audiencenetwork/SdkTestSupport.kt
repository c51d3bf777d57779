/*
 * Provides shared helpers for the SDK's Robolectric tests. awaitResult blocks on callback-style
 * calls by idling the main Looper, two one-line wrappers initialize and shut down the SDK, and a
 * base class runs ApiServer for each test class.
 */
package com.linkedin.audiencenetwork

import com.linkedin.audiencenetwork.stubs.ApiServer
import com.linkedin.audiencenetwork.stubs.idleMainUntil
import org.junit.AfterClass
import org.junit.Before
import org.junit.BeforeClass
import org.robolectric.RuntimeEnvironment

/** Starts a callback-style call and idles the main Looper until it reports. */
fun awaitResult(start: ((Boolean) -> Unit) -> Unit): Boolean {
    // Null means nothing has been reported yet, so a callback that fires before start returns is
    // still seen.
    var result: Boolean? = null
    start { result = it }
    idleMainUntil { result != null }
    return result!!
}

/** Initializes the SDK as an app does, with the default dispatchers. */
fun initializeSdk(key: String = ApiServer.CLIENT_API_KEY): Boolean =
    awaitResult { LinkedInAudienceNetwork.initialize(RuntimeEnvironment.getApplication(), "1.2.3", key, it) }

fun shutdownSdk(): Boolean = awaitResult { LinkedInAudienceNetwork.shutdown(RuntimeEnvironment.getApplication(), it) }

/** Base of the tests that talk to the API stand-in: it runs for the class and is reset for each test. */
abstract class ApiServerTest {
    @Before
    fun resetServer() = ApiServer.reset()

    companion object {
        @BeforeClass
        @JvmStatic
        fun startServer() {
            ApiServer.start()
            ApiServer.trust()
        }

        @AfterClass
        @JvmStatic
        fun stopServer() = ApiServer.stop()
    }
}
