// Stand-in for the SDK's API server (www.linkedin.com) and tracking host (events.example), for tests and the
// example only: HTTPS on 127.0.0.1:443 with a self-signed certificate made at start.
package com.linkedin.audiencenetwork.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpHandler
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.nio.file.Files
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CountDownLatch
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import javax.net.ssl.HttpsURLConnection
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import javax.net.ssl.SSLSocketFactory
import javax.net.ssl.TrustManagerFactory
import kotlin.concurrent.thread

object ApiServer {
    /** The client secret (API key) the access-token endpoint accepts. */
    const val CLIENT_API_KEY = "test-client-api-key"

    /** One request as received; [headers] keys are lower-cased, values are the first value; [query] is raw. */
    data class Received(
        val method: String,
        val path: String,
        val query: String?,
        val headers: Map<String, String>,
        val body: String,
    )

    val accessTokenRequests: MutableList<Received> = CopyOnWriteArrayList()
    val bidderTokenRequests: MutableList<Received> = CopyOnWriteArrayList()
    val telemetryRequests: MutableList<Received> = CopyOnWriteArrayList()
    val trackingEvents: MutableList<Received> = CopyOnWriteArrayList()
    val issuedAccessTokens: MutableList<String> = CopyOnWriteArrayList()
    val issuedBidderTokens: MutableList<String> = CopyOnWriteArrayList()

    /** Path -> status: that endpoint records the request, then answers this status with a forced error. */
    val errorStatus: MutableMap<String, Int> = ConcurrentHashMap()

    /** Path -> latch: that endpoint records the request, then answers only once the latch is open. */
    val holds: MutableMap<String, CountDownLatch> = ConcurrentHashMap()

    private class Tls(val server: SSLContext, val client: SSLContext)

    private val tls: Tls by lazy { makeTls() }
    private var server: HttpsServer? = null
    private var pool: ExecutorService? = null
    private var previousFactory: SSLSocketFactory? = null
    private var previousContext: SSLContext? = null

    @Synchronized
    fun start() {
        if (server != null) return
        val executor = Executors.newFixedThreadPool(4) { r -> Thread(r, "api-server").apply { isDaemon = true } }
        val s = HttpsServer.create(InetSocketAddress(InetAddress.getByName("127.0.0.1"), 443), 0)
        s.httpsConfigurator = HttpsConfigurator(tls.server)
        s.executor = executor
        s.createContext("/lanSdkAccessTokens", endpoint("/lanSdkAccessTokens", accessTokenRequests, ::accessToken))
        s.createContext("/lanSdkBidderTokens", endpoint("/lanSdkBidderTokens", bidderTokenRequests, ::bidderToken))
        s.createContext("/lanSdkTelemetryEvents", endpoint("/lanSdkTelemetryEvents", telemetryRequests, ::telemetry))
        s.createContext("/event", endpoint("/event", trackingEvents) { r ->
            if (r.method == "POST") 200 to "{}" else 400 to errorBody("bad request")
        })
        // The dispatcher thread inherits daemon status from the thread that starts the server.
        thread(isDaemon = true, name = "api-server-start") { s.start() }.join()
        server = s
        pool = executor
    }

