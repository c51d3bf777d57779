/*
 * Shuts the SDK down. It asks LinkedInAudienceNetwork.initializeForShutdown whether core services
 * need stopping. If so, CoreServiceProvider.shutdown reports its result to complete; otherwise
 * complete gets false on the main context.
 */
package com.linkedin.audiencenetwork

import android.content.Context
import com.linkedin.audiencenetwork.core.CoreServiceProvider
import kotlinx.coroutines.withContext

internal suspend fun shutdownSdk(
    appContext: Context,
    complete: (Boolean) -> Unit
) {
    LinkedInAudienceNetwork.logger?.info(
        "LinkedInAudienceNetwork",
        { "Shutting down SDK" }
    )

    val shouldShutdownService = LinkedInAudienceNetwork.initializeForShutdown(
        context = appContext
    )

    LinkedInAudienceNetwork.logger?.info(
        "LinkedInAudienceNetwork",
        { "Initialized for shutdown: $shouldShutdownService" }
    )

    if (shouldShutdownService) {
        // In this branch, complete runs inside the provider's callback without a switch to the
        // main context, unlike the false branch.
        CoreServiceProvider.shutdown(
            appContext,
            { isShutdown: Boolean ->
                complete(isShutdown)
            }
        )
    } else {
        withContext(LinkedInAudienceNetwork.mainCoroutineContext) {
            complete(false)
        }
    }
}
