/*
 * Runs the SDK's public lifecycle once under Robolectric. It starts ApiServer, initializes
 * LinkedInAudienceNetwork, prints its state, pushes one telemetry event out, shuts down and stops
 * ApiServer. Each asynchronous step answers through a callback, so its result goes into a local
 * and the main looper is idled until a condition holds. The order matters: the report goes through
 * CoreServiceProvider.component, which the null-safe call skips while it is null. In that case no
 * request would reach ApiServer for the telemetry wait to see.
 */
package com.linkedin.audiencenetwork.example

import com.linkedin.audiencenetwork.LinkedInAudienceNetwork
import com.linkedin.audiencenetwork.core.CoreServiceProvider
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventType
import com.linkedin.audiencenetwork.stubs.ApiServer
import com.linkedin.audiencenetwork.stubs.idleMainUntil
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * An app's part, run under Robolectric against the API stand-in: `mvn -B test -Dtest=Example`.
 */
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() {
        ApiServer.start()
        ApiServer.trust()
        val app = RuntimeEnvironment.getApplication()

        // Null means the callback has not answered yet; the wait below ends on any answer, true or
        // false.
        var initialized: Boolean? = null
        LinkedInAudienceNetwork.initialize(app, "1.0.0", ApiServer.CLIENT_API_KEY) { initialized = it }
        idleMainUntil { initialized != null }
        println("initialize: $initialized")
        println("isInitialized: ${LinkedInAudienceNetwork.isInitialized}")
        println("version: ${LinkedInAudienceNetwork.version}")
        println("bidderToken: ${LinkedInAudienceNetwork.bidderToken}")

        // forceSend = true asks for an immediate send, which the wait on telemetryRequests relies
        // on.
        CoreServiceProvider.component?.telemetryService()?.reportEvent(
            TelemetryEvent(
                TelemetryEventType.ACCESS_TOKEN_READ_FROM_CACHE_FAILED,
                TelemetryEventSeverity.INFO,
                System.currentTimeMillis(),
                "Reported by the example"
            ),
            forceSend = true
        )
        idleMainUntil { ApiServer.telemetryRequests.isNotEmpty() }
        println("telemetry sent: ${ApiServer.telemetryRequests.last().body}")

        var shutDown: Boolean? = null
        LinkedInAudienceNetwork.shutdown(app) { shutDown = it }
        idleMainUntil { shutDown != null }
        println("shutdown: $shutDown, isInitialized: ${LinkedInAudienceNetwork.isInitialized}")
        ApiServer.stop()
    }
}
