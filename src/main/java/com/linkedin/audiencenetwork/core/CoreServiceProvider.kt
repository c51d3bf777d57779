package com.linkedin.audiencenetwork.core

import android.content.Context

import com.linkedin.audiencenetwork.core.internal.ServiceUtils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine

object CoreServiceProvider {
    /**
     * Shuts down the core services and reports on the main context whether the shutdown
     * ran through "complete".
      */
    @OptIn(ExperimentalCoroutinesApi::class)
    suspend fun shutdown(appContext: Context, complete: (Boolean) -> Unit) {
        logger?.info("CoreServiceProvider") { "Shutdown started" }
        // Suspends until initialization for shutdown reports a result; true means the components
        // below can be torn down.
        val shutdownResult = suspendCancellableCoroutine { cont ->
            if (isInitialized()) {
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
                keyValueStore().clear()
                telemetryService().shutdown()
            }
            coreComponent = null
        }
        // The result is always delivered on the main context, success or not.
        withContext(mainCoroutineContext) {
            complete(shutdownResult)
        }
    }
}
