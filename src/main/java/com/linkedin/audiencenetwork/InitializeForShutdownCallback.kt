/*
 * Callback that, when invoked, launches on the SDK default context, runs
 * ServiceUtils.initializeForShutdown, then resumes the held continuation with the reported success
 * flag.
 */
package com.linkedin.audiencenetwork

import android.content.Context
import com.linkedin.audiencenetwork.core.internal.ServiceUtils
import kotlinx.coroutines.CancellableContinuation
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class InitializeForShutdownCallback(
    private val appContext: Context,
    private val continuation: CancellableContinuation<Boolean>
): (Boolean) -> Unit {
    override fun invoke(isSuccessful: Boolean) {
        CoroutineScope(LinkedInAudienceNetwork.defaultCoroutineContext).launch {
            ServiceUtils.initializeForShutdown(
                appContext,
                false
            )

            // Skips a cancelled or already resumed continuation, since resuming twice would throw.
            if (continuation.isActive) {
                continuation.resume(isSuccessful, null)
            }
        }
    }
}
