/*
 * Declares the HTTP and cache service. Requests carry a listener, the expected response class and
 * one, none or several interceptors, and a callback form collapses the outcome into a nullable
 * body. Data models are cached under string keys with kotlinx serializers and an optional expiry.
 */
package com.linkedin.audiencenetwork.core.networking

import com.linkedin.audiencenetwork.core.Service
import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy

/**
 * Runs the SDK's HTTP requests and keeps data models in a cache.
 */
interface NetworkService : Service {
    fun <T> execute(
        request: HttpRequest,
        listener: HttpResponseListener<T>,
        responseClass: Class<T>,
        httpInterceptor: HttpInterceptor? = null
    )

    fun <T> execute(
        request: HttpRequest,
        listener: HttpResponseListener<T>,
        responseClass: Class<T>,
        httpInterceptors: List<HttpInterceptor>
    )

    /**
     * Hands the response body to [callback], or null when the request fails.
     */
    fun <T> execute(request: HttpRequest, clazz: Class<T>, callback: (T?) -> Unit) =
        execute(request, object : HttpResponseListener<T> {
            override fun onSuccess(response: HttpResponse<T>) = callback(response.body)

            // The error message and status are dropped, and a successful reply with no body also
            // gives null, so the callback cannot tell these cases apart.
            override fun onFailure(errorMessage: String, statusCode: Int) = callback(null)
        }, clazz)

    fun <T> getCachedDataModel(key: String, deserializer: DeserializationStrategy<T>): T?

    fun <T> putDataModelInCache(key: String, serializer: SerializationStrategy<T>, dataModel: T, expiresIn: Long?)

    fun removeDataFromCache(key: String): Boolean
}
