/*
 * Passes the shutdown flag straight to the caller's completion callback.
 */
package com.linkedin.audiencenetwork.core

internal fun CoreServiceProvider.shutdownComplete(complete: (Boolean) -> Unit, isInitializedForShutdown: Boolean) {
    complete(isInitializedForShutdown)
}
