/*
 * Tests the SDK's NetworkService under Robolectric against a route "/t" on the local ApiServer.
 * The @Before handler records each request's path and Authorization header in hits, then answers
 * with a status taken from the path. service() builds, injects and initializes a network service
 * whose telemetry lands in events, and call() runs one request and waits for its listener. The
 * same request matrix runs on the provider's default service and on HttpURLConnectionServiceImpl.
 * Other tests cover the cache, a timed-out retry and 401 token renewal with the whole SDK started,
 * which tearDown then shuts down.
 */
package com.linkedin.audiencenetwork.networking

import com.google.gson.Gson
import com.linkedin.audiencenetwork.ApiServerTest
import com.linkedin.audiencenetwork.awaitResult
import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.CoreServiceProvider
import com.linkedin.audiencenetwork.core.auth.AccessToken
import com.linkedin.audiencenetwork.core.data.MobilePublisher
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.internal.auth.AuthHttpInterceptor
import com.linkedin.audiencenetwork.core.logging.LogcatLogger
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.networking.HttpInterceptResult
import com.linkedin.audiencenetwork.core.networking.HttpInterceptor
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventType
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService
import com.linkedin.audiencenetwork.initializeSdk
import com.linkedin.audiencenetwork.networking.internal.HttpURLConnectionServiceImpl
import com.linkedin.audiencenetwork.shutdownSdk
import com.linkedin.audiencenetwork.stubs.ApiServer
import com.linkedin.audiencenetwork.stubs.idleMainUntil
import java.io.File
import java.io.InputStream
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.sync.Mutex
import kotlinx.serialization.builtins.serializer
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class NetworkServiceTest : ApiServerTest() {
    private val app get() = RuntimeEnvironment.getApplication()
    /**
     * Body of most routes; parsed as MobilePublisher it must equal MobilePublisher("1", "2", "3"),
     * as asserted below.
     */
    private val json = """{"clientVersion":"1","lanSdkVersion":"2","clientAppId":"3"}"""
    /**
     * One (path, Authorization header or null) pair per request reaching the "/t" handler, in
     * arrival order. It is copy-on-write because the handler runs on server threads while the test
     * reads it. Requests to the server's other routes, such as token issuing, are not recorded
     * here.
     */
    private val hits = CopyOnWriteArrayList<Pair<String, String?>>()
    /**
     * Every event the fake TelemetryService in service() receives, whatever forceSend is.
     */
    private val events = CopyOnWriteArrayList<TelemetryEvent>()
    /**
     * Set only by the 401 test, which starts the whole SDK, so tearDown shuts the SDK down only
     * then.
     */
    private var sdk = false

    @Before
    fun serve() = ApiServer.addContext("/t") { ex ->
        val path = ex.requestURI.path
        hits += path to ex.requestHeaders.getFirst("Authorization")
        // Only the first "/t/slow" request sleeps 3 seconds, since the count already includes the
        // hit just added. The retry test needs that first attempt to time out and the second to be
        // answered at once.
        if (path == "/t/slow" && hits.count { it.first == path } == 1) Thread.sleep(3_000)
        val bytes = (if (path == "/t/empty") "" else json).toByteArray()
        // The status is the last path segment when that is a number, else 200: "/t/404" gives 404
        // and "/t/json" gives 200.
        val status = path.substringAfterLast('/').toIntOrNull() ?: 200
        // For HttpExchange a length of -1 means no body, while 0 would mean a chunked one, so
        // "/t/empty" with 0 bytes sends -1.
        ex.sendResponseHeaders(status, bytes.size.toLong().takeIf { it > 0 } ?: -1)
        ex.responseBody.use { it.write(bytes) }
    }

    @After
    fun tearDown() {
        ApiServer.removeContext("/t")
        if (sdk) shutdownSdk()
    }

    /**
     * Without an argument this uses the provider's default service. Each service gets an
     * ERROR-level logger, an uncaught-exception handler, telemetry that only collects into events,
     * a fresh Mutex and a Clock. All of these are injected before initialize, and the test fails
     * at once unless initialize reports true.
     */
    private fun service(made: NetworkService = NetworkServiceProvider.createNetworkService(
        app, Gson(), Dispatchers.Default, Dispatchers.Main, Dispatchers.IO,
    )) = made.also {
        val telemetry = object : TelemetryService {
            override fun reportEvent(event: TelemetryEvent, forceSend: Boolean) { events += event }
            override fun forceSendEvents() {}
            override fun shutdown() {}
        }
        val logger = LogcatLogger(LogcatLoggingLevel.ERROR, "")
        NetworkServiceProvider.inject(it, LiUncaughtExceptionHandler(logger, true), logger, telemetry, Mutex(), Clock())
        assertTrue(awaitResult(it::initialize))
    }

    /**
     * ok is true only for onSuccess. body is null for every failure, and status is -1 when no HTTP
     * status arrived, as the malformed-URL cases show.
     */
    private data class Outcome(val ok: Boolean, val status: Int, val body: Any?)

    private fun <T> NetworkService.call(
        path: String, type: Class<T>, vararg interceptors: HttpInterceptor, retry: Boolean = false,
        url: String = "https://www.linkedin.com$path",
    ): Outcome {
        /**
         * Written by whichever listener callback fires, possibly on a thread other than the
         * test's.
         */
        val result = AtomicReference<Outcome>()
        val request = HttpRequest(url).apply { shouldRetryRequest = retry }
        execute(request, object : HttpResponseListener<T> {
            override fun onSuccess(response: HttpResponse<T>) =
                result.set(Outcome(true, response.statusCode, response.body))
            override fun onFailure(errorMessage: String, statusCode: Int) = result.set(Outcome(false, statusCode, null))
        }, type, interceptors.toList())
        /**
         * Waits until a callback has stored an Outcome, so call returns only after the request has
         * finished.
         */
        idleMainUntil { result.get() != null }
        return result.get()
    }

    private fun assertRunsRequestsAsCoded(service: NetworkService) {
        // A String target gets the raw body, while JSONObject, MobilePublisher, ByteArray and
        // InputStream targets get it parsed or wrapped by type.
        assertEquals(Outcome(true, 200, json), service.call("/t/json", String::class.java))
        assertEquals("3", (service.call("/t/json", JSONObject::class.java).body as JSONObject).getString("clientAppId"))
        // An empty body requested as JSONObject still succeeds, with a null body.
        assertEquals(Outcome(true, 200, null), service.call("/t/empty", JSONObject::class.java))
        assertEquals(MobilePublisher("1", "2", "3"), service.call("/t/json", MobilePublisher::class.java).body)
        assertEquals(json, String(service.call("/t/json", ByteArray::class.java).body as ByteArray))
        assertEquals(json, (service.call("/t/json", InputStream::class.java).body as InputStream).reader().readText())
        // Error statuses come through onFailure with the status the handler derived from the path.
        assertEquals(Outcome(false, 404, null), service.call("/t/404", String::class.java))
        assertEquals(Outcome(false, 500, null), service.call("/t/500", String::class.java))
        // Neither "no-scheme" nor port 1 yields an HTTP response, so both fail with -1.
        assertEquals(Outcome(false, -1, null), service.call("", String::class.java, url = "no-scheme"))
        assertEquals(Outcome(false, -1, null), service.call("", String::class.java, url = "https://www.linkedin.com:1/"))
        // Claims every request and rejects it before sending, so the handler must never see
        // "/t/refused".
        val refuse = object : HttpInterceptor {
            override fun shouldIntercept(httpRequest: HttpRequest) = true
            override fun intercept(httpRequest: HttpRequest) = HttpInterceptResult(false, "refused")
            override fun <T> intercept(httpResponse: HttpResponse<T>) {}
        }
        assertFalse(service.call("/t/refused", String::class.java, refuse).ok)
        assertFalse(hits.any { it.first == "/t/refused" })
    }

    @Test
    fun volleyParsesByResponseClassReportsErrorStatusesAndHonoursARefusingInterceptor() =
        assertRunsRequestsAsCoded(service())

    /**
     * The same matrix on HttpURLConnectionServiceImpl; passing it through service() still injects
     * and initializes it.
     */
    @Test
    fun httpUrlConnectionServiceRunsRequestsLikeVolley() =
        assertRunsRequestsAsCoded(service(HttpURLConnectionServiceImpl(Gson(), Dispatchers.Main, Dispatchers.IO)))

    @Test
    fun theCacheRoundTripsADataModelAndReportsAnEntryOfAnotherShape() {
        val service = service()
        idleMainUntil { File(app.cacheDir, "volley").isDirectory } // Volley's cache thread creates it
        // Round trip, then removal: remove reports true once and false when the key is already
        // gone, and reading a missing key gives null.
        val token = AccessToken("t", 42)
        service.putDataModelInCache("token", AccessToken.serializer(), token, null)
        assertEquals(token, service.getCachedDataModel("token", AccessToken.serializer()))
        assertTrue(service.removeDataFromCache("token"))
        assertNull(service.getCachedDataModel("token", AccessToken.serializer()))
        assertFalse(service.removeDataFromCache("token"))
        // A String stored under the key cannot be read as an AccessToken, so the read gives null.
        // Only one log line under that tag is expected, so the earlier missing-key read must log
        // nothing.
        service.putDataModelInCache("token", String.serializer(), "not a token", null)
        assertNull(service.getCachedDataModel("token", AccessToken.serializer()))
        assertEquals(1, ShadowLog.getLogsForTag("VolleyNetworkServiceImpl").size)
    }

    @Test
    fun aTimedOutRetryableRequestIsRetriedAndTheRetryReported() {
        assertEquals(Outcome(true, 200, json), service().call("/t/slow", String::class.java, retry = true))
        // Two hits: the timed-out first attempt and the retry. single() also fails if more than
        // one telemetry event was reported.
        assertEquals(2, hits.size)
        assertEquals(TelemetryEventType.NETWORK_REQUEST_RETRIED, events.single().type)
    }

    @Test
    fun aRequestAnswered401RenewsTheTokenThroughTheAuthInterceptor() {
        // Set before initializeSdk so that tearDown shuts the SDK down even when the
        // initialization assertion fails.
        sdk = true
        assertTrue(initializeSdk())
        val c = CoreServiceProvider.component!!
        val auth = c.authenticationService()
        val interceptor = AuthHttpInterceptor(c.logcatLogger(), { auth }, Dispatchers.IO)
        val session = auth.getClientSessionUUID()
        // The 401 answer fails the call, and the auth interceptor starts renewal, which gives a
        // new client session UUID and leaves no cached token under "x-li-access-token".
        assertFalse(c.networkService().call("/t/401", String::class.java, interceptor).ok)
        assertNotEquals(session, auth.getClientSessionUUID())
        assertNull(c.networkService().getCachedDataModel("x-li-access-token", AccessToken.serializer()))
        // The new token arrives asynchronously. It is the second token the server issued, index 1.
        idleMainUntil { auth.getAccessToken() != null }
        assertEquals(ApiServer.issuedAccessTokens[1], auth.getAccessToken()!!.token)
        assertTrue(c.networkService().call("/t/json", String::class.java, interceptor).ok)
        // hits holds only "/t" requests, so the first is the 401 call made with the original token
        // and the last is the call made after renewal.
        assertEquals("Bearer " + ApiServer.issuedAccessTokens[0], hits.first().second)
        assertEquals("Bearer " + ApiServer.issuedAccessTokens[1], hits.last().second)
    }
}
