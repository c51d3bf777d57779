/*
 * Creates the dependency component once under the provider's mutex, then starts the network,
 * authentication and core services in a chain, each from the previous one's callback. Each
 * listener records that service's result, and the core service's listener receives complete with
 * both coroutine contexts. When no component is present after the lock, the failure is logged and
 * reported on the main context.
 */
package com.linkedin.audiencenetwork.core

import android.content.Context
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.internal.bindings.DaggerCoreComponent
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.networking.NetworkServiceProvider
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

internal suspend fun CoreServiceProvider.initCoreAndMarkCompletion(
    appContext: Context,
    clientVersion: String,
    clientApiKey: String,
    networkServiceImpl: NetworkService,
    defaultCoroutineContext: CoroutineContext,
    mainCoroutineContext: CoroutineContext,
    ioCoroutineContext: CoroutineContext,
    logcatLoggingLevel: LogcatLoggingLevel,
    handleSdkCrashesGracefully: Boolean,
    gson: Gson,
    prefixTag: String,
    complete: (Boolean) -> Unit
) {
    // The lock makes concurrent callers share one component: a later caller finds coreComponent
    // already set and skips creation.
    mutex.withLock {
        if (coreComponent == null) {
            // The factory receives every configuration value, so the component's services are
            // built from the same context, keys, coroutine contexts and Gson as the network
            // service.
            coreComponent = DaggerCoreComponent.factory().create(
                appContext,
                clientVersion,
                clientApiKey,
                networkServiceImpl,
                defaultCoroutineContext,
                mainCoroutineContext,
                ioCoroutineContext,
                logcatLoggingLevel,
                handleSdkCrashesGracefully,
                gson,
                prefixTag
            )
        }
    }

    // Read after the lock is released; the null branch runs only when coreComponent is still null
    // at this point.
    coreComponent?.let {
        // initialize network service
        NetworkServiceProvider.inject(
            networkServiceImpl,
            it.liUncaughtExceptionHandler(),
            it.logcatLogger(),
            it.telemetryService(),
            it.mutex(),
            it.clock()
        )
        // Inject runs first so the network service has its logger, clock and handlers before it
        // starts.
        // Each service starts once the one before it has reported: they share the component's
        // mutex, and the token requests need the network service's started queue.
        networkServiceImpl.initialize { isNetworkServiceInitialized ->
            networkServiceInitializedListener(isNetworkServiceInitialized)
            // initialize AuthenticationService
            it.authenticationService().initialize { isAuthenticationServiceInitialized ->
                authenticationServiceInitializedListener(isAuthenticationServiceInitialized)

                // initialize CoreService
                it.coreService().initialize(coreServiceInitializedListener(defaultCoroutineContext, mainCoroutineContext, complete))
            }
        }
    } ?: run {
        // Logging is skipped when logger is null, but the failure callback still runs.
        logger?.info("CoreServiceProvider", coreInitFailureMessage)
        // The failure result reaches the caller on the main context.
        withContext(mainCoroutineContext) {
            coreInitFailureCompletion(complete)
        }
    }
}
