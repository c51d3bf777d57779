/*
 * Connects HttpURLConnection to the SDK's request and response types. addFieldsInRequest copies an
 * HttpRequest onto a connection, and handleNetworkResponse reads the status, body and headers back
 * into an HttpResponse for a listener. The first must run before anything reads the response,
 * because reading the response code or a stream commits the request and its fields can no longer
 * be set.
 */
package com.linkedin.audiencenetwork.networking.internal

import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.data.DataModel
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import java.io.ByteArrayInputStream
import java.net.HttpURLConnection
import org.json.JSONObject

internal object HttpURLConnectionHelper {
    /**
     * Applies the request's method, headers and body; writing the body sends the request.
     */
    fun HttpURLConnection.addFieldsInRequest(request: HttpRequest) {
        requestMethod = request.method.name
        request.headers.forEach { (key, value) -> setRequestProperty(key, value) }
        request.body?.let { body ->
            setRequestProperty("Content-Type", body.contentType)
            // doOutput has to be set before outputStream is requested, or getting the stream
            // fails; a request without a body never opens the output stream.
            doOutput = true
            outputStream.use { it.write(body.contentBlock().toByteArray()) }
        }
    }
}

internal object HttpURLConnectionExtensions {
    /**
     * A 2xx response reaches onSuccess with its body parsed by [responseClass], as
     * VolleyHttpRequest parses it; any other status reaches onFailure with that status.
     */
    @Suppress("UNCHECKED_CAST")
    fun <T> HttpURLConnection.handleNetworkResponse(
        responseClass: Class<T>,
        listener: HttpResponseListener<T>,
        gson: Gson,
        logger: Logger
    ) {
        val statusCode = responseCode
        logger.debug("HttpURLConnectionExtensions", { "Response status: $statusCode" })
        if (statusCode !in 200..299) {
            // errorStream is null when the server sent no error body, so the message falls back to
            // the status line's reason phrase, or to an empty string.
            val message = errorStream?.bufferedReader()?.use { it.readText() } ?: responseMessage.orEmpty()
            listener.onFailure(message, statusCode)
            return
        }
        val data = inputStream.use { it.readBytes() }
        // The first matching branch wins: String, then JSONObject, then DataModel subclasses
        // parsed with Gson, then raw bytes, and otherwise a stream over the bytes already read. An
        // empty body for JSONObject gives null rather than a parse error.
        val body: T? = when {
            responseClass.isInstance(String()) -> String(data) as T
            responseClass.isInstance(JSONObject()) -> String(data).ifEmpty { null }?.let { JSONObject(it) as T }
            DataModel::class.java.isAssignableFrom(responseClass) -> gson.fromJson(String(data), responseClass)
            ByteArray::class.java.isAssignableFrom(responseClass) -> data as T
            else -> ByteArrayInputStream(data) as T
        }
        // HttpURLConnection lists the status line under a null key, which is dropped here.
        // Repeated headers are joined with commas, so two values a and b become "a,b".
        val headers = headerFields.filterKeys { it != null }.mapValues { it.value.joinToString(",") }
        listener.onSuccess(HttpResponse(statusCode, headers, body))
    }
}
