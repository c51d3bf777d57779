/*
 * Defines the lifecycle every SDK service shares: initialize with an asynchronous Boolean result,
 * shutdown and a state query. CoreService adds the bidder token fetch and app component callbacks.
 */
package com.linkedin.audiencenetwork.core

/**
 * A service of the SDK with a lifecycle: initialize, then shutdown.
 */
interface Service {
    fun initialize(complete: (Boolean) -> Unit)

    fun shutdown()

    fun isInitialized(): Boolean
}

/**
 * The core service: it holds the bidder token request and the app component callbacks.
 */
interface CoreService : Service {
    suspend fun fetchBidderToken(): String?

    fun addAppComponentCallback(callback: () -> Unit)
}
