/*
 * Tests TrackingServiceImpl against ApiServer. An event is serialized with its default fields,
 * wrapped with its event info and posted; an error status becomes a failure that carries the
 * status code. send initializes the SDK, builds the service from the component's network service
 * and exception handler, and idles the main Looper until the call on the IO dispatcher finishes.
 */
package com.linkedin.audiencenetwork.core.internal.tracking

import com.linkedin.audiencenetwork.ApiServerTest
import com.linkedin.audiencenetwork.core.CoreServiceProvider
import com.linkedin.audiencenetwork.core.data.ResultWrapper
import com.linkedin.audiencenetwork.core.tracking.TrackingEvent
import com.linkedin.audiencenetwork.core.tracking.TrackingEventWrapper
import com.linkedin.audiencenetwork.initializeSdk
import com.linkedin.audiencenetwork.shutdownSdk
import com.linkedin.audiencenetwork.stubs.ApiServer
import com.linkedin.audiencenetwork.stubs.idleMainUntil
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.async
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@Serializable
data class AdClick(val adId: String, val count: Int = 1) : TrackingEvent

@OptIn(ExperimentalCoroutinesApi::class)
@RunWith(RobolectricTestRunner::class)
class TrackingServiceTest : ApiServerTest() {
    private val event = TrackingEventWrapper(AdClick("ad-7"), AdClick.serializer(), mapOf("source" to "test"))

    private fun send(): ResultWrapper<Unit> {
        assertTrue(initializeSdk())
        val component = CoreServiceProvider.component!!
        val service = TrackingServiceImpl(component.networkService(), Dispatchers.IO, component.liUncaughtExceptionHandler())
        val job = CoroutineScope(Dispatchers.IO).async { service.send(event) }
        // Idling the main Looper while waiting lets work posted to it run. getCompleted is valid
        // only after the job has completed.
        idleMainUntil { job.isCompleted }
        return job.getCompleted()
    }

    @After
    fun tearDown() {
        shutdownSdk()
    }

    @Test
    fun sendPostsTheEventWithItsDefaultsAndTheEventInfo() {
        assertEquals(ResultWrapper.SuccessWithoutData, send())
        // Both sides are parsed, so key order and spacing in the posted body do not matter.
        assertEquals(
            Json.parseToJsonElement("""{"eventBody":{"adId":"ad-7","count":1},"eventInfo":{"source":"test"}}"""),
            Json.parseToJsonElement(ApiServer.trackingEvents.single().body),
        )
    }

    @Test
    fun anErrorStatusFailsWithTheStatusCode() {
        // The failure message is "HTTP Status Code: " followed by the status.
        ApiServer.errorStatus["/event"] = 503
        val result = send() as ResultWrapper.Failure
        assertEquals("HTTP Status Code: 503", result.data)
    }
}