    /** Makes this JVM's default HTTPS (HttpsURLConnection and SSLContext.getDefault()) trust the certificate. */
    @Synchronized
    fun trust() {
        if (previousFactory == null) {
            previousFactory = HttpsURLConnection.getDefaultSSLSocketFactory()
            previousContext = SSLContext.getDefault()
        }
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.client.socketFactory)
        SSLContext.setDefault(tls.client)
    }

    @Synchronized
    fun stop() {
        server?.stop(0)
        pool?.shutdownNow()
        server = null
        pool = null
        previousFactory?.let { HttpsURLConnection.setDefaultSSLSocketFactory(it) }
        previousContext?.let { SSLContext.setDefault(it) }
        previousFactory = null
        previousContext = null
        reset()
    }

    fun reset() {
        listOf(accessTokenRequests, bidderTokenRequests, telemetryRequests, trackingEvents).forEach { it.clear() }
        issuedAccessTokens.clear()
        issuedBidderTokens.clear()
        errorStatus.clear()
        holds.clear()
    }

    @Synchronized
    fun addContext(path: String, handler: HttpHandler) {
        checkNotNull(server) { "ApiServer is not started" }.createContext(path, handler)
    }

    @Synchronized
    fun removeContext(path: String) {
        server?.removeContext(path)
    }

    private fun accessToken(r: Received): Pair<Int, String> = when {
        r.method != "POST" || params(r.query)["action"] != "create" -> 400 to errorBody("bad request")
        r.body.substringAfterLast('\n', "") != CLIENT_API_KEY -> 401 to errorBody("invalid client secret")
        else -> {
            val token = UUID.randomUUID().toString()
            issuedAccessTokens += token
            200 to """{"value":{"accessToken":"$token","expiresIn":3600}}"""
        }
    }

    private fun bidderToken(r: Received): Pair<Int, String> {
        val params = params(r.query)
        val bearer = r.headers["authorization"]?.takeIf { it.startsWith("Bearer ") }?.removePrefix("Bearer ")
        return when {
            r.method != "GET" -> 400 to errorBody("bad request")
            bearer == null || bearer !in issuedAccessTokens -> 401 to errorBody("invalid access token")
            params["q"] != "lanSdkClient" || params["lanSdkClient"].isNullOrEmpty() -> 400 to errorBody("bad request")
            else -> {
                val token = UUID.randomUUID().toString()
                issuedBidderTokens += token
                200 to """{"bidderToken":"$token"}"""
            }
        }
    }

    private fun telemetry(r: Received): Pair<Int, String> {
        val body = r.body.trim()
        return when {
            r.method != "POST" || params(r.query)["action"] != "submit" -> 400 to errorBody("bad request")
            !body.startsWith("{") || !body.endsWith("}") -> 400 to errorBody("body is not a JSON object")
            else -> 200 to "{}"
        }
    }

    private fun endpoint(path: String, log: MutableList<Received>, answer: (Received) -> Pair<Int, String>) =
        HttpHandler { ex ->
            try {
                if (ex.requestURI.path != path) return@HttpHandler respond(ex, 404, errorBody("not found"))
                val r = Received(
                    method = ex.requestMethod,
                    path = ex.requestURI.path,
                    query = ex.requestURI.rawQuery,
                    headers = ex.requestHeaders.entries.associate { (k, v) -> k.lowercase() to v.firstOrNull().orEmpty() },
                    body = ex.requestBody.readBytes().toString(Charsets.UTF_8),
                )
                log += r
                holds[path]?.await()
                val forced = errorStatus[path]
                val (status, body) = if (forced != null) forced to errorBody("forced error") else answer(r)
                respond(ex, status, body)
            } catch (e: Exception) {
                e.printStackTrace()
                runCatching { respond(ex, 500, errorBody(e.toString())) }
            } finally {
                ex.close()
            }
        }

    private fun respond(ex: HttpExchange, status: Int, body: String) {
        val bytes = body.toByteArray(Charsets.UTF_8)
        ex.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        ex.sendResponseHeaders(status, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }

    private fun errorBody(message: String) = """{"message":"${message.replace("\\", "\\\\").replace("\"", "\\\"")}"}"""

    /** Raw (undecoded) query parameters: split on '&', then at the first '='. */
    private fun params(rawQuery: String?): Map<String, String> =
        rawQuery.orEmpty().split('&').filter { it.isNotEmpty() }
            .associate { it.substringBefore('=') to it.substringAfter('=', "") }

    private fun makeTls(): Tls {
        val password = "api-server".toCharArray()
        val dir = Files.createTempDirectory("api-server")
        val file = dir.resolve("server.p12").toFile()
        try {
            val keytool = File(System.getProperty("java.home"), "bin/keytool").path
            val process = ProcessBuilder(
                keytool, "-genkeypair", "-alias", "api-server", "-keyalg", "RSA", "-keysize", "2048",
                "-dname", "CN=www.linkedin.com", "-validity", "2",
                "-ext", "SAN=dns:www.linkedin.com,dns:events.example,dns:localhost,ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", file.path,
                "-storepass", String(password), "-keypass", String(password),
            ).redirectErrorStream(true).start()
            val output = process.inputStream.readBytes().toString(Charsets.UTF_8)
            check(process.waitFor() == 0) { "keytool failed: $output" }
            val keys = KeyStore.getInstance("PKCS12").apply { file.inputStream().use { load(it, password) } }
            val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(keys, password) }
            val trusted = KeyStore.getInstance(KeyStore.getDefaultType()).apply {
                load(null, null)
                setCertificateEntry("api-server", keys.getCertificate("api-server"))
            }
            val tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm()).apply { init(trusted) }
            return Tls(
                server = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) },
                client = SSLContext.getInstance("TLS").apply { init(null, tmf.trustManagers, null) },
            )
        } finally {
            file.delete()
            Files.deleteIfExists(dir)
        }
    }
}
