/*
 * Picks the network service implementation at run time and then supplies its dependencies.
 * createNetworkService probes for Volley by class name and builds the Volley-backed service when
 * the class is found; otherwise it builds the HttpURLConnection one. inject must be called
 * afterwards with the graph's members. It branches on the concrete type because the two
 * implementations take different sets of dependencies.
 */
package com.linkedin.audiencenetwork.networking

import android.content.Context
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService
import com.linkedin.audiencenetwork.networking.internal.HttpURLConnectionServiceImpl
import com.linkedin.audiencenetwork.networking.internal.VolleyNetworkServiceImpl
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.sync.Mutex

/**
 * Makes the SDK's network service: Volley's, or HttpURLConnection's where Volley is missing.
 */
internal object NetworkServiceProvider {
    fun createNetworkService(
        appContext: Context,
        gson: Gson,
        defaultCoroutineContext: CoroutineContext,
        mainCoroutineContext: CoroutineContext,
        ioCoroutineContext: CoroutineContext
    ): NetworkService =
        try {
            // Class.forName throws ClassNotFoundException when Volley is not on the classpath, and
            // that exception selects the fallback branch; the loaded class itself is discarded.
            Class.forName("com.android.volley.toolbox.Volley")
            // The contexts go in as default, io, main, which is not this function's parameter
            // order.
            VolleyNetworkServiceImpl(appContext, gson, defaultCoroutineContext, ioCoroutineContext, mainCoroutineContext)
        } catch (e: ClassNotFoundException) {
            HttpURLConnectionServiceImpl(gson, mainCoroutineContext, ioCoroutineContext)
        }

    /**
     * Hands the graph's members to a network service this provider made.
     */
    fun inject(
        networkService: NetworkService,
        liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
        logger: Logger,
        telemetryService: TelemetryService,
        mutex: Mutex,
        clock: Clock
    ) {
        // The HttpURLConnection service gets no telemetry service and no clock. Any other
        // NetworkService type matches no branch and receives nothing.
        when (networkService) {
            is VolleyNetworkServiceImpl ->
                networkService.inject(liUncaughtExceptionHandler, logger, telemetryService, mutex, clock)
            is HttpURLConnectionServiceImpl -> networkService.inject(liUncaughtExceptionHandler, logger, mutex)
        }
    }
}
