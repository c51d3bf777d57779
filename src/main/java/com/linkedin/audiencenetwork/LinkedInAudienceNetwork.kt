package com.linkedin.audiencenetwork

import android.content.Context
import com.linkedin.audiencenetwork.core.CoreServiceProvider
import com.linkedin.audiencenetwork.core.internal.ServiceUtils
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.logging.Logger
import com.linkedin.audiencenetwork.core.networking.NetworkService
import kotlin.coroutines.CoroutineContext
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

object LinkedInAudienceNetwork {

  /**
   * Null until the core component exists, so callers must use safe calls.
   */
  internal val logger: Logger?
    get() = CoreServiceProvider.component?.logcatLogger()

  /**
   * Returns the SDK version.
   */
  val version: String
    get() = CoreServiceProvider.version

  /**
   * Returns if the SDK is initialized or not.
   */
  val isInitialized: Boolean
    get() = CoreServiceProvider.isInitialized

  /**
   * Volatile so a value written on one thread is seen by readers on others.
   */
  @Volatile
  var bidderToken: String? = null
    internal set

  /**
   * This is a convenience method to initialize the SDK with default values. For more granular
   * control call the overloaded method with full parameters.
   *
   * @param appContext The application context.
   * @param clientVersion The version of the app.
   * @param clientApiKey The client API key used by the SDK.
   * @param complete The completion handler to call at the end of SDK initialization. It carries
   *     a [Boolean] value that indicates whether the initialization was successful or failed.
   *     True indicates successful initialization.
   */
  fun initialize(
    appContext: Context,
    clientVersion: String,
    clientApiKey: String,
    complete: (Boolean) -> Unit,
  ) = initialize(
    appContext = appContext,
    clientVersion = clientVersion,
    clientApiKey = clientApiKey,
    customNetworkServiceImpl = null,
    complete = complete,
    ioCoroutineContext = Dispatchers.IO,
    mainCoroutineContext = Dispatchers.Main,
    defaultCoroutineContext = Dispatchers.Default,
    logcatLoggingLevel = LogcatLoggingLevel.DISABLED,
    handleSdkCrashesGracefully = true,
    prefixTag = "LanSdk"
  )

  /**
   * Initialize the SDK with a set of configuration values.
   *
   * @param appContext The application context.
   * @param clientVersion The version of the app.
   * @param clientApiKey The client API key used by the SDK.
   * @param customNetworkServiceImpl Client provided implementation of @see NetworkService.
   * @param defaultCoroutineContext The coroutine context to use for background processing.
   * @param mainCoroutineContext The coroutine context to use for main thread work.
   * @param ioCoroutineContext The coroutine context to use for io processing.
   * @param logcatLoggingLevel This specifies the logging level. Logging is disabled by default.
   * @param handleSdkCrashesGracefully If true sdk will discard internal exceptions gracefully
   * @param prefixTag The prefix tag that would be added to all the tags
   * @param complete The completion handler to call at the end of SDK initialization. It carries
   *     a [Boolean] value that indicates whether the initialization was successful or failed.
   *     True indicates successful initialization.
   */
  fun initialize(
    appContext: Context,
    clientVersion: String,
    clientApiKey: String,
    customNetworkServiceImpl: NetworkService? = null,
    defaultCoroutineContext: CoroutineContext = Dispatchers.Default,
    mainCoroutineContext: CoroutineContext = Dispatchers.Main,
    ioCoroutineContext: CoroutineContext = Dispatchers.IO,
    logcatLoggingLevel: LogcatLoggingLevel = LogcatLoggingLevel.DISABLED,
    handleSdkCrashesGracefully: Boolean = true,
    prefixTag: String,
    complete: (Boolean) -> Unit,
  ) {
    // Stored before launching so later calls such as fetchBidderToken and shutdown use these
    // contexts; a repeat call overwrites them even when the SDK is already initialized.
    this.defaultCoroutineContext = defaultCoroutineContext
    this.ioCoroutineContext = ioCoroutineContext
    this.mainCoroutineContext = mainCoroutineContext

    // Returns at once; the outcome reaches the caller only through complete.
    CoroutineScope(defaultCoroutineContext).launch {
      initializeSdk(
        mainCoroutineContext,
        appContext,
        clientVersion,
        clientApiKey,
        customNetworkServiceImpl,
        defaultCoroutineContext,
        ioCoroutineContext,
        logcatLoggingLevel,
        handleSdkCrashesGracefully,
        prefixTag,
        complete
      )
    }
  }

  /**
   * Call shutdown to uninitialize the SDK.
   */
  fun shutdown(appContext: Context, complete: (Boolean) -> Unit) {
    // Shutdown may run before any initialize, when reading these lateinit contexts would throw;
    // fall back to the standard dispatchers. The IO context is not needed here and stays unset.
    if (!::defaultCoroutineContext.isInitialized) {
      defaultCoroutineContext = Dispatchers.Default
    }
    if (!::mainCoroutineContext.isInitialized) {
      mainCoroutineContext = Dispatchers.Main
    }
    CoroutineScope(defaultCoroutineContext).launch { shutdownSdk(appContext, complete) }
  }

  /**
   * [initializeForShutdown] is a special initialization sequence used for clean up
   * to unregister services.
   */
  internal suspend fun initializeForShutdown(context: Context) =
    suspendCancellableCoroutine { continuation ->
      if (isInitialized) {
        // Already initialized: the existing graph is kept and the wait completes at once with
        // true.
        ServiceUtils.initializeForShutdown(context, forceClearGraph = false)
        if (continuation.isActive) {
          continuation.resume(true, null)
        }
      } else {
        // Not initialized: the graph is force-cleared, then the SDK is initialized with fixed
        // client values only so that services exist to unregister. The result of that
        // initialization completes the wait.
        ServiceUtils.initializeForShutdown(context, forceClearGraph = true)
        initialize(
          appContext = context,
          clientVersion = "fakeClientVersion",
          clientApiKey = "fakeClientApiKey",
          complete = InitializeForShutdownCallback(context, continuation)
        )
      }
    }

  /**
   * Reads the lateinit default context, so this throws if neither initialize nor shutdown has run.
   * Returns null when no core service is available.
   */
  internal suspend fun fetchBidderToken(): String? =
    withContext(defaultCoroutineContext) {
      val coreService = CoreServiceProvider.service
      if (coreService == null) {
        logger?.warn("LinkedInAudienceNetwork", { "CoreService is not available" })
        null
      } else {
        coreService.fetchBidderToken()
      }
    }

  private lateinit var ioCoroutineContext: CoroutineContext

  internal lateinit var mainCoroutineContext: CoroutineContext

  internal lateinit var defaultCoroutineContext: CoroutineContext
}
