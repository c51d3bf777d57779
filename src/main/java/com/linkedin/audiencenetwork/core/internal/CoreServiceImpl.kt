/*
 * Implements CoreService. initialize decides once, under the graph's singleton Mutex on the IO
 * context, whether the SDK may run, then reports on the main context. fetchBidderToken turns a
 * callback-based network call into a suspending result. App component callbacks are registered
 * with the app context and remembered until shutdown unregisters them. The volatile flag and
 * ServiceUtils' shutdown-only flag are the state these methods share, and shutdown resets both.
 */
package com.linkedin.audiencenetwork.core.internal

import android.content.ComponentCallbacks2
import android.content.Context
import com.linkedin.audiencenetwork.core.CoreService
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.auth.AuthenticationService
import com.linkedin.audiencenetwork.core.data.LanSdkDataProvider
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.internal.auth.AuthHttpInterceptor
import com.linkedin.audiencenetwork.core.internal.networking.HttpRequestGenerator
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.HttpResponse
import com.linkedin.audiencenetwork.core.networking.HttpResponseListener
import com.linkedin.audiencenetwork.core.networking.NetworkService
import dagger.Lazy
import java.util.concurrent.CopyOnWriteArrayList
import javax.inject.Inject
import javax.inject.Singleton
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import org.json.JSONObject

/**
 * The core service: it is initialized once an access token is held or fetched (or when the SDK
 * only starts for a shutdown), fetches the bidder token and registers app component callbacks.
 */
@Singleton
internal class CoreServiceImpl @Inject constructor(
    private val appContext: Context,
    @ModuleType("CORE_MODULE") private val logger: Logger,
    @CoroutineContextType("DEFAULT_COROUTINE_CONTEXT") private val defaultCoroutineContext: CoroutineContext,
    @CoroutineContextType("IO_COROUTINE_CONTEXT") private val ioCoroutineContext: CoroutineContext,
    @CoroutineContextType("MAIN_COROUTINE_CONTEXT") private val mainCoroutineContext: CoroutineContext,
    private val mutex: Mutex,
    private val networkService: NetworkService,
    private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
    private val authHttpInterceptor: AuthHttpInterceptor,
    private val authenticationService: Lazy<AuthenticationService>,
    private val lanSdkDataProvider: Lazy<LanSdkDataProvider>,
) : CoreService {
    /**
     * Every registered wrapper is kept here so shutdown can unregister it; the copy-on-write list
     * lets shutdown iterate while another thread adds.
     */
    private val appComponentCallbacks = CopyOnWriteArrayList<ComponentCallbacks2>()

    /**
     * Written in the IO coroutine and by shutdown, and read by isInitialized from any thread, so
     * it is volatile.
     */
    @Volatile
    private var isCoreServiceInitialized = false

    override fun initialize(complete: (Boolean) -> Unit) {
        CoroutineScope(ioCoroutineContext).launch {
            logger.debug(TAG, { "Initializing CoreService" })
            // The lock makes concurrent initialize calls run one at a time, so only the first
            // fetches a token while later ones find the flag true and just report it. complete
            // runs while the lock is still held, so the next caller waits until it returns.
            mutex.withLock {
                if (!isCoreServiceInitialized) {
                    // A start that only serves a shutdown needs no token. Otherwise a held token
                    // is reused and only a missing one is fetched. A null result leaves the flag
                    // false, so the next initialize tries again.
                    isCoreServiceInitialized = ServiceUtils.isInitializedForShutdown(appContext) ||
                        authenticationService.get().run { getAccessToken() ?: fetchAccessToken() } != null
                }
                logger.debug(TAG, { "CoreService initialized: $isCoreServiceInitialized" })
                withContext(mainCoroutineContext) {
                    complete(isCoreServiceInitialized)
                }
            }
        }
    }

    override fun shutdown() {
        logger.info(TAG, { "Shutting down CoreService" })
        appComponentCallbacks.forEach { appContext.unregisterComponentCallbacks(it) }
        appComponentCallbacks.clear()
        isCoreServiceInitialized = false
        // Clears the shutdown-only flag so the next start needs a real access token again.
        ServiceUtils.initializeForShutdown(appContext, false)
    }

    override fun isInitialized(): Boolean = isCoreServiceInitialized

    override fun addAppComponentCallback(callback: () -> Unit) {
        // Wraps callback as an AppComponentCallback, keeps it for shutdown, then registers it with
        // the app context; each call adds another registration, even for the same lambda.
        val appComponentCallback = AppComponentCallback(callback, logger, defaultCoroutineContext)
        appComponentCallbacks.add(appComponentCallback)
        appContext.registerComponentCallbacks(appComponentCallback)
    }

    /**
     * Asks the API server for the bidder token with the access token; null on any failure, and
     * when the SDK only started for a shutdown.
     */
    override suspend fun fetchBidderToken(): String? = withContext(ioCoroutineContext) {
        // A shutdown-only start never asks for a bidder token.
        if (ServiceUtils.isInitializedForShutdown(appContext)) return@withContext null
        // Builds GET /lanSdkBidderTokens with q=lanSdkClient. The client description is parsed
        // from its JSON text and encoded by RestliEncoder as the lanSdkClient parameter.
        val request = HttpRequestGenerator.generate(
            httpMethod = HttpRequest.Method.GET,
            requestPath = "/lanSdkBidderTokens",
            queryParameters = mapOf(
                "q" to "lanSdkClient",
                "lanSdkClient" to RestliEncoder.getEncodedValue(
                    Json.parseToJsonElement(lanSdkDataProvider.get().lanSdkClientInJSONFormat)
                )
            ),
            liUncaughtExceptionHandler = liUncaughtExceptionHandler
        )
        // Suspends until the listener fires; both branches resume, so the caller gets a token or
        // null rather than an exception from the response.
        suspendCancellableCoroutine { continuation ->
            networkService.execute(request, object : HttpResponseListener<JSONObject> {
                override fun onSuccess(response: HttpResponse<JSONObject>) {
                    // optString gives an empty string for a missing key, which ifEmpty maps to
                    // null; a null body also yields null.
                    continuation.resume(response.body?.optString("bidderToken")?.ifEmpty { null })
                }

                override fun onFailure(errorMessage: String, statusCode: Int) {
                    logger.warn(TAG, { "Bidder token request failed ($statusCode): $errorMessage" })
                    continuation.resume(null)
                }
            }, JSONObject::class.java, authHttpInterceptor)
        }
    }

    private companion object {
        const val TAG = "CoreServiceImpl"
    }
}
