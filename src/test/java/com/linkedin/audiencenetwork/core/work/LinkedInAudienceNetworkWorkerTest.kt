/*
 * Tests the SDK's worker, which WorkManager runs and which in turn runs the CustomizedWorker named
 * in its input data. scheduleWork enqueues a request built for that worker under the given policy
 * and tags it with the customized worker's class name; cancelWork ends the periodic work. A
 * request for any other worker class is refused, either with null or with an exception, depending
 * on the handler. WorkManager runs workers on its own threads, so RecordingWorker writes to a
 * shared CopyOnWriteArrayList that is cleared before each test.
 */
package com.linkedin.audiencenetwork.core.work

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.Data
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.ListenableWorker.Result
import androidx.work.OneTimeWorkRequest
import androidx.work.PeriodicWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.linkedin.audiencenetwork.core.exceptionhandler.LiUncaughtExceptionHandler
import com.linkedin.audiencenetwork.core.logging.LogcatLogger
import com.linkedin.audiencenetwork.core.logging.LogcatLoggingLevel
import com.linkedin.audiencenetwork.core.work.LinkedInAudienceNetworkWorker.Companion.cancelWork
import com.linkedin.audiencenetwork.core.work.LinkedInAudienceNetworkWorker.Companion.scheduleWork
import dagger.Lazy
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LinkedInAudienceNetworkWorkerTest {
    /** Records the "value" input of each run and fails when it is "fail". */
    class RecordingWorker(context: Context, params: WorkerParameters) : CustomizedWorker<Unit>(context, params) {
        /**
         * A null value is recorded too; only "fail" yields a failure.
         */
        override suspend fun doWork(): Result =
            workerParams.inputData.getString("value").also { runs += it }.let { if (it == "fail") Result.failure() else Result.success() }
    }

    private val logger = LogcatLogger(LogcatLoggingLevel.DISABLED, "")
    /**
     * scheduleWork and cancelWork are called on a dagger.Lazy, so the instance is wrapped, and
     * get() resolves it on first use.
     */
    private val workManager = Lazy { WorkManager.getInstance(RuntimeEnvironment.getApplication()) }
    /**
     * A getter, so each schedule starts from a fresh builder for the SDK's worker.
     */
    private val oneTime get() = OneTimeWorkRequest.Builder(LinkedInAudienceNetworkWorker::class.java)

    private fun input(value: String) = Data.Builder().putString("value", value)

    /**
     * Polls every 10 ms for up to 10 s and returns the last state even if done never held, so a
     * timeout shows up as a wrong state in the assertion.
     */
    private fun awaitInfo(id: UUID, done: (WorkInfo.State) -> Boolean): WorkInfo.State {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            val state = workManager.get().getWorkInfoById(id).get().state
            if (done(state) || System.currentTimeMillis() > end) return state
            Thread.sleep(10)
        }
    }

    private fun schedule(value: String) = with(LinkedInAudienceNetworkWorker) {
        // The handler is not graceful here, so refusing the request would throw rather than return
        // null.
        workManager.scheduleWork<RecordingWorker>(oneTime, ExistingWorkPolicy.REPLACE, logger, LiUncaughtExceptionHandler(logger, false), input(value))
    }

    @Before
    fun clearRuns() = runs.clear()

    @Test
    fun oneTimeWorkRunsTheCustomizedWorkerWithTheInputData() {
        val ok = schedule("ok")!!.get()
        assertTrue(ok.tags.contains(RecordingWorker::class.java.name))
        assertEquals(WorkInfo.State.SUCCEEDED, awaitInfo(ok.id) { it.isFinished })
        assertEquals(listOf("ok"), runs)
        // A failing run leaves the work FAILED, and runs shows both executions in order.
        assertEquals(WorkInfo.State.FAILED, awaitInfo(schedule("fail")!!.get().id) { it.isFinished })
        assertEquals(listOf("ok", "fail"), runs)
    }

    @Test
    fun periodicWorkRunsUntilCancelWorkCancelsIt() = with(LinkedInAudienceNetworkWorker) {
        val request = PeriodicWorkRequest.Builder(LinkedInAudienceNetworkWorker::class.java, 15, TimeUnit.MINUTES)
        val handler = LiUncaughtExceptionHandler(logger, false)
        // UPDATE keeps periodic work that is already enqueued under the same unique name and
        // updates its spec.
        val id = workManager.scheduleWork<RecordingWorker>(request, ExistingPeriodicWorkPolicy.UPDATE, logger, handler, input("tick"))!!
            .get().id
        // The first period runs at once, so waiting for one recorded run is enough.
        awaitInfo(id) { runs.isNotEmpty() }
        assertEquals(listOf("tick"), runs)
        workManager.cancelWork<RecordingWorker>(logger)
        assertEquals(WorkInfo.State.CANCELLED, awaitInfo(id) { it.isFinished })
    }

    @Test
    fun aRequestForAnotherWorkerIsReportedAndNotEnqueued() = with(LinkedInAudienceNetworkWorker) {
        val other = OneTimeWorkRequest.Builder(CoroutineWorker::class.java)
        // With a graceful handler the wrong worker class is reported and null is returned; with a
        // non-graceful handler the same request throws IllegalStateException.
        assertNull(workManager.scheduleWork<RecordingWorker>(other, ExistingWorkPolicy.KEEP, logger, LiUncaughtExceptionHandler(logger, true)))
        val periodic = PeriodicWorkRequest.Builder(CoroutineWorker::class.java, 15, TimeUnit.MINUTES)
        assertThrows(IllegalStateException::class.java) {
            workManager.scheduleWork<RecordingWorker>(periodic, ExistingPeriodicWorkPolicy.KEEP, logger, LiUncaughtExceptionHandler(logger, false))
        }
        // with returns the value of its block, and this Unit keeps the test method's return type
        // Unit, as JUnit requires.
        Unit
    }

    @Test
    fun doWorkFailsWithoutAClassNameOrForAClassThatIsNotACustomizedWorker() = runBlocking {
        val app = RuntimeEnvironment.getApplication()
        // Names the SDK's worker itself, which is not a CustomizedWorker, as the class to run.
        val notCustomized = LinkedInAudienceNetworkWorker.getInputDataFor(LinkedInAudienceNetworkWorker::class.java.name, null)
        for (data in listOf(Data.EMPTY, notCustomized)) {
            // doWork is called directly rather than through WorkManager, and both inputs must
            // yield a failure result rather than throw.
            assertEquals(Result.failure(), LinkedInAudienceNetworkWorker(app, WorkerParameters(data)).doWork())
        }
    }

    companion object {
        /**
         * Kept in the companion so that worker instances created by WorkManager, which cannot
         * reach the test instance, record into the same list.
         */
        val runs = CopyOnWriteArrayList<String?>()
    }
}
