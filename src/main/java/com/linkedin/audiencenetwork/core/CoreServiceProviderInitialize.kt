/*
 * Runs core setup. If the provider is already initialized, it reports success at once. Otherwise
 * it picks the caller's network service or builds a default one, stores it on the provider and
 * hands off to initCoreAndMarkCompletion.
 */
package com.linkedin.audiencenetwork.core

import android.content.Context
import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.networking.NetworkServiceProvider
import kotlinx.coroutines.withContext
import kotlin.coroutines.CoroutineContext

internal suspend fun CoreServiceProvider.initialize(
    mainCoroutineContext: CoroutineContext,
    customNetworkServiceImpl: NetworkService?,
    appContext: Context,
    defaultCoroutineContext: CoroutineContext,
    ioCoroutineContext: CoroutineContext,
    complete: (Boolean) -> Unit,
    clientVersion: String,
    clientApiKey: String,
    logcatLoggingLevel: LogcatLoggingLevel,
    handleSdkCrashesGracefully: Boolean,
    prefixTag: String
) {
    // A repeated call still gets its callback, with true, and rebuilds nothing.
    if (isInitialized) {
        logger?.info("CoreServiceProvider", initializeAlreadyInitializedMessage)
        withContext(mainCoroutineContext) {
            complete(true)
        }
        return
    }
    // One Gson instance is passed to both the default network service and the core component.
    val gson: Gson = GsonBuilder().create()
    // A non-null customNetworkServiceImpl wins; createNetworkService runs only when it is null.
    networkServiceImpl = customNetworkServiceImpl ?: NetworkServiceProvider.createNetworkService(
        appContext,
        gson,
        defaultCoroutineContext,
        mainCoroutineContext,
        ioCoroutineContext
    )

    // Reads the stored property back; the failure branch runs when it is null.
    networkServiceImpl?.let {
        initCoreAndMarkCompletion(
            appContext,
            clientVersion,
            clientApiKey,
            networkServiceImpl = it,
            defaultCoroutineContext,
            mainCoroutineContext,
            ioCoroutineContext,
            logcatLoggingLevel,
            handleSdkCrashesGracefully,
            gson,
            prefixTag,
            complete
        )
    } ?: run {
        // Logged at warn level because the caller then receives false.
        logger?.warn("CoreServiceProvider", initializeFailedMessage)
        withContext(mainCoroutineContext) {
            complete(false)
        }
    }
}
