package com.linkedin.audiencenetwork.networking.internal

import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpInterceptor
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.networking.NetworkService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import java.net.HttpURLConnection
import java.net.URL

import kotlin.coroutines.CoroutineContext

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationStrategy

/**
 * Implementation of [NetworkService] based of HttpURLConnection
 */
internal class HttpURLConnectionServiceImpl constructor(
    private val gson: Gson,
    @CoroutineContextType("MAIN_COROUTINE_CONTEXT") private val mainCoroutineContext: CoroutineContext,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext
) : NetworkService {
    private lateinit var logger: Logger
    private lateinit var mutex: Mutex
    private lateinit var liUncaughtExceptionHandler: LiUncaughtExceptionHandler

    /**
     * Volatile because the flag is written on IO coroutines and read by isInitialized() from any
     * thread.
     */
    @Volatile
    private var isHttpURLConnectionServiceInitialized = false

    /**
     * Must be called before any other method. Otherwise the lateinit fields throw
     * UninitializedPropertyAccessException.
     */
    fun inject(
        liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
        logger: Logger,
        mutex: Mutex
    ) {
        this.liUncaughtExceptionHandler = liUncaughtExceptionHandler
        this.logger = logger
        this.mutex = mutex
    }

    /**
     * Actions to be performed by this service on initialize()
     */
    override fun initialize(complete: (Boolean) -> Unit) {
        CoroutineScope(ioCoroutineContext).launch {
            logger.debug(tag = TAG, message = { "Initializing HttpURLConnectionServiceImpl" })
            // The mutex serializes concurrent initialize() calls so only one of them sets the
            // flag. Every caller's complete callback receives true.
            mutex.withLock {
                if (isHttpURLConnectionServiceInitialized) {
                    logger.debug(tag = TAG, message = { "HttpURLConnectionServiceImpl is already initialized" })
                } else {
                    isHttpURLConnectionServiceInitialized = true
                }
                // complete runs on the main context while the lock is still held, so the next
                // initialize() waits until this callback returns.
                withContext(mainCoroutineContext) {
                    complete(isHttpURLConnectionServiceInitialized)
                }
            }
        }
    }

    /**
     * Actions to be performed by this service on shutdown()
     */
    override fun shutdown() {
        CoroutineScope(ioCoroutineContext).launch {
            logger.debug(tag = TAG, message = { "Shutting down HttpURLConnectionServiceImpl" })
            // The flag is cleared on an IO coroutine without taking the mutex, so isInitialized()
            // can still return true for a short time after shutdown() returns.
            isHttpURLConnectionServiceInitialized = false
        }
    }

    override fun isInitialized() = isHttpURLConnectionServiceInitialized

    /**
     * @param request network request to be executed
     * @param listener listener that is invoked with the result of the network call.
     * @param responseClass to tell the [NetworkService] how to convert the network response to object
     */
    override fun <T> execute(
        request: HttpRequest,
        listener: HttpResponseListener<T>,
        responseClass: Class<T>,
        httpInterceptor: HttpInterceptor?
    ) {
        // A null interceptor becomes an empty list, so the request goes out without interception.
        execute(
            request,
            listener,
            responseClass,
            if (httpInterceptor != null) listOf(httpInterceptor) else emptyList()
        )
    }

    /**
     * @param request network request to be executed
     * @param listener listener that is invoked with the result of the network call.
     * @param responseClass to tell the [NetworkService] how to convert the network response to object
     */
    override fun <T> execute(
        request: HttpRequest,
        listener: HttpResponseListener<T>,
        responseClass: Class<T>,
        httpInterceptors: List<HttpInterceptor>
    ) {
        logger.debug(tag = TAG, message = { "Executing request: ${request.url}" })
        CoroutineScope(ioCoroutineContext).launch {
            // Iterate over the list and invoke the intercept method for each interceptor if shouldIntercept(request) is true
            httpInterceptors.forEach { interceptor ->
                if (interceptor.shouldIntercept(request)) {
                    val interceptedResult = interceptor.intercept(request)
                    // The first interceptor that refuses ends the chain. Later interceptors are
                    // not consulted, no connection is opened, and the listener gets onFailure.
                    if (!interceptedResult.proceed) {
                        logger.warn(
                            tag = TAG,
                            message = { "One of the HttpInterceptors doesn't want to proceed, returning the request" }
                        )
                        listener.onFailure("One of the HttpInterceptors doesn't want to proceed, returning the request")
                        return@launch
                    }
                }
            }
            // Hands the network responses to the interceptors, then to the caller's listener
            val responseListener = interceptedResponseListener(request, httpInterceptors, listener)
            // The catch and disconnect below cover URL parsing, the request fields, connect and
            // response handling; any failure reaches the listener's onFailure.
            var urlConnection: HttpURLConnection? = null
            with(HttpURLConnectionHelper) {
                with(HttpURLConnectionExtensions) {
                    try {
                        urlConnection = URL(request.url).openConnection() as HttpURLConnection
                        // Request fields must be applied before connect(), because HttpURLConnection
                        // rejects header and method changes once connected.
                        urlConnection.addFieldsInRequest(request)
                        urlConnection.connect()
                        urlConnection.handleNetworkResponse(responseClass, responseListener, gson, logger)
                    } catch (error: Exception) {
                        logger.error(tag = TAG, message = { "Failed to execute the request: ${error.message}" })
                        responseListener.onFailure("Failed to execute the request: ${error.message}")
                    } finally {
                        // disconnect() runs whether handling succeeded or threw, releasing the
                        // connection.
                        urlConnection?.disconnect()
                    }
                }
            }
        }
    }

    /**
     * Nothing is cached, so this always responds with null.
     */
    override fun <T> getCachedDataModel(key: String, deserializer: DeserializationStrategy<T>): T? = null

    /**
     * Nothing is cached, so this does nothing.
     */
    override fun <T> putDataModelInCache(
        key: String,
        serializer: SerializationStrategy<T>,
        dataModel: T,
        expiresIn: Long?
    ) {
        // Nothing is cached
    }

    /**
     * Nothing is cached, so this always returns true.
     */
    override fun removeDataFromCache(key: String) = true

    private companion object {
        const val TAG = "HttpURLConnectionServiceImpl"
    }
}
