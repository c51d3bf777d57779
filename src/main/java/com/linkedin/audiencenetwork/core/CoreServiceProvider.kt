package com.linkedin.audiencenetwork.core

import android.content.Context
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.internal.ServiceUtils
import com.linkedin.audiencenetwork.core.internal.bindings.CoreComponent
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.NetworkService
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.suspendCancellableCoroutine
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
    internal var coreComponent: CoreComponent? = null

    private lateinit var mainCoroutineContext: CoroutineContext

    private lateinit var defaultCoroutineContext: CoroutineContext

    val component: CoreComponent?
        get() = coreComponent

    val version: String
        get() = "0.0.6"

    /**
     * Network service supplied by the caller, if any.
     */
    internal var networkServiceImpl: NetworkService? = null

    internal val mutex: Mutex = Mutex()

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
        get() = coreComponent?.coreService()?.isInitialized() ?: false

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
        // The services are torn down asynchronously, so isInitialized can still be true right after
        // shutdown returns.
        CoroutineScope(defaultCoroutineContext).launch {
            shutdownTask(appContext, complete)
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
            // The component is built under the mutex in initCoreAndMarkCompletion, which this flow
            // reaches; a repeat call sees the initialized core service and reports true.
            initialize(
                mainCoroutineContext,
                customNetworkServiceImpl,
                appContext,
                defaultCoroutineContext,
                ioCoroutineContext,
                complete,
                clientVersion,
                clientApiKey,
                logcatLoggingLevel,
                handleSdkCrashesGracefully,
                prefixTag
            )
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
            val markCompletion: (Boolean) -> Unit =
                coreServiceInitializedListener(defaultCoroutineContext, mainCoroutineContext, complete)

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

    /**
     * Shuts down the core services and reports on the main context whether the shutdown
     * ran through "complete".
      */
    @OptIn(ExperimentalCoroutinesApi::class)
    private suspend fun shutdownTask(appContext: Context, complete: (Boolean) -> Unit) {
        logger?.info("CoreServiceProvider") { "Shutdown started" }
        // Suspends until initialization for shutdown reports a result; true means the components
        // below can be torn down.
        val shutdownResult = suspendCancellableCoroutine { cont ->
            if (isInitialized) {
                ServiceUtils.initializeForShutdown(appContext, false)
                if (cont.isActive) {
                    cont.resume(
                        true,
                        null
                    )
                }
            } else {
                // To ensure that we can do a cleanup, we will bring up the SDK with a fake client
                // version and api key.
                ServiceUtils.initializeForShutdown(appContext, true)
                initialize(
                    appContext,
                    "fakeClientVersion",
                    "fakeClientApiKey"
                ) { initialized ->
                    CoroutineScope(defaultCoroutineContext).launch {
                        // Resume only while the continuation is active, since a cancelled or
                        // already resumed continuation must not be resumed again.
                        if (cont.isActive) {
                            cont.resume(initialized, null)
                        }
                    }
                }
            }
        }
        logger?.info("CoreServiceProvider") { "Shutdown initialization result: $shutdownResult" }
        // Teardown runs only when initialization succeeded; otherwise the completion still reports
        // false.
        if (shutdownResult) {
            coreComponent?.apply {
                coreService().shutdown()
                authenticationService().shutdown()
                networkService().shutdown()
                keyValueStore().clearAll()
                telemetryService().shutdown()
            }
            coreComponent = null
        }
        // The result is always delivered on the main context, success or not.
        withContext(mainCoroutineContext) {
            shutdownComplete(complete, shutdownResult)
        }
    }
}
