/*
 * Describes the object that builds a Service from the app context, client version and API key,
 * exposes it and shuts it down, reporting each outcome through complete(Boolean). The long
 * initialize form also lets the caller supply a NetworkService, the default, main and IO coroutine
 * contexts, the logcat level, the crash handling choice and a log tag prefix.
 */
package com.linkedin.audiencenetwork.core

import android.content.Context
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.networking.NetworkService
import kotlin.coroutines.CoroutineContext

/**
 * Builds, hands out and shuts down a [Service].
 */
interface ServiceProvider<T : Service> {
    val service: T?

    val isInitialized: Boolean

    fun initialize(
        appContext: Context,
        clientVersion: String,
        clientApiKey: String,
        complete: (Boolean) -> Unit
    )

    fun initialize(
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
    )

    fun shutdown(appContext: Context, complete: (Boolean) -> Unit)
}
