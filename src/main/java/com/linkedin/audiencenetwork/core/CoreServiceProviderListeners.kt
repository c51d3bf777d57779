/*
 * Holds CoreServiceProvider's callbacks and messages as extension members. The per-service
 * listeners only log a result, and the core listener logs and then completes. The message
 * properties return lambdas, so the text is built only when a logger asks for it. Each getter
 * builds a new lambda on every read, and nothing is logged while the provider's logger is null.
 */
package com.linkedin.audiencenetwork.core

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

internal val CoreServiceProvider.networkServiceInitializedListener: (Boolean) -> Unit
    get() = { isSuccess -> logger?.debug("CoreServiceProvider", { "Network service initialized: $isSuccess" }) }

internal val CoreServiceProvider.authenticationServiceInitializedListener: (Boolean) -> Unit
    get() = { isSuccess -> logger?.debug("CoreServiceProvider", { "Authentication service initialized: $isSuccess" }) }

/**
 * Logs the core service's result on the default context, then hands it to [complete] on the main
 * context.
 */
internal fun CoreServiceProvider.coreServiceInitializedListener(
    defaultCoroutineContext: CoroutineContext,
    mainCoroutineContext: CoroutineContext,
    complete: (Boolean) -> Unit
): (Boolean) -> Unit = { isSuccess ->
    CoroutineScope(defaultCoroutineContext).launch {
        if (isSuccess) {
            logger?.info("CoreServiceProvider", { "Core SDK initialized." })
        } else {
            logger?.warn("CoreServiceProvider", { "Core SDK initialization failed." })
        }
        // complete always runs on mainCoroutineContext, after the log line, whatever thread called
        // the listener.
        withContext(mainCoroutineContext) {
            complete(isSuccess)
        }
    }
}

internal val CoreServiceProvider.coreInitFailureMessage: () -> String
    get() = { "Core component could not be built." }

internal val CoreServiceProvider.initializeAlreadyInitializedMessage: () -> String
    get() = { "Core SDK is already initialized." }

internal val CoreServiceProvider.initializeFailedMessage: () -> String
    get() = { "Core SDK initialization failed: no network service." }

/**
 * Reports failure without logging: the caller's complete simply receives false.
 */
internal fun CoreServiceProvider.coreInitFailureCompletion(complete: (Boolean) -> Unit) = complete(false)
