// Stand-in for androidx.work (not served by the registries here): only the members this SDK and its tests call; enqueued work really runs on a background thread.
package androidx.work

import android.content.Context
import androidx.work.impl.model.WorkSpec
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.SettableFuture
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.Future
import java.util.concurrent.TimeUnit
import java.util.logging.Level
import java.util.logging.Logger
import kotlinx.coroutines.Job
import kotlinx.coroutines.runBlocking

/** Immutable key/value input or output of a work. */
class Data private constructor(private val values: Map<String, Any?>) {
    val keyValueMap: Map<String, Any?> get() = values

    fun getString(key: String): String? = values[key] as? String

    override fun equals(other: Any?): Boolean = other is Data && other.values == values
    override fun hashCode(): Int = values.hashCode()
    override fun toString(): String = "Data $values"

    /** Collects values for a [Data]. */
    class Builder {
        private val values = LinkedHashMap<String, Any?>()

        fun putString(key: String, value: String?): Builder = apply { values[key] = value }
        fun putAll(data: Data): Builder = apply { values.putAll(data.values) }
        fun build(): Data = Data(LinkedHashMap(values))
    }

    companion object {
        @JvmField val EMPTY: Data = Data(emptyMap())
    }
}

/** What a worker is created with: the work id, its input data, its tags and how many runs came before. */
class WorkerParameters(val id: UUID, val inputData: Data, val tags: Set<String> = emptySet(), val runAttemptCount: Int = 0)

/** Base of all workers; WorkManager creates them through their (Context, WorkerParameters) constructor. */
abstract class ListenableWorker(appContext: Context, workerParams: WorkerParameters) {
    val applicationContext: Context = appContext
    private val params = workerParams

    val id: UUID get() = params.id
    val inputData: Data get() = params.inputData
    val tags: Set<String> get() = params.tags
    val runAttemptCount: Int get() = params.runAttemptCount

    @Volatile var isStopped: Boolean = false
        private set

    /** Called on a background thread; the future holds the outcome of the run. */
    abstract fun startWork(): ListenableFuture<Result>

    /** Called once when the work is cancelled while running. */
    open fun onStopped() {}

    internal fun stop() { isStopped = true; onStopped() }

    /** Outcome of one run of a worker. */
    sealed class Result {
        abstract val outputData: Data

        data class Success(override val outputData: Data = Data.EMPTY) : Result()
        data class Failure(override val outputData: Data = Data.EMPTY) : Result()
        data object Retry : Result() {
            override val outputData: Data get() = Data.EMPTY
        }

        companion object {
            @JvmStatic fun success(): Result = Success()
            @JvmStatic fun success(outputData: Data): Result = Success(outputData)
            @JvmStatic fun failure(): Result = Failure()
            @JvmStatic fun failure(outputData: Data): Result = Failure(outputData)
            @JvmStatic fun retry(): Result = Retry
        }
    }
}

/** Worker whose [doWork] runs with runBlocking on the work thread; cancelling the work cancels the coroutine. */
abstract class CoroutineWorker(appContext: Context, params: WorkerParameters) : ListenableWorker(appContext, params) {
    @Volatile private var job: Job? = null

    abstract suspend fun doWork(): ListenableWorker.Result

    final override fun startWork(): ListenableFuture<ListenableWorker.Result> {
        val future = SettableFuture.create<ListenableWorker.Result>()
        runCatching { runBlocking { job = coroutineContext[Job]; if (isStopped) job?.cancel(); doWork() } }
            .onSuccess { future.set(it) }.onFailure { future.setException(it) }
        return future
    }

    final override fun onStopped() = job?.cancel() ?: Unit
}

/** What to do when one-time unique work of the same name is unfinished (APPEND* simply enqueue alongside it). */
enum class ExistingWorkPolicy { REPLACE, KEEP, APPEND, APPEND_OR_REPLACE }

/** What to do when periodic unique work of the same name is unfinished (all but KEEP replace it). */
enum class ExistingPeriodicWorkPolicy { REPLACE, KEEP, UPDATE, CANCEL_AND_REENQUEUE }

