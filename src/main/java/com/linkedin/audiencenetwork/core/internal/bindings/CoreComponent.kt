/*
 * Wires the core SDK with Dagger. The Factory binds the app context, client version and key,
 * network service, three coroutine contexts, logging settings, crash handling flag, Gson and tag
 * prefix. CoreModule provides the logger, key-value store and mutex, and maps each service
 * interface to its implementation. Callers build the graph through init, which creates a
 * NetworkService when none is given, then reach the services through the accessors. Singleton
 * bindings exist once per component, so a new component means new services and a new lock.
 */
package com.linkedin.audiencenetwork.core.internal.bindings

import android.content.Context
import com.google.gson.Gson
import com.linkedin.audiencenetwork.core.Clock
import com.linkedin.audiencenetwork.core.CoreService
import com.linkedin.audiencenetwork.core.CoreServiceProvider
import com.linkedin.audiencenetwork.core.CoroutineContextType
import com.linkedin.audiencenetwork.core.ModuleType
import com.linkedin.audiencenetwork.core.SdkProperty
import com.linkedin.audiencenetwork.core.auth.AuthenticationService
import com.linkedin.audiencenetwork.core.data.LanSdkDataProvider
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.internal.CoreServiceImpl
import com.linkedin.audiencenetwork.core.internal.auth.AuthenticationServiceImpl
import com.linkedin.audiencenetwork.core.internal.auth.LanSdkDataProviderImpl
import com.linkedin.audiencenetwork.core.internal.persistence.SharedPreferencesStorage
import com.linkedin.audiencenetwork.core.internal.telemetry.TelemetryServiceImpl
import com.linkedin.audiencenetwork.core.logging.LogcatLogger
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.NetworkService
import com.linkedin.audiencenetwork.core.persistence.KeyValueStore
import com.linkedin.audiencenetwork.core.telemetry.TelemetryService
import com.linkedin.audiencenetwork.networking.NetworkServiceProvider
import dagger.BindsInstance
import dagger.Component
import dagger.Module
import dagger.Provides
import javax.inject.Singleton
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.sync.Mutex

/**
 * The core SDK's object graph.
 */
@Singleton
@Component(modules = [CoreModule::class])
interface CoreComponent {
    /**
     * The CORE_MODULE qualifier must match CoreModule's providers, or Dagger finds no binding for
     * these accessors.
     */
    @ModuleType("CORE_MODULE")
    fun logcatLogger(): Logger

    fun coreService(): CoreService

    fun authenticationService(): AuthenticationService

    fun networkService(): NetworkService

    @ModuleType("CORE_MODULE")
    fun keyValueStore(): KeyValueStore

    fun telemetryService(): TelemetryService

    fun liUncaughtExceptionHandler(): LiUncaughtExceptionHandler

    /**
     * Returns the same singleton Mutex that CoreServiceImpl locks during initialize, so code
     * holding it excludes a concurrent initialize.
     */
    fun mutex(): Mutex

    fun clock(): Clock

    /**
     * Every create argument becomes a binding. The Strings are told apart by SdkProperty
     * qualifiers, except prefixTag, which is the graph's one unqualified String.
     * handleSdkCrashesGracefully is likewise the one unqualified Boolean and reaches
     * LiUncaughtExceptionHandler. Adding a second unqualified binding of either type would be a
     * duplicate binding.
     */
    @Component.Factory
    interface Factory {
        @Suppress("LongParameterList")
        fun create(
            @BindsInstance appContext: Context,
            @BindsInstance @SdkProperty("CLIENT_VERSION") clientVersion: String,
            @BindsInstance @SdkProperty("CLIENT_API_KEY") clientApiKey: String,
            @BindsInstance networkService: NetworkService,
            @BindsInstance @CoroutineContextType("DEFAULT_COROUTINE_CONTEXT") defaultCoroutineContext: CoroutineContext,
            @BindsInstance @CoroutineContextType("MAIN_COROUTINE_CONTEXT") mainCoroutineContext: CoroutineContext,
            @BindsInstance @CoroutineContextType("IO_COROUTINE_CONTEXT") ioCoroutineContext: CoroutineContext,
            @BindsInstance logcatLoggingLevel: LogcatLoggingLevel,
            @BindsInstance handleSdkCrashesGracefully: Boolean,
            @BindsInstance gson: Gson,
            @BindsInstance prefixTag: String,
        ): CoreComponent
    }

