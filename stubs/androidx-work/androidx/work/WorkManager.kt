// Stand-in for androidx.work (not served by the registries here): only the members this SDK and its tests call; enqueued work really runs on a background thread.
package androidx.work

import android.content.Context
import androidx.work.impl.model.WorkSpec
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking

/** Immutable key/value input of a work. */
class Data private constructor(private val values: Map<String, String?>) {
    fun getString(key: String): String? = values[key]

    /** Collects values for a [Data]. */
    class Builder {
        private val values = LinkedHashMap<String, String?>()

        fun putString(key: String, value: String?): Builder = apply { values[key] = value }
        /**
         * There is no size check here, whereas WorkManager's Data.Builder.build() throws
         * IllegalStateException when the serialized data exceeds 10240 bytes.
         */
        fun build(): Data = Data(LinkedHashMap(values))
    }

    companion object {
        val EMPTY: Data = Data(emptyMap())
    }
}

/** What a worker is created with: its input data. */
class WorkerParameters(val inputData: Data)

/** Base of all workers; WorkManager creates them through their (Context, WorkerParameters) constructor. */
abstract class ListenableWorker internal constructor() {
    /** Called on a background thread; returns the outcome of the run. */
    internal abstract fun startWork(): Result

    /** Called once when the work is cancelled while running. */
    internal abstract fun stop()

    /** Outcome of one run of a worker. */
    sealed class Result {
        data object Success : Result()
        data object Failure : Result()

        companion object {
            fun success(): Result = Success
            fun failure(): Result = Failure
        }
    }
}

/** Worker whose [doWork] runs with runBlocking on the work thread; cancelling the work cancels the coroutine. */
@Suppress("UNUSED_PARAMETER")
abstract class CoroutineWorker(appContext: Context, params: WorkerParameters) : ListenableWorker() {
    @Volatile private var stopped = false
    @Volatile private var job: Job? = null

    abstract suspend fun doWork(): Result

    /**
     * Here doWork runs in runBlocking on the executor thread, whereas WorkManager's
     * CoroutineWorker runs it on Dispatchers.Default by default.
     */
    final override fun startWork(): Result = runBlocking { job = coroutineContext[Job]; if (stopped) job?.cancel(); doWork() }

    final override fun stop() { stopped = true; job?.cancel() }
}

/** What to do when one-time unique work of the same name is unfinished. */
enum class ExistingWorkPolicy { REPLACE, KEEP }

/** What to do when periodic unique work of the same name is unfinished (UPDATE replaces it). */
enum class ExistingPeriodicWorkPolicy { KEEP, UPDATE }

/** A work to run: its id and spec; the builders add the worker class name as a tag, as WorkManager does. */
abstract class WorkRequest internal constructor(val id: UUID, val workSpec: WorkSpec, internal val workerClass: Class<out ListenableWorker>) {
    /** Shared builder; [B] is the concrete builder type so calls chain. */
    abstract class Builder<B : Builder<B, W>, W : WorkRequest> internal constructor(internal val workerClass: Class<out ListenableWorker>) {
        private var inputData: Data = Data.EMPTY
        private val tags: MutableSet<String> = linkedSetOf(workerClass.name)

        fun setInputData(data: Data): B = self().also { inputData = data }
        fun addTag(tag: String): B = self().also { tags += tag }
        abstract fun build(): W

        @Suppress("UNCHECKED_CAST")
        private fun self(): B = this as B
        internal fun spec(interval: Long) = WorkSpec(workerClass.name, inputData, tags.toSet(), interval)
    }
}

/** Work that runs once. */
class OneTimeWorkRequest private constructor(id: UUID, spec: WorkSpec, workerClass: Class<out ListenableWorker>) :
    WorkRequest(id, spec, workerClass) {
    /** Builds a [OneTimeWorkRequest]; each build gets a new id. */
    class Builder(workerClass: Class<out ListenableWorker>) : WorkRequest.Builder<Builder, OneTimeWorkRequest>(workerClass) {
        override fun build(): OneTimeWorkRequest = OneTimeWorkRequest(UUID.randomUUID(), spec(0L), workerClass)
    }
}

/** Work that runs at once and then every repeat interval (no minimum interval is enforced) until cancelled. */
class PeriodicWorkRequest private constructor(id: UUID, spec: WorkSpec, workerClass: Class<out ListenableWorker>) :
    WorkRequest(id, spec, workerClass) {
    /** Builds a [PeriodicWorkRequest]; each build gets a new id. */
    class Builder(workerClass: Class<out ListenableWorker>, repeatInterval: Long, repeatIntervalTimeUnit: TimeUnit) :
        WorkRequest.Builder<Builder, PeriodicWorkRequest>(workerClass) {
        /**
         * WorkManager raises repeat intervals below 15 minutes to 15 minutes; this stub raises
         * them only to 1 ms.
         */
        private val intervalMillis = repeatIntervalTimeUnit.toMillis(repeatInterval).coerceAtLeast(1L)
        override fun build(): PeriodicWorkRequest = PeriodicWorkRequest(UUID.randomUUID(), spec(intervalMillis), workerClass)
    }
}