/** A work to run: its id and spec; the builders add the worker class name as a tag, as WorkManager does. */
abstract class WorkRequest internal constructor(val id: UUID, val workSpec: WorkSpec, internal val workerClass: Class<out ListenableWorker>) {
    val tags: Set<String> get() = workSpec.tags
    override fun toString(): String = "${javaClass.simpleName}{$id}"

    /** Shared builder; [B] is the concrete builder type so calls chain. */
    abstract class Builder<B : Builder<B, W>, W : WorkRequest> internal constructor(internal val workerClass: Class<out ListenableWorker>) {
        internal var inputData: Data = Data.EMPTY
        internal val tags: MutableSet<String> = linkedSetOf(workerClass.name)

        fun setInputData(data: Data): B = self().also { inputData = data }
        fun addTag(tag: String): B = self().also { tags += tag }
        abstract fun build(): W

        @Suppress("UNCHECKED_CAST")
        private fun self(): B = this as B
        internal fun spec(id: UUID, interval: Long) = WorkSpec(id.toString(), workerClass.name, inputData, tags.toSet(), interval)
    }
}

/** Work that runs once. */
class OneTimeWorkRequest private constructor(id: UUID, spec: WorkSpec, workerClass: Class<out ListenableWorker>) :
    WorkRequest(id, spec, workerClass) {
    /** Builds a [OneTimeWorkRequest]; each build gets a new id. */
    class Builder(workerClass: Class<out ListenableWorker>) : WorkRequest.Builder<Builder, OneTimeWorkRequest>(workerClass) {
        override fun build(): OneTimeWorkRequest = UUID.randomUUID().let { OneTimeWorkRequest(it, spec(it, 0L), workerClass) }
    }
}

/** Work that runs at once and then every repeat interval (no minimum interval is enforced) until cancelled. */
class PeriodicWorkRequest private constructor(id: UUID, spec: WorkSpec, workerClass: Class<out ListenableWorker>) :
    WorkRequest(id, spec, workerClass) {
    /** Builds a [PeriodicWorkRequest]; each build gets a new id. */
    class Builder(workerClass: Class<out ListenableWorker>, repeatInterval: Long, repeatIntervalTimeUnit: TimeUnit) :
        WorkRequest.Builder<Builder, PeriodicWorkRequest>(workerClass) {
        private val intervalMillis = repeatIntervalTimeUnit.toMillis(repeatInterval).coerceAtLeast(1L)
        override fun build(): PeriodicWorkRequest = UUID.randomUUID().let { PeriodicWorkRequest(it, spec(it, intervalMillis), workerClass) }
    }
}

/** Snapshot of a work's state. */
data class WorkInfo(
    val id: UUID, val state: State, val tags: Set<String>, val outputData: Data = Data.EMPTY, val runAttemptCount: Int = 0
) {
    /** Lifecycle of a work. */
    enum class State {
        ENQUEUED, RUNNING, SUCCEEDED, FAILED, BLOCKED, CANCELLED;
        val isFinished: Boolean get() = this == SUCCEEDED || this == FAILED || this == CANCELLED
    }
}

/** Result of a WorkManager call; the stand-in applies every call before returning. */
interface Operation

/** Runs unique work; [getInstance] returns the one process-wide instance. */
abstract class WorkManager internal constructor() {
    abstract fun enqueueUniqueWork(uniqueWorkName: String, existingWorkPolicy: ExistingWorkPolicy, work: OneTimeWorkRequest): Operation
    abstract fun enqueueUniquePeriodicWork(
        uniqueWorkName: String, existingPeriodicWorkPolicy: ExistingPeriodicWorkPolicy, periodicWork: PeriodicWorkRequest
    ): Operation
    abstract fun getWorkInfoById(id: UUID): ListenableFuture<WorkInfo>
    abstract fun cancelUniqueWork(uniqueWorkName: String): Operation

    companion object {
        private var instance: WorkManagerImpl? = null

        /** Workers get the application context of the latest call (a new Robolectric application per test). */
        @JvmStatic
        fun getInstance(context: Context): WorkManager = synchronized(this) {
            val app = runCatching { context.applicationContext }.getOrNull() ?: context
            instance?.also { it.context = app } ?: WorkManagerImpl(app).also { instance = it }
        }
    }
}

