/*
 * Wraps a response listener so that matching interceptors see every response before the caller
 * does.
 */
package com.linkedin.audiencenetwork.networking.internal

import com.linkedin.audiencenetwork.core.networking.HttpInterceptor
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener

/**
 * Hands each response to [request] to the interceptors that intercept it, then forwards both
 * callbacks to the caller's [listener] unchanged.
 */
internal fun <T> interceptedResponseListener(
    request: HttpRequest,
    httpInterceptors: List<HttpInterceptor>,
    listener: HttpResponseListener<T>
): HttpResponseListener<T> = object : HttpResponseListener<T> {
    // The filter runs once, when the listener is built, so shouldIntercept is asked once per
    // request and not once per callback.
    private val interceptors = httpInterceptors.filter { it.shouldIntercept(request) }

    override fun onSuccess(response: HttpResponse<T>) {
        interceptors.forEach { it.intercept(response) }
        listener.onSuccess(response)
    }

    override fun onFailure(errorMessage: String, statusCode: Int) {
        // A failure has no headers or body, so interceptors see only the status code; the error
        // message reaches only the caller's listener.
        interceptors.forEach { it.intercept(HttpResponse<T>(statusCode, null, null)) }
        listener.onFailure(errorMessage, statusCode)
    }
}