/** Snapshot of a work's state. */
class WorkInfo(val id: UUID, val state: State, val tags: Set<String>) {
    /** Lifecycle of a work. */
    enum class State {
        ENQUEUED, RUNNING, SUCCEEDED, FAILED, CANCELLED;
        val isFinished: Boolean get() = this == SUCCEEDED || this == FAILED || this == CANCELLED
    }
}

/** Result of a WorkManager call; the stand-in applies every call before returning. */
interface Operation

/** Runs unique work; [getInstance] returns the one process-wide instance. */
class WorkManager private constructor(@Volatile private var context: Context) {
    private class Entry(val request: WorkRequest) {
        @Volatile var state = WorkInfo.State.ENQUEUED
        var future: Future<*>? = null
        var worker: ListenableWorker? = null
    }
    private object Done : Operation
    private val lock = Any()
    /**
     * Work lives only in these maps and is lost with the process, unlike WorkManager, which stores
     * work in a database.
     */
    private val entries = HashMap<UUID, Entry>()
    private val unique = HashMap<String, MutableList<Entry>>()
    private val executor = Executors.newScheduledThreadPool(4) { Thread(it, "androidx-work-stand-in").apply { isDaemon = true } }

    fun enqueueUniqueWork(uniqueWorkName: String, existingWorkPolicy: ExistingWorkPolicy, work: OneTimeWorkRequest): Operation =
        enqueue(uniqueWorkName, work, keep = existingWorkPolicy == ExistingWorkPolicy.KEEP)

    fun enqueueUniquePeriodicWork(
        uniqueWorkName: String, existingPeriodicWorkPolicy: ExistingPeriodicWorkPolicy, periodicWork: PeriodicWorkRequest
    ): Operation = enqueue(uniqueWorkName, periodicWork, keep = existingPeriodicWorkPolicy == ExistingPeriodicWorkPolicy.KEEP)

    fun getWorkInfoById(id: UUID): ListenableFuture<WorkInfo> = synchronized(lock) {
        val info = entries[id]?.let { WorkInfo(id, it.state, it.request.workSpec.tags) }
        @Suppress("UNCHECKED_CAST")
        Futures.immediateFuture(info) as ListenableFuture<WorkInfo>
    }

    fun cancelUniqueWork(uniqueWorkName: String): Operation = synchronized(lock) {
        unique[uniqueWorkName]?.forEach(::cancel)
        Done
    }

    private fun enqueue(name: String, request: WorkRequest, keep: Boolean): Operation = synchronized(lock) {
        val list = unique.getOrPut(name) { mutableListOf() }
        if (list.any { !it.state.isFinished }) {
            if (keep) return Done
            // UPDATE also lands here, cancelling unfinished work and stopping a running worker.
            // WorkManager's UPDATE instead updates the pending work's spec in place and lets a
            // running worker finish.
            list.forEach(::cancel)
        }
        list.clear()
        val entry = Entry(request)
        list += entry
        entries[request.id] = entry
        val interval = request.workSpec.intervalDuration
        entry.future = if (interval <= 0L) executor.submit { run(entry) }
        else executor.scheduleWithFixedDelay({ run(entry) }, 0L, interval, TimeUnit.MILLISECONDS)
        Done
    }

    private fun cancel(entry: Entry) {
        if (entry.state.isFinished) return
        entry.state = WorkInfo.State.CANCELLED
        entry.future?.cancel(false)
        entry.worker?.stop()
    }

    private fun run(entry: Entry) {
        val params = synchronized(lock) {
            if (entry.state != WorkInfo.State.ENQUEUED) return
            entry.state = WorkInfo.State.RUNNING
            WorkerParameters(entry.request.workSpec.input)
        }
        val result = runCatching {
            val constructor = entry.request.workerClass.getDeclaredConstructor(Context::class.java, WorkerParameters::class.java)
            constructor.isAccessible = true
            val worker = constructor.newInstance(context, params)
            synchronized(lock) {
                entry.worker = worker
                if (entry.state != WorkInfo.State.RUNNING) worker.stop()
            }
            // No time limit applies here, while WorkManager stops a worker that runs longer than
            // 10 minutes.
            worker.startWork()
        }.getOrDefault(ListenableWorker.Result.failure())
        synchronized(lock) {
            entry.worker = null
            if (entry.state != WorkInfo.State.RUNNING) return // cancelled meanwhile
            entry.state = when {
                entry.request.workSpec.intervalDuration > 0L -> WorkInfo.State.ENQUEUED
                result is ListenableWorker.Result.Success -> WorkInfo.State.SUCCEEDED
                else -> WorkInfo.State.FAILED
            }
        }
    }

    companion object {
        private var instance: WorkManager? = null

        /** Workers get the application context of the latest call (a new Robolectric application per test). */
        fun getInstance(context: Context): WorkManager = synchronized(this) {
            val app = runCatching { context.applicationContext }.getOrNull() ?: context
            instance?.also { it.context = app } ?: WorkManager(app).also { instance = it }
        }
    }
}
