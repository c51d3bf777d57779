package com.linkedin.audiencenetwork.core.internal.auth

import android.content.Context
import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.SdkProperty
import com.linkedin.audiencenetwork.core.auth.AccessToken
import com.linkedin.audiencenetwork.core.auth.AuthenticationService
import com.linkedin.audiencenetwork.core.data.LanSdkDataProvider
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.internal.ServiceUtils
import com.linkedin.audiencenetwork.core.internal.networking.HttpRequestGenerator
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.HttpRequest
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.persistence.KeyValueStore
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEvent
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventSeverity
import com.linkedin.audiencenetwork.core.telemetry.TelemetryEventType
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService
import dagger.Lazy
import java.util.UUID
import javax.inject.Inject
import kotlin.coroutines.CoroutineContext
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * It Handles all the authentication related tasks and manages the lifecycle of access tokens.
 * This also provides other modules with the access tokens they need to make authenticated REST requests.
 *
 * @property appContext current application context.
 * @property logger used for logging.
 * @property liUncaughtExceptionHandler uncaught exception handler passed to the access token request.
 * @property ioCoroutineContext IO coroutine context.
 * @property mutex coroutine locking mutex.
 * @property keyValueStore key value store used to store data.
 * @property clientApiKey client API key. If we don't get it then we can't authenticate.
 * @property networkService used to execute requests for access token.
 */
