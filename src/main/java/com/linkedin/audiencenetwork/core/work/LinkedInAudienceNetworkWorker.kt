/*
 * Routes every scheduled job through this one worker class, which at run time creates and runs the
 * delegate named in its input data. Scheduling derives a unique work name from the delegate's
 * class and stores it in the request's input data and tag. It then checks that the request targets
 * this worker and enqueues it as unique one-time or periodic work. doWork reads the stored name
 * back, asks LiWorkerFactory for the delegate and runs it on the IO dispatcher. Cancelling uses
 * the same derived name, so it must name the same delegate type as scheduling.
 */
package com.linkedin.audiencenetwork.core.work

import android.annotation.SuppressLint
import android.content.Context

import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters

import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.Logger

import com.google.common.util.concurrent.ListenableFuture

import dagger.Lazy

import kotlin.reflect.KClass

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class LinkedInAudienceNetworkWorker(
  private val appContext: Context,
  private val workerParams: WorkerParameters
) : CoroutineWorker(appContext, workerParams) {
  companion object {
    private const val ARGUMENT_CLASS_NAME = "ARGUMENT_CLASS_NAME"

    /**
     * Enqueues the request as unique work named after [worker]; the request must be built for
     * [LinkedInAudienceNetworkWorker], which delegates to [worker] when it runs.
     */
    @SuppressLint("RestrictedApi")
    inline fun <reified worker : CustomizedWorker<*>> Lazy<WorkManager>.scheduleWork(
      workRequest: OneTimeWorkRequest.Builder,
      workPolicy: ExistingWorkPolicy,
      logger: Logger,
      exceptionHandler: LiUncaughtExceptionHandler,
      inputDataBuilder: Data.Builder? = null
    ): ListenableFuture<WorkInfo>? {
      // The unique work name is the delegate's fully qualified Java class name: delegate a.b.Foo
      // gives "a.b.Foo", used as work name, tag and the class name read back in doWork.
      val uniqueWorkerName = getUniqueWorkName(worker::class)
      logger.debug("LinkedIn...Worker", {
        "scheduleWork() - uniqueWorkName: $uniqueWorkerName, workRequest: $workRequest, workPolicy: $workPolicy"
      })
      get()?.let { workManager ->
        val builder = workRequest
          .setInputData(getInputDataFor(uniqueWorkerName, inputDataBuilder))
          .addTag(uniqueWorkerName)
        // setInputData replaces any input data already on the builder, so extra values must come
        // through inputDataBuilder.
        val request = builder.build()

        // A request built for another worker class would run that class directly and skip
        // delegation, so it is reported and nothing is enqueued; workSpec is a restricted API,
        // hence the lint suppression.
        if (LinkedInAudienceNetworkWorker::class.java.name != request.workSpec.workerClassName) {
          exceptionHandler.reportNonFatalAndThrowInDebug(
              "LinkedIn...Worker", {
                "Work request for $uniqueWorkerName is not built for " +
                  "${LinkedInAudienceNetworkWorker::class.java.name}: $workRequest"
              })
          return null
        }

        logger.debug("LinkedIn...Worker", { "Enqueueing unique work: $uniqueWorkerName" })
        workManager.enqueueUniqueWork(uniqueWorkerName, workPolicy, request)
        return workManager.getWorkInfoById(request.id)
      } ?: run {
        logger.warn("LinkedIn...Worker", { "WorkManager is not available, cannot schedule $uniqueWorkerName" })
      }
      return null
    }

    /**
     * Enqueues the request as unique periodic work named after [worker]; the request must be built
     * for [LinkedInAudienceNetworkWorker], which delegates to [worker] when it runs.
     */
    @SuppressLint("RestrictedApi")
    inline fun <reified worker : CustomizedWorker<*>> Lazy<WorkManager>.scheduleWork(
      workRequest: PeriodicWorkRequest.Builder,
      workPolicy: ExistingPeriodicWorkPolicy,
      logger: Logger,
      exceptionHandler: LiUncaughtExceptionHandler,
      inputDataBuilder: Data.Builder? = null
    ): ListenableFuture<WorkInfo>? {
      // Same naming and check as the one-time overload; only the request type, policy type and
      // enqueue call differ.
      val uniqueWorkerName = getUniqueWorkName(worker::class)
      logger.debug("LinkedIn...Worker", {
        "scheduleWork() - uniqueWorkName: $uniqueWorkerName, workRequest: $workRequest, workPolicy: $workPolicy"
      })
      get()?.let { workManager ->
        val builder = workRequest
          .setInputData(getInputDataFor(uniqueWorkerName, inputDataBuilder))
          .addTag(uniqueWorkerName)
        val request = builder.build()

        if (LinkedInAudienceNetworkWorker::class.java.name != request.workSpec.workerClassName) {
          exceptionHandler.reportNonFatalAndThrowInDebug(
              "LinkedIn...Worker", {
                "Work request for $uniqueWorkerName is not built for " +
                  "${LinkedInAudienceNetworkWorker::class.java.name}: $workRequest"
              })
          return null
        }

        logger.debug("LinkedIn...Worker", { "Enqueueing unique periodic work: $uniqueWorkerName" })
        workManager.enqueueUniquePeriodicWork(uniqueWorkerName, workPolicy, request)
        return workManager.getWorkInfoById(request.id)
      } ?: run {
        logger.warn("LinkedIn...Worker", { "WorkManager is not available, cannot schedule $uniqueWorkerName" })
      }
      return null
    }

    inline fun <reified worker : CustomizedWorker<*>> Lazy<WorkManager>.cancelWork(logger: Logger) {
      val uniqueWorkerName = getUniqueWorkName(worker::class)
      logger.debug("LinkedIn...Worker", { "cancelWork() - uniqueWorkName: $uniqueWorkerName" })
      get()?.let { workManager ->
        try {
          val operation = workManager.cancelUniqueWork(uniqueWorkerName)
          // A null operation throws IllegalStateException, which is caught and logged like any
          // failure from cancelUniqueWork, so it is not passed to the caller.
          checkNotNull(operation)
        } catch (e: Exception) {
          logger.error("LinkedIn...Worker", throwable = e)
        }
      } ?: run {
        logger.warn("LinkedIn...Worker", { "WorkManager is not available, cannot cancel $uniqueWorkerName" })
      }
    }

    /**
     * Public so the inline scheduling functions can call it; the class-name entry is written last,
     * so it overrides a same-keyed value in the caller's builder.
     */
    fun getInputDataFor(uniqueWorkerName: String, builder: Data.Builder?): Data {
      @Suppress("NAME_SHADOWING") val builder = builder ?: Data.Builder()
      builder.putString(ARGUMENT_CLASS_NAME, uniqueWorkerName)
      return builder.build()
    }

    fun getUniqueWorkName(worker: KClass<out CustomizedWorker<*>>): String = worker.java.name
  }

  // Class name of the CustomizedWorker this worker delegates to
  private val workerClassName = workerParams.inputData.getString(ARGUMENT_CLASS_NAME) ?: ""

  // Runs the delegate worker; fails when no delegate can be created
  override suspend fun doWork(): ListenableWorker.Result =
    withContext(Dispatchers.IO) {
      // workerParams is passed on unchanged, so the delegate sees the same input data, id and tags
      // as this worker.
      val worker = LiWorkerFactory.createWorker(appContext, workerClassName, workerParams)
      // A null delegate from the factory ends the run as failed instead of throwing.
      worker?.doWork() ?: ListenableWorker.Result.failure()
    }
}
