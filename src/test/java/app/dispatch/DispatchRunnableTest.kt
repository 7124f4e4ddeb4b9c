/*
 * Pins down each kind of DispatchRunnable, a Runnable whose first constructor argument picks the
 * small job that run() performs on the two objects it is given. The jobs include unregistering
 * connectivity listeners, metering amplitude, handing over typefaces, values, auth callbacks and
 * load results, scheduling and tracking work, draining serial and limited queues, refreshing
 * tokens and showing an overflow popup. Each test builds light implementations of the interfaces
 * involved and checks what run() did to them. Some kinds use other constructors that take no kind
 * number, or take it in another position.
 */
package app.dispatch

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.graphics.Typeface
import android.net.ConnectivityManager
import android.net.NetworkRequest
import android.os.Looper
import android.view.View

import amplitude.AmplitudeSink

import async.PendingValue
import async.ResumeTarget
import async.TaskDispatcher

import asyncevents.QueuedEvent

import authevents.AuthChangeHandler
import authevents.AuthEventHandler

import authmodel.VerificationCallbacks

import callback.ValueConsumer

import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.C_2
import com.google.firebase.storage.G_2
import com.google.firebase.storage.K_2

import constraints.ConstraintTracker

import fonts.FontCallbackHolder

import foreground.ForegroundDispatcher
import foreground.TaskExecutor
import foreground.WorkManagerHandle
import foreground.WorkProcessor
import foreground.WorkRunner

import limited.LimitedTaskDispatcher

import loading.LoadListener
import loading.LoadOwner
import loading.LoadTask

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

import platform.AppHandle
import platform.PlatformException

import recorder.RecorderSession

import schedule.DelayedScheduler
import schedule.WorkScheduler

import sequence.SerialRunQueue

import serial.SerialTaskQueue
import serial.StateObserver
import serial.StateProvider
import serial.StateTracker

import storagenet.StorageOperation

import tokenrefresh.TokenRefresher

import widget.OverflowPresenter
import widget.PopupHelper
import widget.TypefaceReceiver

import workbase.WorkConstraints

import workmodel.WorkEntry

import java.util.ArrayDeque
import java.time.Duration
import java.util.concurrent.Callable
import java.util.logging.Handler
import java.util.logging.LogRecord

@RunWith(RobolectricTestRunner::class)
class DispatchRunnableTest {
    /**
     * The Robolectric application, shared by the tests that register receivers or create app
     * instances.
     */
    private val context: Context = RuntimeEnvironment.getApplication()