    /**
     * init lists the contexts as io, default, main, while create takes default, main, io. The call
     * reorders them, so changing either parameter list means checking that mapping.
     */
    companion object {
        /**
         * Builds the graph; without [networkService] NetworkServiceProvider makes one.
         */
        @Suppress("LongParameterList")
        fun init(
            appContext: Context,
            clientVersion: String,
            clientApiKey: String,
            networkService: NetworkService?,
            ioCoroutineContext: CoroutineContext,
            defaultCoroutineContext: CoroutineContext,
            mainCoroutineContext: CoroutineContext,
            logcatLoggingLevel: LogcatLoggingLevel,
            handleSdkCrashesGracefully: Boolean,
            gson: Gson,
            prefixTag: String
        ): CoreComponent = DaggerCoreComponent.factory().create(
            appContext,
            clientVersion,
            clientApiKey,
            networkService ?: NetworkServiceProvider.createNetworkService(
                appContext, gson, defaultCoroutineContext, mainCoroutineContext, ioCoroutineContext
            ),
            defaultCoroutineContext,
            mainCoroutineContext,
            ioCoroutineContext,
            logcatLoggingLevel,
            handleSdkCrashesGracefully,
            gson,
            prefixTag
        )
    }
}

@Module
internal object CoreModule {
    @Provides
    @Singleton
    @ModuleType("CORE_MODULE")
    fun logger(logcatLoggingLevel: LogcatLoggingLevel, prefixTag: String): Logger =
        LogcatLogger(logcatLoggingLevel, prefixTag)

    /**
     * Core values persist in SharedPreferencesStorage under the name "Core", using the IO context,
     * the exception handler and Gson.
     */
    @Provides
    @Singleton
    @ModuleType("CORE_MODULE")
    fun keyValueStore(
        appContext: Context,
        @ModuleType("CORE_MODULE") logger: Logger,
        @CoroutineContextType("IO_COROUTINE_CONTEXT") ioCoroutineContext: CoroutineContext,
        liUncaughtExceptionHandler: LiUncaughtExceptionHandler,
        gson: Gson
    ): KeyValueStore = SharedPreferencesStorage(appContext, "Core", logger, ioCoroutineContext, liUncaughtExceptionHandler, gson)

    /**
     * One Mutex per component: CoreServiceImpl and every caller of mutex() contend on this same
     * lock.
     */
    @Provides
    @Singleton
    fun mutex(): Mutex = Mutex()

    @Provides
    @Singleton
    fun coreService(coreService: CoreServiceImpl): CoreService = coreService

    @Provides
    @Singleton
    fun authenticationService(authenticationService: AuthenticationServiceImpl): AuthenticationService =
        authenticationService

    @Provides
    @Singleton
    fun telemetryService(telemetryService: TelemetryServiceImpl): TelemetryService = telemetryService

    @Provides
    @Singleton
    fun lanSdkDataProvider(lanSdkDataProvider: LanSdkDataProviderImpl): LanSdkDataProvider = lanSdkDataProvider

    /**
     * Unscoped, so it is read from the app context on each injection; it is the app's package
     * name.
     */
    @Provides
    @SdkProperty("CLIENT_APPLICATION_ID")
    fun clientApplicationId(appContext: Context): String = appContext.packageName

    /**
     * The SDK version comes from CoreServiceProvider.version on each injection.
     */
    @Provides
    @SdkProperty("LAN_SDK_VERSION")
    fun lanSdkVersion(): String = CoreServiceProvider.version
}
