/*
 * Tests how telemetry events are batched. Events queue per severity and go to the server only when
 * a queue reaches its threshold, when a send is forced, or when the app's UI is hidden. Before
 * each test the SDK is initialized, its startup events are flushed and ApiServer is reset, so each
 * test counts only its own requests. await checks an exact count after a quiet period. The custom
 * App records registered component callbacks so the last test can see the SDK's callback removed
 * at shutdown.
 */
package com.linkedin.audiencenetwork.core.internal.telemetry

import android.app.Application
import android.content.ComponentCallbacks
import android.content.ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN
import com.linkedin.audiencenetwork.ApiServerTest
import com.linkedin.audiencenetwork.core.CoreServiceProvider
import com.linkedin.audiencenetwork.core.internal.AppComponentCallback
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity.CRITICAL
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity.INFO
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity.WARNING
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventType.NETWORK_REQUEST_RETRIED
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService
import com.linkedin.audiencenetwork.initializeSdk
import com.linkedin.audiencenetwork.shutdownSdk
import com.linkedin.audiencenetwork.stubs.ApiServer
import com.linkedin.audiencenetwork.stubs.idleMainUntil
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import java.util.concurrent.CountDownLatch

@RunWith(RobolectricTestRunner::class)
@Config(application = TelemetryServiceTest.App::class)
class TelemetryServiceTest : ApiServerTest() {
    /** Keeps the component callbacks registered on it. */
    class App : Application() {
        /**
         * Holds the callbacks currently registered; both overrides call the framework first and
         * then update this list.
         */
        val callbacks = mutableListOf<ComponentCallbacks>()

        override fun registerComponentCallbacks(c: ComponentCallbacks) = super.registerComponentCallbacks(c).also { callbacks += c }

        override fun unregisterComponentCallbacks(c: ComponentCallbacks) = super.unregisterComponentCallbacks(c).also { callbacks -= c }
    }

    private val app get() = RuntimeEnvironment.getApplication() as App
    private val requests get() = ApiServer.telemetryRequests
    private lateinit var telemetry: TelemetryService

    @Before
    fun setUp() {
        assertTrue(initializeSdk())
        telemetry = CoreServiceProvider.component!!.telemetryService()
        telemetry.forceSendEvents() // whatever the SDK reported while it initialized
        idle()
        // The reset comes after the flushed request has gone out, so no test counts that request.
        ApiServer.reset()
    }

    @After
    fun tearDown() {
        shutdownSdk()
    }

    private fun idle() {
        // Idles for a fixed 300 ms so that a late request has time to show up.
        val end = System.currentTimeMillis() + 300
        idleMainUntil { System.currentTimeMillis() >= end }
    }

    /** Waits for the [count]th request, then checks no other follows. */
    private fun await(count: Int) {
        // Waiting for count and then idling gives an extra request time to arrive, so the equality
        // check catches one request too many.
        idleMainUntil { requests.size >= count }
        idle()
        assertEquals(count, requests.size)
    }

    private fun report(severity: TelemetryEventSeverity, vararg messages: String, forceSend: Boolean = false) =
        messages.forEach { telemetry.reportEvent(TelemetryEvent(NETWORK_REQUEST_RETRIED, severity, 1L, it), forceSend) }

    private fun events(request: Int): List<JSONObject> =
        JSONArray(JSONObject(requests[request].body).getString("events")).let { a -> List(a.length()) { a.getJSONObject(it) } }

    private fun messages(request: Int) = events(request).map { it.getString("message") }

    private fun names(prefix: String, count: Int) = List(count) { "$prefix$it" }

    @Test
    fun eachSeverityIsSentAtItsThresholdAndAForcedEventAtOnce() {
        // Each queue stays one below its threshold (14 INFO, 9 WARNING, 4 CRITICAL), so nothing is
        // sent yet.
        report(INFO, *names("i", 14).toTypedArray())
        report(WARNING, *names("w", 9).toTypedArray())
        report(CRITICAL, *names("c", 4).toTypedArray())
        idle()
        assertTrue(requests.isEmpty())
        // The 15th INFO event fills that queue, and only the INFO events go out, in a single
        // request; the other queues keep waiting.
        report(INFO, "i14")
        await(1)
        assertEquals(names("i", 15), messages(0))
        assertEquals("POST" to "action=submit", requests[0].method to requests[0].query)
        val client = JSONObject(JSONObject(requests[0].body).getString("lanSdkClient"))
        assertEquals(CoreServiceProvider.component!!.authenticationService().getClientSessionUUID(), client.getString("clientSessionUUID"))
        report(WARNING, "w9")
        await(2)
        assertEquals(names("w", 10), messages(1))
        report(CRITICAL, "c4")
        await(3)
        assertEquals(names("c", 5), messages(2))
        // forceSend sends at once, even a single INFO event far below its threshold.
        report(INFO, "forced", forceSend = true)
        await(4)
        assertEquals(listOf("forced"), messages(3))
    }

    @Test
    fun eventsLeaveTheQueueOnlyOnceTheServerTookThem() {
        // A 500 from the server leaves "a" queued, so the next forced send carries both "a" and
        // "b".
        ApiServer.errorStatus["/lanSdkTelemetryEvents"] = 500
        report(WARNING, "a", forceSend = true)
        await(1)
        ApiServer.errorStatus.clear()
        report(WARNING, "b", forceSend = true)
        await(2)
        assertEquals(listOf("a", "b"), messages(1))
        // After a success the queue is empty, so "c" goes out alone.
        report(WARNING, "c", forceSend = true)
        await(3)
        assertEquals(listOf("c"), messages(2))
        // The latch holds the server's reply for "d". "e" is reported while "d" is still in flight
        // and must survive the confirmation of "d", so the last request carries "e" and "f".
        val hold = CountDownLatch(1).also { ApiServer.holds["/lanSdkTelemetryEvents"] = it }
        report(WARNING, "d", forceSend = true)
        idleMainUntil { requests.size == 4 }
        report(WARNING, "e") // while "d" is on its way
        hold.countDown()
        idle()
        report(WARNING, "f", forceSend = true)
        await(5)
        assertEquals(listOf("e", "f"), messages(4))
    }

    @Test
    fun hidingTheUiSendsEveryQueueWithEventsUntilShutdown() {
        report(INFO, "i")
        report(CRITICAL, "c")
        // Hiding the UI flushes each non-empty queue with one request per severity. Their order is
        // not fixed, so the results are compared as a set.
        app.onTrimMemory(TRIM_MEMORY_UI_HIDDEN)
        await(2)
        assertEquals(setOf(listOf("i"), listOf("c")), setOf(messages(0), messages(1)))
        assertTrue(shutdownSdk())
        assertTrue(app.callbacks.none { it is AppComponentCallback }) // hiding the UI reaches the SDK no more
    }

    @Test
    fun aTokenInNeitherMemoryNorCacheIsReported() {
        val auth = CoreServiceProvider.component!!.authenticationService()
        // With the token revoked, reading it finds it in neither memory nor the cache. That queues
        // a WARNING event, which the forced send then carries alone.
        auth.revokeAccessToken()
        assertNull(auth.getAccessToken())
        telemetry.forceSendEvents()
        await(1)
        val event = events(0).single()
        assertEquals("ACCESS_TOKEN_READ_FROM_CACHE_FAILED" to "WARNING", event.getString("type") to event.getString("severity"))
    }
}
