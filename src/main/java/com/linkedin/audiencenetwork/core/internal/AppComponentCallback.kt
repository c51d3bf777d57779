/*
 * Listens for Android component callbacks and, when the app's UI is hidden, runs the supplied
 * callback in a coroutine on the default context; low-memory and configuration-change events are
 * ignored.
 */
package com.linkedin.audiencenetwork.core.internal

import android.content.ComponentCallbacks2
import android.content.res.Configuration

import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.logging.Logger

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

import kotlin.coroutines.CoroutineContext

class AppComponentCallback(
    private val callback: () -> Unit,
    private val logger: Logger,
    @CoroutineContextType("DEFAULT_COROUTINE_CONTEXT") private val defaultCoroutineContext: CoroutineContext
) : ComponentCallbacks2 {
    /**
     * The SupervisorJob keeps one failed callback run from cancelling the scope, so later
     * UI-hidden events can still launch.
     */
    private val defaultContextScope = CoroutineScope(SupervisorJob() + defaultCoroutineContext)

    override fun onTrimMemory(level: Int) {
        // The callback is triggered once the app's UI is no longer visible.
        if (level == ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN) {
            logger.debug("AppComponentCallback") { "App UI hidden, invoking callback" }
            // Launching moves the callback off the thread that calls onTrimMemory; each UI-hidden
            // event starts a separate run, so runs may overlap.
            defaultContextScope.launch {
                callback()
            }
        }
    }

    override fun onLowMemory() {}

    override fun onConfigurationChanged(newConfig: Configuration) {}
}
