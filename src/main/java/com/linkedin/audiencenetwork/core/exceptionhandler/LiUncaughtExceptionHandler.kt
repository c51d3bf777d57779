/*
 * Every reported fault is first logged at error level. Only when handleSdkCrashesGracefully is
 * false is it then thrown.
 */
package com.linkedin.audiencenetwork.core.exceptionhandler

import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.logging.Logger
import javax.inject.Inject

/**
 * Reports the SDK's own faults: logs them as errors, and throws them when the app asked not to
 * handle SDK crashes gracefully.
 */
class LiUncaughtExceptionHandler @Inject constructor(
    @ModuleType("CORE_MODULE") private val logger: Logger,
    private val handleSdkCrashesGracefully: Boolean
) {
    fun reportNonFatalAndThrowInDebug(logTag: String, message: () -> String = { "" }, throwable: Throwable? = null) {
        logger.error(logTag, message, throwable)
        if (!handleSdkCrashesGracefully) {
            // Throws the given throwable, or, when none was passed, an IllegalStateException
            // carrying the built message.
            throw throwable ?: IllegalStateException(message())
        }
    }
}
