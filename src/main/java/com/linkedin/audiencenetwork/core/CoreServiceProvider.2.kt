package com.linkedin.audiencenetwork.core

import android.content.Context
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.internal.bindings.CoreComponent
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.NetworkService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

/**
 * This object is the main entrypoint for the core SDK.
 * It initializes the core components
 * and gives access to the core service.
 */
object CoreServiceProvider : ServiceProvider<Service> {

    /**
     * Logger of the core component, null until the component is built.
     */
    internal val logger: Logger?
        get() = coreComponent?.logcatLogger()

    /**
     * Volatile so that reads reflect the latest write.
     */
    @Volatile
    private var coreComponent: CoreComponent? = null

    private lateinit var mainCoroutineContext: CoroutineContext

    private lateinit var defaultCoroutineContext: CoroutineContext

    val component: CoreComponent?
        get() = coreComponent

    val version: String
        get() = "0.0.6"

    /**
     * Network service supplied by the caller, if any.
     */
    private var networkServiceImpl: NetworkService? = null

    private val mutex: Mutex = Mutex()

    /**
     * Defaults: no custom network service, logcat logging disabled, crash handling on, tag prefix
     * "LanSdk".
     */
    override fun initialize(
        appContext: Context,
        clientVersion: String,
        clientApiKey: String,
        complete: (Boolean) -> Unit
    ) = initialize(
        appContext,
        clientVersion,
        clientApiKey,
        null,
        Dispatchers.Default,
        Dispatchers.Main,
        Dispatchers.IO,
        LogcatLoggingLevel.DISABLED,
        handleSdkCrashesGracefully = true,
        "LanSdk",
        complete
    )

    override val isInitialized: Boolean
        get() = coreComponent?.coreService()?.isInitialized ?: false

    /**
     * Falls back to the default dispatchers when shutdown
     * is called before initialize.
     */
    override fun shutdown(appContext: Context, complete: (Boolean) -> Unit) {
        // Reading an unset lateinit property would throw, so shutdown before initialize uses the
        // default dispatchers.
        if (!::defaultCoroutineContext.isInitialized) {
            defaultCoroutineContext = Dispatchers.Default
        }
        if (!::mainCoroutineContext.isInitialized) {
            mainCoroutineContext = Dispatchers.Main
        }
        // The component is cleared asynchronously, so isInitialized can still be true right after
        // shutdown returns; complete always receives true.
        CoroutineScope(defaultCoroutineContext).launch {
            coreComponent = null
            withContext(mainCoroutineContext) {
                complete(true)
            }
        }
    }

    override val service: CoreService?
        get() = if (isInitialized) {
            coreComponent?.coreService()
        } else {
            // logger is null while coreComponent is null, so before initialization this error is
            // never logged.
            logger?.error("CoreServiceProvider", { "Core SDK is not initialized." })
            null
        }

    /**
     * Initialization runs in a new scope on the default context.
     * The contexts are kept so that shutdown and logging can use them.
     */
    override fun initialize(
        appContext: Context,
        clientVersion: String,
        clientApiKey: String,
        customNetworkServiceImpl: NetworkService?,
        defaultCoroutineContext: CoroutineContext,
        mainCoroutineContext: CoroutineContext,
        ioCoroutineContext: CoroutineContext,
        logcatLoggingLevel: LogcatLoggingLevel,
        handleSdkCrashesGracefully: Boolean,
        prefixTag: String,
        complete: (Boolean) -> Unit
    ) {
        // Stored before launching so a shutdown issued right after initialize already uses the
        // caller's contexts.
        this.mainCoroutineContext = mainCoroutineContext
        this.defaultCoroutineContext = defaultCoroutineContext
        CoroutineScope(defaultCoroutineContext).launch {
            // The mutex serializes concurrent initialize calls, so only one runs the isInitialized
            // check and CoreComponent.init at a time; a later call then sees the built component
            // and reports false.
            mutex.withLock {
                initCoreAndMarkCompletion(
                    clientVersion = clientVersion,
                    customNetworkServiceImpl = customNetworkServiceImpl,
                    defaultCoroutineContext = defaultCoroutineContext,
                    ioCoroutineContext = ioCoroutineContext,
                    logcatLoggingLevel = logcatLoggingLevel,
                    handleSdkCrashesGracefully = handleSdkCrashesGracefully,
                    gson = Gson(),
                    prefixTag = prefixTag,
                    appContext = appContext,
                    complete = complete,
                    clientApiKey = clientApiKey,
                    mainCoroutineContext = mainCoroutineContext
                )
            }
        }
    }

    internal suspend fun initCoreAndMarkCompletion(
        appContext: Context,
        clientVersion: String,
        clientApiKey: String,
        customNetworkServiceImpl: NetworkService?,
        ioCoroutineContext: CoroutineContext,
        defaultCoroutineContext: CoroutineContext,
        mainCoroutineContext: CoroutineContext,
        logcatLoggingLevel: LogcatLoggingLevel,
        handleSdkCrashesGracefully: Boolean,
        gson: Gson,
        prefixTag: String,
        complete: (Boolean) -> Unit
    ) {
        // Component construction runs on the io context; the outcome then hops to the default
        // context for logging and to the main context for the callback.
        withContext(ioCoroutineContext) {
            // Logs the outcome and hands it to the caller on the main context
            val markCompletion: (Boolean) -> Unit = { isSuccess ->
                CoroutineScope(defaultCoroutineContext).launch {
                    if (isSuccess) {
                        logger?.info("CoreServiceProvider", { "Core SDK initialized." })
                    } else {
                        logger?.warn("CoreServiceProvider", { "Core SDK initialization failed." })
                    }
                    withContext(mainCoroutineContext) {
                        complete(isSuccess)
                    }
                }
            }

            // Exit early to avoid re-initialization
            if (isInitialized) {
                // A repeat initialize reports false even though the SDK is already usable, so
                // callers cannot treat false as "not initialized".
                markCompletion(false)
                return@withContext
            }

            try {
                networkServiceImpl = customNetworkServiceImpl
                coreComponent = CoreComponent.init(
                    appContext,
                    clientVersion,
                    clientApiKey,
                    customNetworkServiceImpl,
                    ioCoroutineContext,
                    defaultCoroutineContext,
                    mainCoroutineContext,
                    logcatLoggingLevel,
                    handleSdkCrashesGracefully,
                    gson,
                    prefixTag
                )
                // Success is whatever the new core service reports, so a built component whose
                // service is not initialized yields false.
                markCompletion(isInitialized)
            } catch (e: Exception) {
                // An exception from CoreComponent.init skips markCompletion, so nothing is logged;
                // coreComponent keeps its previous value, but networkServiceImpl has already been
                // replaced.
                withContext(mainCoroutineContext) {
                    complete(false)
                }
            }
        }
    }
}
