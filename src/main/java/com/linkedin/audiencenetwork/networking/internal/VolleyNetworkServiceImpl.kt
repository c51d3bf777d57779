/*
 * Implements the network service on top of a Volley request queue and Volley's cache.
 * Collaborators that the constructor does not take are set later through inject, which has to run
 * before initialize, shutdown, execute or putDataModelInCache use them. initialize and shutdown
 * run on the IO coroutine context, where they start or stop the queue and set a volatile flag; the
 * injected mutex makes initialize calls run one at a time. execute wraps each request and
 * listener, runs the caller's interceptors in order, and then either fails the listener or adds
 * the request to the queue. Data models are cached as kotlinx JSON bytes in Volley cache entries
 * under a string key.
 */
package com.linkedin.audiencenetwork.networking.internal

import android.content.Context

import com.android.volley.Cache
import com.android.volley.RequestQueue
import com.android.volley.toolbox.Volley
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpInterceptor
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext

import kotlin.coroutines.CoroutineContext

import kotlinx.serialization.DeserializationStrategy
import kotlinx.serialization.SerializationException
import kotlinx.serialization.SerializationStrategy
import kotlinx.serialization.json.Json

/**
 * An impl class for [NetworkService] using Volley as the underlying library
 */
internal open class VolleyNetworkServiceImpl(
    private val appContext: Context,
    private val gson: Gson,
    @CoroutineContextType("DEFAULT_COROUTINE_CONTEXT") private val defaultCoroutineContext: CoroutineContext,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext,
    @CoroutineContextType("MAIN_COROUTINE_CONTEXT") private val mainCoroutineContext: CoroutineContext,
) : NetworkService {

    /** [Volley] queue to execute requests */
    private val queue: RequestQueue = Volley.newRequestQueue(appContext)

    /**
     * Set only by inject; reading any of these lateinit fields before inject has run throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var liUncaughtExceptionHandler: LiUncaughtExceptionHandler
    private lateinit var logger: Logger
    private lateinit var telemetryService: TelemetryService
    private lateinit var mutex: Mutex
    private lateinit var clock: Clock

    /**
     * Volatile so that isInitialized, on any thread, sees the writes made inside the coroutines
     * that initialize and shutdown launch.
     */
    @Volatile
    private var isVolleyNetworkServiceInitialized: Boolean = false

    /**
     * Returns at once, and the work runs in a new coroutine on the IO context. The mutex makes
     * concurrent calls run one at a time, so a second call waiting on the lock finds the flag
     * already set and skips starting the queue.
     */
    override fun initialize(complete: (Boolean) -> Unit) {
        CoroutineScope(ioCoroutineContext).launch {
            logger.debug("VolleyNetworkServiceImpl", { "Initializing VolleyNetworkService" })
            mutex.withLock {
                if (isVolleyNetworkServiceInitialized) {
                    logger.debug("VolleyNetworkServiceImpl", { "VolleyNetworkService is already initialized" })
                } else {
                    val sharedPreferencesForShutdown = appContext.getSharedPreferences(
                        "init_for_shutdown_shared_preferences", Context.MODE_PRIVATE,
                    )
                    // When the stored flag is true, the queue stays stopped but the service is
                    // still marked initialized. A missing key reads as false, so in that case the
                    // queue is started.
                    val isInitializedWhileShuttingDown =
                        sharedPreferencesForShutdown.getBoolean("initialization_for_shutdown", false)
                    val messagePostfix = if (isInitializedWhileShuttingDown) {
                        "for_shutdown"
                    } else {
                        queue.start()
                        ""
                    }
                    isVolleyNetworkServiceInitialized = true
                    logger.debug(
                        "VolleyNetworkServiceImpl",
                        { "VolleyNetworkService initialized: $isVolleyNetworkServiceInitialized $messagePostfix" },
                    )
                }
                // The callback runs on the main context while the lock is still held, so a waiting
                // initialize cannot go on until the callback returns. It receives the flag as read
                // at that moment.
                withContext(mainCoroutineContext) {
                    complete(isVolleyNetworkServiceInitialized)
                }
            }
        }
    }

    /**
     * Does not take the mutex and does not touch the cache. It clears the flag and stops the queue
     * from a launched coroutine, so isInitialized can still report true for a short time after
     * this returns.
     */
    override fun shutdown() {
        CoroutineScope(ioCoroutineContext).launch {
            logger.debug("VolleyNetworkServiceImpl", { "Shutting down VolleyNetworkService" })
            isVolleyNetworkServiceInitialized = false
            queue.stop()
        }
    }

    override fun <T> execute(
        request: HttpRequest,
        listener: HttpResponseListener<T>,
        responseClass: Class<T>,
        httpInterceptor: HttpInterceptor?,
    ) {
        // A null interceptor becomes an empty list, which takes the no-interceptor path in the
        // overload below.
        execute(request, listener, responseClass, if (httpInterceptor != null) listOf(httpInterceptor) else emptyList())
    }

    override fun <T> execute(
        request: HttpRequest,
        listener: HttpResponseListener<T>,
        responseClass: Class<T>,
        httpInterceptors: List<HttpInterceptor>,
    ) {
        logger.debug("VolleyNetworkServiceImpl", { "Executing request: $request" })
        // Hands each response to the interceptors, then forwards both callbacks to the caller's
        // listener unchanged.
        val responseListener = interceptedResponseListener(request, httpInterceptors, listener)

        // Built before any interceptor runs, so it is created even when a refusal means it is
        // never queued.
        val volleyHttpRequest = VolleyHttpRequest(
            request = request,
            listener = responseListener,
            responseClass = responseClass,
            liUncaughtExceptionHandler = liUncaughtExceptionHandler,
            logger = logger,
            gson = gson,
            ioCoroutineContext = ioCoroutineContext,
            telemetryService = telemetryService,
        )

        if (httpInterceptors.isEmpty()) {
            logger.debug("VolleyNetworkServiceImpl", { "No HttpInterceptors provided" })
            logger.debug("VolleyNetworkServiceImpl", { "Adding request to the queue: $request" })
            queue.add(volleyHttpRequest)
        } else {
            // The || short-circuits, so shouldIntercept is not asked again once one interceptor
            // returns true; with answers [false, true, x], the third interceptor is never asked
            // here.
            val doAnyInterceptorsIntercept: Boolean =
                httpInterceptors.fold(initial = false) { anyIntercepts, httpInterceptor ->
                    anyIntercepts || httpInterceptor.shouldIntercept(request)
                }

            if (!doAnyInterceptorsIntercept) {
                logger.debug("VolleyNetworkServiceImpl", { "None of the HttpInterceptors intercept this request" })
                logger.debug("VolleyNetworkServiceImpl", { "Adding request to the queue: $request" })
                queue.add(volleyHttpRequest)
            } else {
                // Interceptors run in list order, and shouldIntercept is asked again for each one,
                // so it can be called twice per request. Only the proceed flag of each result is
                // read. With [A skips, B proceeds, C refuses], A is passed over, B and C run
                // intercept, and C's refusal ends the loop before queuing.
                for (httpInterceptor in httpInterceptors) {
                    if (httpInterceptor.shouldIntercept(request)) {
                        val httpInterceptorResult = httpInterceptor.intercept(request)
                        val canProceedWithExecutingTheRequest: Boolean = httpInterceptorResult.proceed
                        if (!canProceedWithExecutingTheRequest) {
                            logger.warn(
                                "VolleyNetworkServiceImpl",
                                { "An HttpInterceptor refused to proceed with the request" },
                            )
                            // The failure goes straight to the caller's listener, on the calling
                            // thread, and not through the intercepted listener; interceptors after
                            // the refusing one are never called.
                            listener.onFailure(
                                errorMessage = "One of the HttpInterceptors doesn't want to proceed, request is returned",
                            )
                            return
                        }
                    }
                }
                logger.debug("VolleyNetworkServiceImpl", { "Request intercepted: $request" })
                logger.debug("VolleyNetworkServiceImpl", { "Adding request to the queue: $request" })
                queue.add(volleyHttpRequest)
            }
        }
    }

    override fun <T> getCachedDataModel(
        key: String,
        deserializer: DeserializationStrategy<T>,
    ): T? {
        // Stays null when decoding fails, so a caller cannot tell a missing key from a bad entry.
        var cachedDataModel: T? = null

        // Catch SerializationException thrown by decodeFromString method in order to avoid crashing
        // the host app
        try {
            val cacheEntry = queue.cache.get(key)
            // Yields null when the key is missing or the entry has no data. The bytes are read as
            // UTF-8, and ttl is not checked here.
            cachedDataModel = cacheEntry?.data
                ?.decodeToString()
                ?.let { json ->
                    Json.decodeFromString(deserializer, json)
                }
        } catch (e: SerializationException) {
            // Only SerializationException is caught here; any other exception from the cache or
            // the decoder reaches the caller.
            liUncaughtExceptionHandler.reportNonFatalAndThrowInDebug(logTag = "VolleyNetworkServiceImpl", throwable = e)
        }
        return cachedDataModel
    }

    /**
     * Unlike getCachedDataModel, this method does not catch encoding errors, so they reach the
     * caller.
     */
    @Throws(SerializationException::class)
    override fun <T> putDataModelInCache(
        key: String,
        serializer: SerializationStrategy<in T>,
        dataModel: T,
        durationInMillis: Long?,
    ) {
        val cacheEntry = Cache.Entry()

        cacheEntry.data = Json
            .encodeToString(serializer, dataModel)
            .encodeToByteArray()

        // serverDate is taken from the injected clock and not from the system clock.
        cacheEntry.serverDate = clock.currentTimestamp.timestampInMillis

        // A null duration stores Long.MAX_VALUE. For example, durationInMillis = 60000 stores ttl =
        // 60000.
        cacheEntry.ttl = durationInMillis ?: Long.MAX_VALUE

        queue.cache.put(key, cacheEntry)
    }

    /**
     * Returns true only when an entry existed before removal; the lookup and the removal are two
     * separate calls on the cache.
     */
    override fun removeDataFromCache(key: String) =
        if (queue.cache.get(key) != null) {
            queue.cache.remove(key)
            true
        } else {
            false
        }

    override fun isInitialized(): Boolean = isVolleyNetworkServiceInitialized

    /**
     * Must be called before initialize, shutdown, execute or putDataModelInCache, because each of
     * them reads at least one of these fields.
     */
    fun inject(
        liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
        logger: Logger,
        telemetryService: TelemetryService,
        mutex: Mutex,
        clock: Clock,
    ) {
        this.liUncaughtExceptionHandler = liUncaughtExceptionHandler
        this.logger = logger
        this.telemetryService = telemetryService
        this.mutex = mutex
        this.clock = clock
    }
}