internal class WorkManagerImpl(@Volatile var context: Context) : WorkManager() {
    private class Entry(val request: WorkRequest) {
        @Volatile var state = WorkInfo.State.ENQUEUED
        var output = Data.EMPTY
        var attempts = 0
        var future: Future<*>? = null
        var worker: ListenableWorker? = null
    }
    private object Done : Operation
    private val lock = Any()
    private val entries = HashMap<UUID, Entry>()
    private val unique = HashMap<String, MutableList<Entry>>()
    private val executor = Executors.newScheduledThreadPool(4) { Thread(it, "androidx-work-stand-in").apply { isDaemon = true } }
    private val log = Logger.getLogger("androidx.work")

    override fun enqueueUniqueWork(uniqueWorkName: String, existingWorkPolicy: ExistingWorkPolicy, work: OneTimeWorkRequest) =
        enqueue(uniqueWorkName, work, keep = existingWorkPolicy == ExistingWorkPolicy.KEEP,
            replace = existingWorkPolicy == ExistingWorkPolicy.REPLACE)

    override fun enqueueUniquePeriodicWork(
        uniqueWorkName: String, existingPeriodicWorkPolicy: ExistingPeriodicWorkPolicy, periodicWork: PeriodicWorkRequest
    ) = enqueue(uniqueWorkName, periodicWork, keep = existingPeriodicWorkPolicy == ExistingPeriodicWorkPolicy.KEEP, replace = true)

    override fun getWorkInfoById(id: UUID): ListenableFuture<WorkInfo> = synchronized(lock) {
        val info = entries[id]?.let { WorkInfo(id, it.state, it.request.tags, it.output, it.attempts) }
        @Suppress("UNCHECKED_CAST")
        Futures.immediateFuture(info) as ListenableFuture<WorkInfo>
    }

    override fun cancelUniqueWork(uniqueWorkName: String): Operation = synchronized(lock) {
        unique[uniqueWorkName]?.forEach(::cancel)
        Done
    }

    private fun enqueue(name: String, request: WorkRequest, keep: Boolean, replace: Boolean): Operation = synchronized(lock) {
        val list = unique.getOrPut(name) { mutableListOf() }
        if (list.any { !it.state.isFinished }) {
            if (keep) return Done
            if (replace) list.forEach(::cancel)
        }
        list.removeAll { it.state.isFinished }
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
        entry.worker?.let { runCatching { it.stop() } }
    }

    private fun run(entry: Entry) {
        val params = synchronized(lock) {
            if (entry.state != WorkInfo.State.ENQUEUED) return
            entry.state = WorkInfo.State.RUNNING
            WorkerParameters(entry.request.id, entry.request.workSpec.input, entry.request.tags, entry.attempts++)
        }
        val result = try {
            val constructor = entry.request.workerClass.getDeclaredConstructor(Context::class.java, WorkerParameters::class.java)
            constructor.isAccessible = true
            val worker = constructor.newInstance(context, params)
            synchronized(lock) {
                entry.worker = worker
                if (entry.state != WorkInfo.State.RUNNING) worker.stop()
            }
            worker.startWork().get()
        } catch (t: Throwable) {
            if (entry.state == WorkInfo.State.RUNNING) log.log(Level.WARNING, "Work ${entry.request.id} threw", t)
            ListenableWorker.Result.failure()
        }
        synchronized(lock) {
            entry.worker = null
            if (entry.state != WorkInfo.State.RUNNING) return // cancelled meanwhile
            entry.output = result.outputData
            entry.state = when {
                entry.request.workSpec.isPeriodic || result is ListenableWorker.Result.Retry -> WorkInfo.State.ENQUEUED
                result is ListenableWorker.Result.Success -> WorkInfo.State.SUCCEEDED
                else -> WorkInfo.State.FAILED
            }
            if (result is ListenableWorker.Result.Retry && !entry.request.workSpec.isPeriodic) {
                // Exponential backoff from 30 s, as WorkManager's default; capped at 5 hours.
                val delay = minOf(30_000L shl minOf(entry.attempts - 1, 10), 18_000_000L)
                entry.future = executor.schedule({ run(entry) }, delay, TimeUnit.MILLISECONDS)
            }
        }
    }
}