    /**
     * CONNECTIVITY_ACTION is deprecated, and the suppression covers its use below.
     */
    @Suppress("DEPRECATION")
    @Test
    fun kinds0And1UnregisterTheNetworkCallbackAndTheReceiver() {
        val watcher = ConnectivityWatcher(context)
        val callback = ConnectivityCallback()
        // Registered first, so that its removal shows up in the shadow's list of callbacks.
        watcher.connectivityManager.registerNetworkCallback(NetworkRequest.Builder().build(), callback)
        DispatchRunnable(0, watcher, callback).run()
        assertFalse(callback in shadowOf(watcher.connectivityManager).networkCallbacks)

        val receiver = object : ConnectivityReceiver() {
            override fun onReceive(context: Context, intent: Intent) {}
        }
        // Registered on the application context, and the shadow application's receiver list is
        // where kind 1's removal is then checked.
        context.registerReceiver(receiver, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION), Context.RECEIVER_NOT_EXPORTED)
        DispatchRunnable(1, watcher, receiver).run()
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).registeredReceivers.none { it.broadcastReceiver === receiver })
    }

    @Test
    fun kind5ReportsThePeakEvery50MsUntilAStopIsRequested() {
        val levels = ArrayList<Double>()
        // A session that always records, with a fixed buffer and a main-looper handler to
        // reschedule on.
        val session = object : RecorderSession {
            override var stopRequested = false
            override val recording = true
            // Read little-endian, the pairs are 16384 and -32768; the larger magnitude gives the
            // peak 1.0.
            override val buffer = byteArrayOf(0, 64, 0, -128)
            override val handler = android.os.Handler(Looper.getMainLooper())
        }
        // run() reports once right away, then posts itself again on the session's handler.
        DispatchRunnable(5, AmplitudeSink { levels.add(it) }, session).run()
        assertEquals(listOf(1.0), levels)
        // Each 50 ms of looper time gives one more reading of the same buffer.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
        assertEquals(listOf(1.0, 1.0), levels)
        // With stopRequested set, the next tick reports nothing and does not post again, so 200 ms
        // more add no level.
        session.stopRequested = true
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(2, levels.size)
    }

    @Test
    fun kind2HandsTheTypefaceToItsReceiver() {
        val received = ArrayList<Typeface>()
        // A holder whose receiver is null drops the typeface without failing.
        DispatchRunnable(2, Typeface.MONOSPACE, FontCallbackHolder(TypefaceReceiver { received.add(it) })).run()
        DispatchRunnable(2, Typeface.SERIF, FontCallbackHolder(null)).run()
        assertEquals(listOf(Typeface.MONOSPACE), received)
    }

    @Test
    fun kind3HandsTheValueToTheConsumer() {
        val accepted = ArrayList<Any?>()
        // Kind 3 passes its target itself to the consumer.
        DispatchRunnable(3, "quote", ValueConsumer { accepted.add(it) }).run()
        assertEquals(listOf("quote"), accepted)
    }

    @Test
    fun kind4HasTheDelegateScheduleTheEntry() {
        val scheduled = ArrayList<WorkEntry>()
        val entry = WorkEntry("sync")
        // Kind 4 hands the entry to the scheduler's delegate and logs the work id under the
        // scheduler's TAG.
        DispatchRunnable(4, DelayedScheduler(WorkScheduler { scheduled.add(it) }), entry).run()
        assertEquals(listOf(entry), scheduled)
        assertEquals("Scheduling work sync", ShadowLog.getLogsForTag(DelayedScheduler.TAG).single().msg)
    }

    @Test
    fun kind6TracksASpecWithConstraintsAndWatchesThem() {
        // Only this entry has a constraint; log has none, and unknown has no runner at all.
        val needsNetwork = WorkEntry("upload", WorkConstraints(requiresNetwork = true))
        val runners = mapOf("upload" to WorkRunner(needsNetwork), "log" to WorkRunner(WorkEntry("log")))
        // Captures the callback the tracker is given, so the test can fire changes by hand;
        // closing the handle clears it.
        var onChange: ((Boolean) -> Unit)? = null
        val handle = AutoCloseable { onChange = null }
        val dispatched = ArrayList<Runnable>()
        val changes = ArrayList<Pair<String, Boolean>>()
        val dispatcher = object : ForegroundDispatcher {
            override val workManager = WorkManagerHandle(object : WorkProcessor {
                override val lock = Any()
                override fun findRunner(id: String) = runners[id]
            })
            override val lock = Any()
            override val trackedSpecs = HashMap<String, WorkEntry>()
            override val trackedJobs = HashMap<String, AutoCloseable>()
            // The tracker checks that it receives the entry's constraints, keeps the callback and
            // returns the test's handle.
            override val constraintsTracker = ConstraintTracker { constraints, callback ->
                assertEquals(needsNetwork.constraints, constraints)
                onChange = callback
                handle
            }
            // This dispatcher runs each task at once and records it, so changes arrive
            // synchronously.
            override val taskExecutor = TaskExecutor(object : TaskDispatcher {
                override fun needsDispatch(context: Any) = true
                override fun dispatch(context: Any, task: Runnable) {
                    dispatched.add(task)
                    task.run()
                }
            })

            override fun onConstraintsChanged(entry: WorkEntry, met: Boolean) {
                changes.add(entry.id to met)
            }
        }

        // An entry without constraints, and an id with no runner, are not tracked at all.
        DispatchRunnable(6, dispatcher, "log").run()
        DispatchRunnable(6, dispatcher, "unknown").run()
        assertTrue(dispatcher.trackedSpecs.isEmpty() && dispatcher.trackedJobs.isEmpty())

        // With constraints, the runner's entry and the tracker's handle are stored under the id.
        DispatchRunnable(6, dispatcher, "upload").run()
        assertSame(needsNetwork, dispatcher.trackedSpecs["upload"])
        assertSame(handle, dispatcher.trackedJobs["upload"])
        // Each change passes through the task executor's dispatcher, hence two dispatched tasks
        // for two changes, and reaches onConstraintsChanged with the entry.
        onChange!!(true)
        onChange!!(false)
        assertEquals(listOf("upload" to true, "upload" to false), changes)
        assertEquals(2, dispatched.size)
        // Closing the stored handle ends the watch; here it clears the captured callback.
        dispatcher.trackedJobs["upload"]!!.close()
        assertNull(onChange)
    }

    @Test
    fun kind7TellsTheObserverOnlyOfChanges() {
        val seen = ArrayList<Any?>()
        // The provider returns its argument, so each run's value is the one compared.
        val tracker = StateTracker(StateProvider { it }, StateObserver { seen.add(it) })
        // Worked through: current starts null, so null is silent; up reports; the repeated up is
        // silent; down reports; null reports; the repeated null is silent; up reports.
        for (value in listOf(null, "up", "up", "down", null, null, "up")) DispatchRunnable(7, tracker, value).run()
        assertEquals(listOf("up", "down", null, "up"), seen)
        assertEquals("up", tracker.current)
    }

    @Test
    fun kind8SchedulesTheNextTaskEvenWhenTheTaskThrows() {
        val order = ArrayList<String>()
        val queue = object : SerialTaskQueue {
            override val lock = Any()
            override fun scheduleNext() {
                order.add("next")
            }
        }
        // scheduleNext follows the task whether it returns or throws, and the exception still
        // reaches the caller.
        DispatchRunnable(8, Runnable { order.add("task") }, queue).run()
        assertThrows(IllegalStateException::class.java) {
            DispatchRunnable(8, Runnable { throw IllegalStateException() }, queue).run()
        }
        assertEquals(listOf("task", "next", "next"), order)
    }

    @Test
    fun kinds9To11DeliverToTheAuthCallbacks() {
        val failure = PlatformException("quota exceeded")
        val failures = ArrayList<PlatformException>()
        // The no-argument form, with target and argument set afterwards, hands the failure to
        // onVerificationFailed.
        DispatchRunnable().apply {
            target = failure
            argument = VerificationCallbacks { failures.add(it) }
        }.run()
        assertEquals(listOf(failure), failures)

        // A named app keeps this test's FirebaseAuth apart from the others, and deleting it at the
        // end frees the name for reuse.
        val app = AppHandle.initialize(context, "events")
        val auth = FirebaseAuth.getInstance(app)
        val handled = ArrayList<String>()
        // Both kinds hand their handler the very auth instance they were given.
        DispatchRunnable(10, auth, AuthChangeHandler { assertSame(auth, it); handled.add("change") }).run()
        DispatchRunnable(11, auth, AuthEventHandler { assertSame(auth, it); handled.add("event") }).run()
        assertEquals(listOf("change", "event"), handled)
        app.delete()
    }

    @Test
    fun kind12RefreshesTheSignedInUsersToken() {
        // An empty app name is rejected when the runnable is built, not when it runs.
        assertThrows(IllegalArgumentException::class.java) { DispatchRunnable(TokenRefresher(), "") }
        val app = AppHandle.initialize(context, "refresh")
        // With nothing set on the app's auth, nothing is refreshed and nothing is logged.
        DispatchRunnable(TokenRefresher(), "refresh").run()
        // Runs any posted work before the log is read.
        shadowOf(Looper.getMainLooper()).idle()
        assertTrue(ShadowLog.getLogsForTag("TokenRefresher").isEmpty())

        // With f set, exactly two lines are logged: the start, then the failure message.
        FirebaseAuth.getInstance(app).f = "user"
        DispatchRunnable(TokenRefresher(), "refresh").run()
        shadowOf(Looper.getMainLooper()).idle()
        val logged = ShadowLog.getLogsForTag("TokenRefresher").map { it.msg }
        assertEquals("Token refreshing started", logged[0])
        assertTrue(logged[1], logged[1].startsWith("Failed to refresh token"))
        assertEquals(2, logged.size)
        app.delete()
    }

    @Test
    fun kind13PerformsTheOperationWithTheAppsTokens() {
        val app = AppHandle.initialize(context, "storage")
        val calls = ArrayList<List<Any?>>()
        val operation = StorageOperation { context, authToken, appCheckToken -> calls.add(listOf(context, authToken, appCheckToken)) }
        // Built from app, so each call is expected to receive app.context.
        val reference = K_2(C_2(app))
        DispatchRunnable(13, G_2(Callable { "auth" }, null, reference), operation).run()
        // A source that throws gives a null token, while the other source still gives its own
        // token.
        DispatchRunnable(13, G_2(Callable { throw IllegalStateException() }, Callable { "check" }, reference), operation).run()
        assertEquals(listOf(listOf(app.context, "auth", null), listOf(app.context, null, "check")), calls)

        // Once the app is deleted, run() throws IllegalStateException before the operation is
        // called.
        app.delete()
        assertThrows(IllegalStateException::class.java) {
            DispatchRunnable(13, G_2(null, null, reference), operation).run()
        }
        assertEquals(2, calls.size)
    }

    @Test
    fun kind14DrainsInOrderAndLogsRuntimeExceptions() {
        val queue = SerialRunQueue()
        val ran = ArrayList<Int>()
        val logged = ArrayList<LogRecord>()
        // Collects records from the queue's java.util.logging logger; parent handlers are turned
        // off for the test and turned back on afterwards.
        val handler = object : Handler() {
            override fun publish(record: LogRecord) {
                logged.add(record)
            }
            override fun flush() {}
            override fun close() {}
        }
        SerialRunQueue.log.addHandler(handler)
        SerialRunQueue.log.useParentHandlers = false
        // The single-argument form is the kind-14 worker that drains the queue.
        val worker = DispatchRunnable(queue)
        var whileRunning = ""
        queue.tasks.add(object : Runnable {
            override fun run() {
                // Read from inside a task, toString names the task being run.
                whileRunning = worker.toString()
                ran.add(1)
            }
            override fun toString() = "first"
        })
        // A RuntimeException is logged and the drain goes on with the next task.
        queue.tasks.add(Runnable { throw IllegalArgumentException("bad quote") })
        queue.tasks.add(Runnable { ran.add(3) })
        worker.run()
        SerialRunQueue.log.removeHandler(handler)
        SerialRunQueue.log.useParentHandlers = true

        assertEquals(listOf(1, 3), ran)
        assertEquals("bad quote", logged.single().thrown.message)
        // While running, toString names the task through the task's own toString; afterwards the
        // worker reports IDLE.
        assertEquals("SequentialExecutorWorker{running=first}", whileRunning)
        assertEquals("SequentialExecutorWorker{state=IDLE}", worker.toString())
        // runCount rises by one per drain, not per task: three tasks give a count of 1.
        assertEquals(1L, queue.runCount)
    }

    @Test
    fun kind14ResetsOnAnErrorAndLeavesARunningQueue() {
        val queue = SerialRunQueue()
        // An Error, unlike a RuntimeException, escapes run(): state is set back to 1 and the task
        // not yet taken stays queued.
        queue.tasks.add(Runnable { throw AssertionError("fatal") })
        queue.tasks.add(Runnable {})
        assertThrows(AssertionError::class.java) { DispatchRunnable(queue).run() }
        assertEquals(1, queue.state)
        assertEquals(1, queue.tasks.size)

        // With state 4 another drain is under way, so this run takes nothing and toString reports
        // RUNNING.
        queue.state = 4
        DispatchRunnable(queue).run()
        assertEquals(1, queue.tasks.size)
        assertEquals("SequentialExecutorWorker{state=RUNNING}", DispatchRunnable(queue).toString())
    }

    @Test
    fun kind14RestoresTheInterruptFlagAfterDraining() {
        val queue = SerialRunQueue()
        var nextSawInterrupt: Boolean? = null
        // An interrupt set by one task is not seen by the next, yet it is set again once draining
        // ends; Thread.interrupted() both checks and clears it, so later tests start clean.
        queue.tasks.add(Runnable { Thread.currentThread().interrupt() })
        queue.tasks.add(Runnable { nextSawInterrupt = Thread.currentThread().isInterrupted })
        DispatchRunnable(queue).run()
        assertEquals(false, nextSawInterrupt)
        assertTrue(Thread.interrupted())
    }

    /**
     * Records which listener method, and whether executePendingTask, was called, in order.
     */
    private class Owner : LoadOwner {
        override var cancellingTask: LoadTask? = null
        override var currentTask: LoadTask? = null
        override var abandoned = false
        val events = ArrayList<String>()
        override val listener = object : LoadListener {
            override fun j(result: Any?) {
                events.add("j:$result")
            }
            override fun h(result: Any?) {
                events.add("h:$result")
            }
        }

        override fun executePendingTask() {
            events.add("pending")
        }
    }

    /** Runs kind 15 for a new task of a new owner that [setUp] arranges; returns the owner's events. */
    private fun load(cancelled: Boolean, offMain: Boolean = false, setUp: Owner.(LoadTask) -> Unit): List<String> {
        val owner = Owner()
        val task = LoadTask(owner)
        task.cancelled.set(cancelled)
        owner.setUp(task)
        val runnable = DispatchRunnable(15, task, "rows")
        // offMain runs the task on a fresh thread, joined before the checks, to reach the off-main
        // delivery; in every case status must end at 3, and the owner must no longer point at this
        // task as cancellingTask.
        if (offMain) Thread(runnable).apply { start() }.join() else runnable.run()
        assertEquals(3, task.status)
        assertTrue(owner.cancellingTask !== task)
        return owner.events
    }

    @Test
    fun kind15DeliversOrDropsTheLoadResult() {
        // Worked through row by row: a task the owner is cancelling ends by running the pending
        // task, cancelled or not; a cancelled current task delivers nothing; an uncancelled
        // current task delivers through j on the main thread and h off it; an abandoned owner
        // drops the result; a task that is neither current nor cancelling is ignored.
        assertEquals(listOf("pending"), load(cancelled = true) { cancellingTask = it })
        assertEquals(emptyList<String>(), load(cancelled = true) { currentTask = it })
        assertEquals(listOf("j:rows"), load(cancelled = false) { currentTask = it })
        assertEquals(listOf("h:rows"), load(cancelled = false, offMain = true) { currentTask = it })
        assertEquals(emptyList<String>(), load(cancelled = false) { currentTask = it; abandoned = true })
        assertEquals(listOf("pending"), load(cancelled = false) { cancellingTask = it })
        assertEquals(emptyList<String>(), load(cancelled = false) {})
    }

    @Test
    fun kinds16And17ResumeTheTargetWithTheValueAndTheEvent() {
        val delivered = ArrayList<Any>()
        val target = object : ResumeTarget {
            override fun deliverValue(value: PendingValue) {
                delivered.add(value)
            }
            override fun deliverEvent(event: QueuedEvent) {
                delivered.add(event)
            }
        }
        val value = PendingValue(42)
        val event = QueuedEvent("tick")
        // This form takes its kind third, after the value and the target; kind 17 takes the usual
        // order.
        DispatchRunnable(value, target, 16, true).run()
        DispatchRunnable(17, event, target).run()
        assertEquals(listOf<Any>(value, event), delivered)
    }

    /**
     * Counts showPopup calls, and reports showing once it has been shown.
     */
    private class Popup(override val anchor: View?, var showing: Boolean) : PopupHelper {
        var shown = 0
        override fun isShowing() = showing
        override fun showPopup(x: Int, y: Int, useOffsets: Boolean, showTitle: Boolean) {
            shown++
            showing = true
        }
    }

    @Test
    fun kind18ShowsTheOverflowOnlyOnAnAttachedMenu() {
        // setContentView plus idle attaches menu to a window, while a new View(activity) stays
        // detached.
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        val menu = View(activity)
        activity.setContentView(menu)
        shadowOf(Looper.getMainLooper()).idle()
        // Every open clears pendingOpen, whatever the outcome.
        fun open(menuView: View?, popup: Popup): OverflowPresenter {
            val presenter = OverflowPresenter(menuView)
            presenter.pendingOpen = Runnable {}
            DispatchRunnable(18, presenter, popup).run()
            assertNull(presenter.pendingOpen)
            return presenter
        }

        val popup = Popup(menu, showing = false)
        // The first open shows the popup once and keeps it in overflowPopup.
        assertSame(popup, open(menu, popup).overflowPopup)
        assertEquals(1, popup.shown)
        // It is already showing now, so it is kept again but not shown a second time.
        assertSame(popup, open(menu, popup).overflowPopup)
        assertEquals(1, popup.shown)

        // No overflowPopup and no show when the popup has no anchor, when the menu view is
        // detached, or when there is no menu view.
        for ((menuView, unshown) in listOf(menu to Popup(null, false), View(activity) to Popup(menu, false), null to Popup(menu, false))) {
            assertNull(open(menuView, unshown).overflowPopup)
            assertEquals(0, unshown.shown)
        }
    }

    /**
     * The queue feeds takeNextTask; its dispatcher checks that it is asked about this Limited,
     * answers dispatchNeeded and records what it is handed.
     */
    private class Limited(val queue: ArrayDeque<Runnable>, val dispatchNeeded: Boolean) : LimitedTaskDispatcher {
        val handedBack = ArrayList<Runnable>()
        override val dispatcher = object : TaskDispatcher {
            override fun needsDispatch(context: Any): Boolean {
                assertSame(this@Limited, context)
                return dispatchNeeded
            }
            override fun dispatch(context: Any, task: Runnable) {
                handedBack.add(task)
            }
        }

        override fun takeNextTask(): Runnable? = queue.poll()
    }

    @Test
    fun kind19RunsTasksUntilTheQueueIsEmptyAndReportsFailures() {
        val ran = ArrayList<Int>()
        val queue = ArrayDeque<Runnable>()
        // A failing task goes to the thread's uncaught-exception handler, and the loop goes on.
        queue.add(Runnable { throw IllegalStateException("feed down") })
        queue.add(Runnable { ran.add(3) })
        val reported = ArrayList<Throwable>()
        val thread = Thread.currentThread()
        val previous = thread.uncaughtExceptionHandler
        // Swaps in a collecting handler, and the finally block puts the old one back.
        thread.uncaughtExceptionHandler = Thread.UncaughtExceptionHandler { _, e -> reported.add(e) }
        val limited = Limited(queue, dispatchNeeded = true)
        try {
            // The given Runnable runs first, then queued tasks until takeNextTask gives null.
            DispatchRunnable(19, limited, Runnable { ran.add(1) }).run()
        } finally {
            thread.uncaughtExceptionHandler = previous
        }
        assertEquals(listOf(1, 3), ran)
        assertEquals("feed down", reported.single().message)
        // The queue emptied before the 16-task limit, so nothing was handed back.
        assertTrue(limited.handedBack.isEmpty())
    }

    @Test
    fun kind19HandsItselfBackAfter16TasksWhenTheDispatcherAsks() {
        for (dispatchNeeded in listOf(true, false)) {
            var count = 0
            val queue = ArrayDeque<Runnable>()
            // Twenty tasks in all: the initial Runnable plus 19 queued.
            repeat(19) { queue.add(Runnable { count++ }) }
            val limited = Limited(queue, dispatchNeeded)
            val worker = DispatchRunnable(19, limited, Runnable { count++ })
            worker.run()
            if (dispatchNeeded) {
                // Worked through: with dispatch needed, 16 tasks run (the first plus 15 queued),
                // then the worker hands itself to dispatch and returns, and running it again
                // finishes the last 4; without dispatch, all 20 run in one call.
                assertEquals(16, count)
                assertSame(worker, limited.handedBack.single())
                worker.run()
            }
            assertEquals(20, count)
            assertTrue(queue.isEmpty())
        }
    }
}
