/*
 * Lets the app plug its own work into the SDK's worker. LiWorkerFactory finds a subclass by class
 * name through reflection and calls its (Context, WorkerParameters) constructor.
 */
package com.linkedin.audiencenetwork.core.work

import android.content.Context
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters

/**
 * Work that [LinkedInAudienceNetworkWorker] runs for the app. Subclasses keep the
 * (Context, WorkerParameters) constructor, through which [LiWorkerFactory] creates them.
 */
abstract class CustomizedWorker<T>(val appContext: Context, val workerParams: WorkerParameters) {
    abstract suspend fun doWork(): ListenableWorker.Result
}

object LiWorkerFactory {
    /**
     * Creates the [CustomizedWorker] named [className], or null when it can't.
     */
    fun createWorker(context: Context, className: String, params: WorkerParameters): CustomizedWorker<*>? =
        try {
            // getConstructor only finds public constructors, and a class that is not a
            // CustomizedWorker gives null through as? rather than an exception.
            Class.forName(className)
                .getConstructor(Context::class.java, WorkerParameters::class.java)
                .newInstance(context, params) as? CustomizedWorker<*>
        } catch (e: Exception) {
            // A missing class, a missing constructor or a throwing constructor all end here as
            // null.
            null
        }
}
