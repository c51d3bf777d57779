/*
 * Models the SDK's HTTP traffic: a mutable request (method, headers, lazily built body, retry
 * flag), a typed response and a listener for its outcome. Interceptors may stop requests and see
 * responses.
 */
package com.linkedin.audiencenetwork.core.networking

/**
 * An HTTP request of the SDK. [Method]'s order is Volley's method numbering.
 */
class HttpRequest(val url: String) {
    enum class Method { GET, POST, PUT, DELETE }

    var method: Method = Method.GET
    val headers: MutableMap<String, String> = mutableMapOf()
    var body: HttpRequestBody? = null
    var shouldRetryRequest: Boolean = false

    /**
     * Leaves out the body, so printing a request never runs contentBlock.
     */
    override fun toString(): String = "HttpRequest(method=$method, url=$url, headers=$headers)"
}

/**
 * A request body of [contentType], built when the request is sent.
 */
class HttpRequestBody(val contentType: String, val contentBlock: () -> String)

class HttpResponse<T>(val statusCode: Int, val headers: Map<String, String>?, val body: T?)

interface HttpResponseListener<T> {
    fun onSuccess(response: HttpResponse<T>)

    /**
     * statusCode is -1 when the caller passes none.
     */
    fun onFailure(errorMessage: String, statusCode: Int = -1)
}

/**
 * The verdict of an [HttpInterceptor] on a request: whether it may go out, and why not.
 */
class HttpInterceptResult(val proceed: Boolean, val message: String?)

/**
 * shouldIntercept selects requests, and intercept(request) can stop one by returning proceed =
 * false with a message; intercept(response) receives the reply.
 */
interface HttpInterceptor {
    fun shouldIntercept(httpRequest: HttpRequest): Boolean

    fun intercept(httpRequest: HttpRequest): HttpInterceptResult

    fun <T> intercept(httpResponse: HttpResponse<T>)
}
