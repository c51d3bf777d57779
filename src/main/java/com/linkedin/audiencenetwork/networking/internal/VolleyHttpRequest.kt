/*
 * Adapts a core HttpRequest into a Volley request whose reply is decoded into the caller's chosen
 * type T and handed to an HttpResponseListener. Volley reads getHeaders, getBody and
 * getBodyContentType to send the request. It then calls parseNetworkResponse and finally
 * deliverResponse or deliverError, and both of those start the listener call on the IO coroutine
 * context. The decoding branch is picked from responseClass. Any exception thrown while parsing is
 * reported as non-fatal and becomes a ParseError.
 */
package com.linkedin.audiencenetwork.networking.internal

import com.android.volley.NetworkResponse
import com.android.volley.ParseError
import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.VolleyError
import com.android.volley.toolbox.HttpHeaderParser
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.data.DataModel
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.io.ByteArrayInputStream
import java.nio.charset.Charset
import kotlin.coroutines.CoroutineContext
import org.json.JSONObject

/**
 * The superclass gets a no-op error listener because deliverError is overridden and sends errors
 * to listener instead.
 */
internal class VolleyHttpRequest<T>(
    private val request: HttpRequest,
    val listener: HttpResponseListener<T>,
    private val responseClass: Class<T>,
    private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler?,
    private val logger: Logger?,
    private val gson: Gson,
    @CoroutineContextType("IO_COROUTINE_CONTEXT")
    private val ioCoroutineContext: CoroutineContext,
    telemetryService: TelemetryService,
) : Request<HttpResponse<T>>(request.method.ordinal, request.url, {}) {

    companion object {
        private const val TAG = "VolleyHttpRequest"
    }

    init {
        // Without this flag Volley keeps its default retry policy.
        if (request.shouldRetryRequest) {
            setRetryPolicy(VolleyRetryPolicy(
                telemetryService = telemetryService,
            ))
        }
    }

    override fun deliverError(error: VolleyError?) {
        CoroutineScope(ioCoroutineContext).launch {
            // A null error ends with no listener callback; otherwise the whole stack trace becomes
            // the failure message.
            error?.let { volleyError ->
                val message = volleyError.stackTraceToString()
                // The status-code overload is used only when a response with a code exists, for
                // example 503 gives onFailure(message, 503); failures with no response use the
                // single-argument form.
                volleyError.networkResponse?.statusCode?.let {
                    listener.onFailure(message, it)
                } ?: listener.onFailure(message)
            }
        }
    }

    override fun getBody(): ByteArray{
        // contentBlock runs on every getBody call and is encoded with the platform default
        // charset; a missing body or block sends an empty array.
        return request.body?.contentBlock?.invoke()?.toByteArray(Charset.defaultCharset()) ?: byteArrayOf()
    }

    override fun getBodyContentType(): String {
        // Falls back to Volley's default content type when there is no body or it sets no type.
        return request.body?.contentType ?: super.getBodyContentType()
    }

    override fun getHeaders(): Map<String, String> {
        return request.headers
    }

    override fun parseNetworkResponse(response: NetworkResponse?): Response<HttpResponse<T>> {
        return try {
            // A null response leads to a ParseError; the returns inside the chain exit the
            // function directly.
            response?.let {
                logger?.debug(TAG, { "parseNetworkResponse: ${response.statusCode}" })
                return Response.success(
                    HttpResponse(response.statusCode, response.headers, parseNetworkResponse(response, responseClass)),
                    HttpHeaderParser.parseCacheHeaders(response)
                )
            } ?: return Response.error(ParseError(response))
        } catch (e: Exception) {
            liUncaughtExceptionHandler?.reportNonFatalAndThrowInDebug(TAG, throwable = e)
            Response.error(ParseError(e))
        }
    }

    private fun parseNetworkResponse(response: NetworkResponse, clazz: Class<T>): T? {
        when{
            // isInstance on a new String is also true for its supertypes, so a class such as Any
            // or CharSequence takes this branch too.
            clazz.isInstance(String()) -> {
                logger?.debug(TAG, { "Parsing response as string." })
                return String(response.data) as T
            }
            clazz.isInstance(JSONObject()) -> {
                logger?.debug(TAG, { "Parsing response as JSON object." })
                val data = String(response.data)
                // An empty body gives a null value instead of building a JSONObject from empty
                // text.
                if (data.isEmpty()) {
                    return null
                }
                return JSONObject(data) as T
            }
            // Any DataModel subtype is filled by Gson from the body text.
            DataModel::class.java.isAssignableFrom(clazz) -> {
                logger?.debug(TAG, { "Parsing response as ${clazz.simpleName}." })
                val data = String(response.data)
                return gson.fromJson(data, clazz)
            }
            ByteArray::class.java.isAssignableFrom(clazz) -> {
                logger?.debug(TAG, {
                    "Parsing Response as Byte Array. The caller must provide their own parser to assemble to desired type."
                })
                return response.data as T
            }
            else -> {
                logger?.debug(TAG, { "Parsing Response as Input Stream." })
                // Every other type gets a stream over the raw bytes through an unchecked cast.
                return ByteArrayInputStream(response.data) as T
            }
        }
    }

    override fun deliverResponse(response: HttpResponse<T>) {
        // The listener runs on the IO context, not on Volley's delivery thread.
        CoroutineScope(ioCoroutineContext).launch {
            listener.onSuccess(response)
        }
    }
}
