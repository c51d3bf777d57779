/*
 * Initializes the SDK once and reports the outcome to a callback on the main context. If the SDK
 * is already initialized, it reports true right away. Otherwise it suspends while
 * CoreServiceProvider.initialize runs with the given settings, then resumes with the provider's
 * result. On success it fetches and stores a bidder token; on failure it logs a warning.
 */
package com.linkedin.audiencenetwork

import android.content.Context
import com.linkedin.audiencenetwork.core.CoreServiceProvider
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.networking.NetworkService
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

/**
 * Initialize the SDK
 */
internal suspend fun initializeSdk(
    mainCoroutineContext: CoroutineContext,
    appContext: Context,
    clientVersion: String,
    clientApiKey: String,
    customNetworkServiceImpl: NetworkService?,
    defaultCoroutineContext: CoroutineContext,
    ioCoroutineContext: CoroutineContext,
    logcatLoggingLevel: LogcatLoggingLevel,
    handleSdkCrashesGracefully: Boolean,
    prefixTag: String,
    complete: (Boolean) -> Unit
) {
    // This early exit keeps repeated calls from re-running provider initialization, and the caller
    // still gets true.
    if (LinkedInAudienceNetwork.isInitialized) {
        LinkedInAudienceNetwork.logger?.info(
            "LinkedInAudienceNetwork",
            { "SDK is already initialized" }
        )

        withContext(mainCoroutineContext) {
            complete(true)
        }
        return
    }

    // Turns the provider's callback into a suspend point, so nothing below runs until the
    // callback's launched coroutine resumes this one.
    val isInitialized = suspendCancellableCoroutine<Boolean> { continuation ->
        CoreServiceProvider.initialize(
            appContext,
            clientVersion,
            clientApiKey,
            customNetworkServiceImpl,
            defaultCoroutineContext,
            mainCoroutineContext,
            ioCoroutineContext,
            logcatLoggingLevel,
            handleSdkCrashesGracefully,
            prefixTag,
            { isSuccessful: Boolean ->
                // Resume the suspended initialization once the provider reports its result
                CoroutineScope(defaultCoroutineContext).launch {
                    // A cancelled caller or a duplicate callback leaves the continuation inactive,
                    // so it is not resumed twice.
                    if (continuation.isActive) {
                        continuation.resume(isSuccessful, null)
                    }
                }
            }
        )
    }

    if (isInitialized) {
        // The token is fetched only after initialization succeeds and is kept on
        // LinkedInAudienceNetwork for later use.
        LinkedInAudienceNetwork.bidderToken = LinkedInAudienceNetwork.fetchBidderToken()

        LinkedInAudienceNetwork.logger?.info(
            "LinkedInAudienceNetwork",
            { "Bidder token fetched" }
        )
    } else {
        LinkedInAudienceNetwork.logger?.warn(
            "LinkedInAudienceNetwork",
            { "SDK initialization failed" }
        )
    }

    // Both outcomes reach complete on the main context, whichever dispatcher delivered the
    // provider's result.
    withContext(mainCoroutineContext) {
        complete(isInitialized)
    }
}