internal class AuthenticationServiceImpl @Inject constructor(
    private val appContext: Context,
    @ModuleType("CORE_MODULE")
    private val logger: Logger,
    private val liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
    @CoroutineContextType("IO_COROUTINE_CONTEXT")
    private val ioCoroutineContext: CoroutineContext,
    @CoroutineContextType("MAIN_COROUTINE_CONTEXT")
    private val mainCoroutineContext: CoroutineContext,
    private val mutex: Mutex,
    @ModuleType("CORE_MODULE")
    private val keyValueStore: KeyValueStore,
    @SdkProperty("CLIENT_API_KEY")
    private val clientApiKey: String,
    private val networkService: NetworkService,
    private val accessTokenBuilder: AccessTokenBuilder,
    /**
     * [LanSdkDataProvider] has methods for lanSdk data objects.
     */
    private val lanSdkDataProvider: Lazy<LanSdkDataProvider>,
    private val telemetryService: TelemetryService,
    private val clock: Clock
) : AuthenticationService {
    private var clientSessionUUID: String = ""
    private var accessTokenInMemory: AccessToken? = null
    /**
     * Read and written from different coroutines, so writes must be visible across threads.
     */
    @Volatile
    private var isAuthenticationServiceInitialized = false

    /**
     * Refreshes the client session by creating a new random UUID and replaces the older one.
     */
    private fun refreshClientSessionUUID() {
        // The in-memory value changes at once, but the store write is launched separately, so the
        // stored value can briefly lag behind it.
        clientSessionUUID = UUID.randomUUID().toString()
        // Store the UUID in KeyValueStore
        CoroutineScope(ioCoroutineContext).launch {
            keyValueStore.put("CLIENT_SESSION_UUID", clientSessionUUID)
        }
    }

    /**
     * This method calls logic to fetch access token.
     * This method runs asynchronously on [ioCoroutineContext]
     *
     * @return [AccessToken] or null if fetching access token fails.
     */
    override suspend fun fetchAccessToken(): AccessToken? = withContext(ioCoroutineContext) {
        val accessTokenHttpRequest = HttpRequestGenerator.generate(
            httpMethod = HttpRequest.Method.POST,
            requestPath = "/lanSdkAccessTokens",
            headers = mapOf("X-RestLi-Method" to "action"),
            requestContentType = "text/plain",
            responseContentType = "application/json",
            queryParameters = mapOf("action" to "create"),
            bodyParameters = mapOf(
                "lanSdkClient" to lanSdkDataProvider.get().lanSdkClientInJSONFormat,
                "clientSecret" to clientApiKey
            ),
            liUncaughtExceptionHandler = liUncaughtExceptionHandler
        )

        // Suspends until the network callback fires. The callback stores its result even when it
        // is null, so a failed fetch also clears the in-memory token.
        suspendCancellableCoroutine { continuation ->
            networkService.execute(
                request = accessTokenHttpRequest,
                clazz = JSONObject::class.java,
                callback = { accessTokenJson: JSONObject? ->
                    // Builds the token from the response and hands it back to the suspended caller
                    val accessToken = accessTokenJson?.let { accessTokenBuilder.build(it) }
                    accessToken?.let {
                        networkService.putDataModelInCache("x-li-access-token", AccessToken.serializer(), it, null)
                    }
                    accessTokenInMemory = accessToken
                    continuation.resume(accessToken)
                }
            )
        }
    }

    /**
     * Returns the accessToken to be used for authorization of REST requests.
     */
    override fun getAccessToken(): AccessToken? {
        // Try to return token from variable.
        val accessTokenInMemory = accessTokenInMemory

        // If no token is held in memory, try to read it from the network cache.
        return if (accessTokenInMemory == null) {
            // A cached token is not copied into memory, so every call reads the cache until a
            // fetch succeeds.
            val cachedToken = networkService.getCachedDataModel(
                key = "x-li-access-token",
                deserializer = AccessToken.serializer()
            )
            // Reported on every cache miss, including repeated calls before any token exists.
            if (cachedToken == null) {
                telemetryService.reportEvent(
                    TelemetryEvent(
                        TelemetryEventType.ACCESS_TOKEN_READ_FROM_CACHE_FAILED,
                        TelemetryEventSeverity.WARNING,
                        clock.currentTimestamp.timestampInMillis,
                        "Couldn't read 'AccessToken' from network cache"
                    )
                )
            }
            cachedToken
        } else {
            accessTokenInMemory
        }
    }

    /**
     * Returns an empty string until initialize or a revoke has assigned a UUID.
     */
    override fun getClientSessionUUID(): String {
        return clientSessionUUID
    }

    /**
     * This method runs asynchronously on [ioCoroutineContext]
     */
    override fun initialize(complete: (Boolean) -> Unit) {
        CoroutineScope(ioCoroutineContext).launch {
            logger.debug("AuthenticationServiceImpl", { "Initializing AuthenticationService" })
            // Serializes initialize calls; the unlock in finally releases the lock even if a step
            // throws.
            mutex.lock()
            try {
                if (isAuthenticationServiceInitialized) {
                    logger.debug("AuthenticationServiceImpl", { "AuthenticationService is already initialized" })
                } else {
                    // In the shutdown case the flag is set without loading a session UUID or
                    // fetching a token.
                    val status = if (ServiceUtils.isInitializedForShutdown(appContext)) {
                        isAuthenticationServiceInitialized = true
                        "for_shutdown"
                    } else {
                        // Read client session UUID from KeyValueStore
                        val savedClientSessionUUID = keyValueStore.get("CLIENT_SESSION_UUID", String::class)

                        // A missing or empty saved value gets a fresh UUID; any other value is
                        // reused across launches.
                        if (savedClientSessionUUID.isNullOrEmpty()) {
                            refreshClientSessionUUID()
                        } else {
                            clientSessionUUID = savedClientSessionUUID
                        }

                        // The service counts as initialized only when a token was obtained; a
                        // failed fetch leaves the flag false so a later initialize call tries
                        // again.
                        isAuthenticationServiceInitialized = (fetchAccessToken() != null)
                        ""
                    }
                    logger.debug(
                        "AuthenticationServiceImpl",
                        { "AuthenticationService initialized $status: $isAuthenticationServiceInitialized" }
                    )
                }
                // The callback runs on the main context while the mutex is still held, so a queued
                // initialize call sees the updated flag only after this callback returns.
                withContext(mainCoroutineContext) {
                    complete(isAuthenticationServiceInitialized)
                }
            } finally {
                mutex.unlock()
            }
        }
    }

    /**
     * This depends on a present, unexpired token, not on the initialization flag, so it can turn
     * false once the token expires.
     */
    override fun isInitialized(): Boolean {
        val accessToken = getAccessToken()
        return (accessToken != null && !accessToken.hasExpired(clock.currentTimestamp.timestampInMillis))
    }

    /**
     * Starts a new session, then drops the memory and cache copies of the token; the result
     * reflects only the cache removal.
     */
    override fun revokeAccessToken(): Boolean {
        refreshClientSessionUUID()
        accessTokenInMemory = null
        return networkService.removeDataFromCache("x-li-access-token")
    }

    override fun shutdown() {
        // Runs asynchronously, so the token may still be readable right after this returns.
        CoroutineScope(ioCoroutineContext).launch {
            logger.info("AuthenticationServiceImpl", { "Shutting down AuthenticationService" })
            // Clearing the flag lets a later initialize call run the full setup again.
            isAuthenticationServiceInitialized = false
            revokeAccessToken()
        }
    }
}
