/*
 * Pins how HttpRequestGenerator builds requests: the base URL with the raw query string, the
 * default headers chosen by path and method, and the body format chosen by content type. The post
 * helper always sends the same two body parameters, so the expected bodies differ only in format.
 * The graceful flag decides whether an unsupported content type is logged or thrown.
 */
package com.linkedin.audiencenetwork.core.internal.networking

import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.LogcatLogger
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class HttpRequestGeneratorTest {
    private fun handler(graceful: Boolean = true) =
        LiUncaughtExceptionHandler(LogcatLogger(LogcatLoggingLevel.ERROR, ""), graceful)

    private fun post(path: String, type: String = "application/json", graceful: Boolean = true) =
        HttpRequestGenerator.generate(
            HttpRequest.Method.POST, path, requestContentType = type,
            bodyParameters = mapOf("a" to "x", "b" to "y"), liUncaughtExceptionHandler = handler(graceful),
        )

    @Test
    fun defaultHeadersFollowThePathAndCallerHeadersWin() {
        val get = HttpRequestGenerator.generate(
            HttpRequest.Method.GET, "/lanSdkBidderTokens", headers = mapOf("Accept" to "text/html"),
            queryParameters = mapOf("q" to "a b", "v" to "(k:%3A)"), liUncaughtExceptionHandler = handler(),
        )
        assertEquals(HttpRequest.Method.GET, get.method)
        // Query values are appended as given and not encoded, so the space and %3A appear
        // unchanged.
        assertEquals("https://www.linkedin.com/lanSdkBidderTokens?q=a b&v=(k:%3A)", get.url)
        val json = mapOf("Content-Type" to "application/json", "X-RestLi-Protocol-Version" to "2.0.0")
        // For a GET the defaults are Content-Type and the protocol version, and the caller's
        // headers are added on top.
        assertEquals(json + ("Accept" to "text/html"), get.headers)
        val override = mapOf("Accept" to "application/json", "X-HTTP-Method-Override" to "GET")
        // A POST to an ordinary path adds Accept and a method override naming GET to the same
        // defaults.
        assertEquals(json + override, post("/x").headers)
        val special = mapOf("X-RestLi-Protocol-Version" to "2.0.0", "Accept" to "application/json")
        // The token and telemetry paths drop Content-Type and the override, and the model path
        // also drops Accept.
        assertEquals(special, post("/lanSdkAccessTokens").headers)
        assertEquals(special, post("/lanSdkTelemetryEvents").headers)
        assertEquals(special - "Accept", post("/odpProxyModels").headers)
        assertEquals(HttpRequest.Method.POST, post("/x").method)
    }

    @Test
    fun theBodyFollowsTheContentTypeAndAnUnsupportedOneIsReportedAndFallsBackToJson() {
        fun body(path: String, type: String) = post(path, type).body!!.run { contentType to contentBlock() }
        val form = "application/x-www-form-urlencoded"
        assertEquals(form to "a=x&b=y", body("/x", form))
        assertEquals("application/json" to """{"a":"x","b":"y"}""", body("/x", "application/json"))
        assertEquals("text/plain" to "a - x\nb - y", body("/x", "text/plain"))
        // On the access-token path only the values are written, one per line, with no keys.
        assertEquals("text/plain" to "x\ny", body("/lanSdkAccessTokens", "text/plain"))
        // text/xml is unsupported, so the body falls back to JSON and one log line under the
        // HttpRequestGenerator tag names the type. With graceful off, the handler throws instead.
        assertEquals("application/json" to """{"a":"x","b":"y"}""", body("/x", "text/xml"))
        assertTrue(ShadowLog.getLogsForTag("HttpRequestGenerator").single().msg.contains("text/xml"))
        assertThrows(IllegalStateException::class.java) { post("/x", "text/xml", graceful = false) }
    }
}
