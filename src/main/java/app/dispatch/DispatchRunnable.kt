/*
 * Bundles many small deferred actions into one Runnable type, so a single object can be posted to
 * handlers, executors or task listeners. The integer kind picks which private action run performs,
 * and target and argument carry the objects that action casts and uses. Each constructor fixes
 * kind and fills the two slots in its own order, so the casts in each action must match how its
 * creator filled them. Some kinds reuse the instance. Kind 5 reposts itself. Kind 14 and the
 * default kind keep rewriting argument with the task now running, and the default kind can hand
 * itself back to a dispatcher.
 */
package app.dispatch

import amplitude.AmplitudeSink

import android.graphics.Typeface
import android.os.Looper
import android.os.SystemClock

import async.FailureReporter
import async.PendingValue
import async.ResumeTarget
import async.TaskDispatcher

import asynccontext.EmptyContext

import asyncevents.QueuedEvent

import authevents.AuthChangeHandler
import authevents.AuthEventHandler

import authmodel.VerificationCallbacks

import callback.ValueConsumer

import com.google.android.gms.common.internal.E_2
import com.google.firebase.auth.FirebaseAuth
import com.google.firebase.storage.G_2

import constraints.ConstraintWatch

import fonts.FontCallbackHolder

import foreground.ForegroundDispatcher

import limited.LimitedTaskDispatcher

import loading.LoadTask

import platform.AppHandle
import platform.PlatformException

import recorder.RecorderSession

import schedule.DelayedScheduler

import sequence.SerialRunQueue

import serial.SerialTaskQueue
import serial.StateTracker

import storagenet.StorageOperation

import storagetokens.TokenSource

import tokenrefresh.RefreshFailureListener
import tokenrefresh.TokenRefresher

import widget.OverflowPresenter
import widget.PopupHelper
import widget.TypefaceReceiver

import workbase.WorkConstraints
import workbase.WorkLog

import workkeys.WorkKeys

import workmodel.WorkEntry

import java.util.logging.Level

import kotlin.math.absoluteValue

/**
 * A [Runnable] whose [run] performs one of several small tasks, chosen by [kind];
 * [target] and [argument] hold the objects that task works on.
 */
class DispatchRunnable : Runnable {
    /**
     * Immutable selector for run. Values 0 to 18 map to named actions, and any other value falls
     * through to runLimitedTasks.
     */
    @JvmField
    val kind: Int
    /**
     * Public and mutable so callers may assign it after construction; its expected type depends on
     * kind.
     */
    @JvmField
    var target: Any? = null
    /**
     * For kind 14 and the default kind this slot is overwritten during run to hold the task being
     * executed, which toString reports for kind 14.
     */
    @JvmField
    var argument: Any? = null

    /**
     * Stores the values as given: first becomes target and second becomes argument.
     */
    constructor(kindValue: Int, first: Any?, second: Any?) {
        kind = kindValue
        target = first
        argument = second
    }

    /**
     * Kind 9 with both slots null; both must be assigned before run, because the non-null casts in
     * reportVerificationFailed reject null.
     */
    constructor() : this(9, null, null)

    /**
     * Unlike the primary constructor, owner is stored as target and payload as argument, with the
     * kind chosen by the caller.
     */
    @Suppress("UNUSED_PARAMETER")
    constructor(payload: Any?, owner: Any?, kindValue: Int, enabled: Boolean) : this(
        kindValue = kindValue,
        first = owner,
        second = payload
    )

    /**
     * Kind 12 with the refresher as target and the app name as argument; appName is also passed to
     * E_2.d during construction.
     */
    constructor(refresher: TokenRefresher, appName: String) : this(12, refresher, appName) {
        E_2.d(appName)
    }

    /**
     * Kind 14 for draining a SerialRunQueue; argument starts null and later holds each running
     * task.
     */
    constructor(connection: SerialRunQueue) : this(14, connection, null)

    /**
     * Dispatches on kind only. Each action does its own casts, so a slot holding the wrong type
     * fails inside that action with a ClassCastException.
     */
    override fun run() {
        when (kind) {
            0 -> unregisterNetworkCallback()
            1 -> unregisterReceiver()
            2 -> deliverTypeface()
            3 -> acceptValue()
            4 -> scheduleWork()
            5 -> reportAmplitude()
            6 -> trackConstraints()
            7 -> refreshState()
            8 -> runThenScheduleNext()
            9 -> reportVerificationFailed()
            10 -> notifyAuthChange()
            11 -> notifyAuthEvent()
            12 -> refreshToken()
            13 -> performStorageOperation()
            14 -> runSerialQueue()
            15 -> finishLoad()
            16 -> deliverValue()
            17 -> deliverEvent()
            18 -> showOverflowPopup()
            else -> runLimitedTasks()
        }
    }

    /**
     * Only kind 14 gets a custom text. It shows the task drainQueue is running when argument is
     * set, otherwise the state name; for example, state 1 prints IDLE.
     */
    override fun toString(): String = when (kind) {
        14 -> {
            val running = argument as Runnable?
            val state = (target as SerialRunQueue).state
            if (running != null) {
                "SequentialExecutorWorker{running=$running}"
            } else {
                "SequentialExecutorWorker{state=${state.toStateName()}}"
            }
        }
        else -> super.toString()
    }

    private fun unregisterNetworkCallback() {
        val registry = target as ConnectivityWatcher
        registry.connectivityManager.unregisterNetworkCallback(argument as ConnectivityCallback)
    }

    private fun unregisterReceiver() {
        val registry = target as ConnectivityWatcher
        registry.context.unregisterReceiver(argument as ConnectivityReceiver)
    }

    /**
     * Here the typeface sits in target and the holder in argument; nothing is delivered when the
     * holder's receiver is null.
     */
    private fun deliverTypeface() {
        val holder = argument as FontCallbackHolder
        val typeface = target as Typeface
        (holder.receiver as TypefaceReceiver?)?.onTypeface(typeface)
    }

    /**
     * Kind 3 hands target to the consumer in argument, and target may be null.
     */
    private fun acceptValue() {
        val consumer = argument as ValueConsumer
        consumer.accept(target)
    }

    /**
     * Kind 4 logs the entry id, then passes that same WorkEntry to the scheduler's delegate.
     */
    private fun scheduleWork() {
        WorkLog.get().debug(DelayedScheduler.TAG, "Scheduling work " + (argument as WorkEntry).id)
        val scheduler = target as DelayedScheduler
        scheduler.delegate.schedule(argument as WorkEntry)
    }

    /**
     * Kind 5 reads the recorder's current byte buffer and reports its peak level in the range 0.0
     * to 1.0. It then reposts this same instance on the recorder's handler with a delay of 50, so
     * it runs repeatedly until the guard below stops it.
     */
    private fun reportAmplitude() {
        val monitor = target as AmplitudeSink
        val recorder = argument as RecorderSession
        // Polling continues only while recording and no stop is requested; returning without
        // reposting stops it.
        if (recorder.stopRequested || !recorder.recording) return

        val payload = recorder.buffer
        // A buffer shorter than one sample reports silence but keeps polling.
        if (payload.size < 2) {
            monitor.onAmplitude(0.0)
            recorder.handler?.postDelayed(this, 50L)
            return
        }

        // Worked example: bytes 0x00, 0x80 form 0x8000, which as a Short is -32768, so normalized
        // is 1.0; bytes 0xFF, 0x7F give 32767/32768, about 0.99997.
        var maxAmplitude = 0.0
        for (index in 0..(payload.size - 1) step 2) {
            // With an odd-length buffer the last lone byte is skipped.
            if (index + 1 >= payload.size) break
            // Masking with 0xff undoes the sign extension of Byte, so each half is 0 to 255 before
            // the two are combined.
            val low = payload[index].toInt() and 0xff
            val high = payload[index + 1].toInt() and 0xff
            val sample = low or (high shl 8)
            // Samples are signed 16-bit little-endian PCM.
            val normalized = (sample.toShort().toDouble() / 32768.0).absoluteValue
            maxAmplitude = maxOf(maxAmplitude, normalized)
        }

        monitor.onAmplitude(maxAmplitude)
        recorder.handler?.postDelayed(this, 50L)
    }

    /**
     * Kind 6 finds the running spec for the id in argument, then, if it has constraints, stores
     * the spec and a constraint listener in the dispatcher, both under the key from
     * WorkKeys.keyOf. It returns with no change if no runner exists or the constraints equal
     * WorkConstraints.EMPTY.
     */
    private fun trackConstraints() {
        val dispatcher = target as ForegroundDispatcher
        val processor = dispatcher.workManager.processor
        val workSpecId = argument as String
        var workSpec: WorkEntry? = null
        synchronized(processor.lock) {
            // Only the lookup runs under processor.lock. The spec is copied to a local, so the two
            // locks are taken one after the other and never nested.
            workSpec = processor.findRunner(workSpecId)?.spec
        }
        val resolved = workSpec ?: return
        if (WorkConstraints.EMPTY == resolved.constraints) return

        synchronized(dispatcher.lock) {
            val key = WorkKeys.keyOf(resolved)
            dispatcher.trackedSpecs[key] = resolved
            val constraintTrackerController = ConstraintWatch.listen(
                dispatcher.constraintsTracker,
                resolved,
                dispatcher.taskExecutor.dispatcher as TaskDispatcher,
                dispatcher,
            )
            dispatcher.trackedJobs[key] = constraintTrackerController
        }
    }

    /**
     * Kind 7 reads a fresh value for argument under source.lock and notifies the observer only on
     * a change. From a null current, a null read is ignored; once current is set, any unequal
     * value, null included, is stored and published.
     */
    private fun refreshState() {
        val source = target as StateTracker
        synchronized(source.lock) {
            val next = source.provider.read(argument)
            if (source.current == null && next != null) {
                source.current = next
                source.observer.onChanged(next)
            } else if (source.current != null && source.current != next) {
                source.current = next
                source.observer.onChanged(next)
            }
        }
    }

    /**
     * Kind 8 runs the task in target and, in finally, has the queue schedule the next task even
     * when the task throws. The queue therefore keeps moving, and the exception still propagates.
     */
    private fun runThenScheduleNext() {
        try {
            (target as Runnable).run()
        } finally {
            val queue = argument as SerialTaskQueue
            synchronized(queue.lock) {
                queue.scheduleNext()
            }
        }
    }

    /**
     * Kind 9 passes the exception in target to the callbacks in argument.
     */
    private fun reportVerificationFailed() {
        val listener = argument as VerificationCallbacks
        listener.onVerificationFailed(target as PlatformException)
    }

    private fun notifyAuthChange() {
        val listener = argument as AuthChangeHandler
        listener.handle(target as FirebaseAuth)
    }

    /**
     * Same shape as kind 10, differing only in the handler type.
     */
    private fun notifyAuthEvent() {
        val listener = argument as AuthEventHandler
        listener.handle(target as FirebaseAuth)
    }

    /**
     * Kind 12 returns quietly when auth.f is null. Otherwise it logs the start and attaches a
     * RefreshFailureListener, given this runnable, to the task returned by auth.i.
     */
    private fun refreshToken() {
        val auth = FirebaseAuth.getInstance(AppHandle.named(argument as String?))
        val user = auth.f ?: return
        val task = auth.i(user, true)
        TokenRefresher.logger.log("Token refreshing started")
        task.addOnFailureListener(RefreshFailureListener(this, 0))
    }

    /**
     * Kind 13 derives two tokens from the storage task in target and calls checkAlive on its app.
     * It then runs the operation in argument with the app's context and both tokens.
     */
    private fun performStorageOperation() {
        val task = argument as StorageOperation
        val storageTask = target as G_2
        val authToken = TokenSource.primaryToken(storageTask.q)
        val checkToken = TokenSource.secondaryToken(storageTask.r)
        val app = storageTask.l.b.a
        app.checkAlive()
        task.perform(app.context, authToken, checkToken)
    }

    /**
     * If drainQueue ends with an Error, state is reset to 1 (IDLE) under the tasks lock before
     * rethrowing. Without this, the queue would stay in state 4 and every later drain would return
     * at once.
     */
    private fun runSerialQueue() {
        val queue = target as SerialRunQueue
        try {
            drainQueue()
        } catch (error: Error) {
            synchronized(queue.tasks) {
                queue.state = 1
            }
            throw error
        }
    }

    /**
     * Kind 15 settles a finished LoadTask with its owner, using identity checks. A loader that is
     * the owner's cancellingTask, whether cancelled or no longer current, clears that slot and
     * starts the pending task. Only the current, uncancelled loader of an owner that is not
     * abandoned clears currentTask and delivers argument, calling j on the main thread and h
     * elsewhere.
     */
    private fun finishLoad() {
        val loader = target as LoadTask
        val loadResult = argument
        if (loader.cancelled.get()) {
            val dispatcher = loader.owner
            if (dispatcher.cancellingTask === loader) {
                SystemClock.uptimeMillis()
                dispatcher.cancellingTask = null
                dispatcher.executePendingTask()
            }
        } else {
            val dispatcher = loader.owner
            if (dispatcher.currentTask !== loader) {
                if (dispatcher.cancellingTask === loader) {
                    SystemClock.uptimeMillis()
                    dispatcher.cancellingTask = null
                    dispatcher.executePendingTask()
                }
            } else if (!dispatcher.abandoned) {
                SystemClock.uptimeMillis()
                dispatcher.currentTask = null
                val callbacks = dispatcher.listener
                if (callbacks != null) {
                    if (Looper.myLooper() == Looper.getMainLooper()) {
                        callbacks.j(loadResult)
                    } else {
                        callbacks.h(loadResult)
                    }
                }
            }
        }
        // Every path ends with status 3, including an abandoned owner, where currentTask stays set
        // and nothing is delivered.
        loader.status = 3
    }

    private fun deliverValue() {
        val messageSender = target as ResumeTarget
        messageSender.deliverValue(argument as PendingValue)
    }

    private fun deliverEvent() {
        // Unlike deliverValue, the ResumeTarget sits in argument and the payload in target.
        val listener = argument as ResumeTarget
        listener.deliverEvent(target as QueuedEvent)
    }

    /**
     * Kind 18 acts only while the menu view is attached, meaning it has a windowToken. A popup
     * already showing is just recorded; a hidden one is shown only if it has an anchor.
     * pendingOpen is cleared in every case, so the request is used up even when nothing appears.
     */
    private fun showOverflowPopup() {
        val menuHelper = target as OverflowPresenter
        val popup = argument as PopupHelper
        val anchorView = menuHelper.menuView
        if (anchorView != null && anchorView.windowToken != null) {
            if (popup.isShowing()) {
                menuHelper.overflowPopup = popup
            } else if (popup.anchor != null) {
                popup.showPopup(0, 0, false, false)
                menuHelper.overflowPopup = popup
            }
        }
        menuHelper.pendingOpen = null
    }

    /**
     * The default kind runs the task in argument, then keeps taking and running further tasks on
     * this thread until none remain, which ends the method. From the 16th task on, needsDispatch
     * is checked after each task. If it is true, this instance is dispatched again with the next
     * task already stored in argument.
     */
    private fun runLimitedTasks() {
        val limitedDispatcher = target as LimitedTaskDispatcher
        val scheduler = limitedDispatcher.dispatcher
        var slice = 0
        // After 16 tasks, hand the worker back to the dispatcher if it asks for a dispatch.
        do {
            try {
                (argument as Runnable).run()
            } catch (cause: Throwable) {
                // Any Throwable, Errors included, is reported and the loop goes on.
                FailureReporter.report(EmptyContext.instance, cause)
            }
            val next = limitedDispatcher.takeNextTask() ?: return
            argument = next
        } while (++slice < 16 || !scheduler.needsDispatch(limitedDispatcher))
        scheduler.dispatch(limitedDispatcher, this)
    }

    /**
     * Unknown codes print the text null.
     */
    private fun Int.toStateName(): String = when (this) {
        1 -> "IDLE"
        2 -> "QUEUING"
        3 -> "QUEUED"
        4 -> "RUNNING"
        else -> "null"
    }

    /** Runs queued tasks until the queue is empty, restoring the thread's interrupt status afterwards. */
    fun drainQueue() {
        // running records that this call has claimed the queue by moving it to state 4; the claim
        // happens once, on the first pass.
        var running = false
        var interrupted = false
        try {
            while (true) {
                val queue = target as SerialRunQueue
                synchronized(queue.tasks) {
                    if (!running) {
                        // Another worker already holds the queue, so this call leaves without
                        // running anything.
                        if (queue.state == 4) {
                            return
                        }
                        // runCount rises once per claimed drain, not once per task.
                        queue.runCount += 1L
                        queue.state = 4
                        running = true
                    }
                    argument = queue.tasks.poll() as Runnable?
                    if (argument == null) {
                        // Returning to state 1 while still holding the lock lets the next caller
                        // claim the queue for a new drain.
                        queue.state = 1
                        return
                    }
                }

                // Thread.interrupted reads and clears the flag, so a task does not see an
                // interrupt left over from an earlier one. The flags are OR-ed together and set
                // again on the thread in the outer finally.
                interrupted = interrupted or Thread.interrupted()
                try {
                    (argument as Runnable).run()
                } catch (t: RuntimeException) {
                    // Only RuntimeException is logged and skipped; an Error leaves this method and
                    // is handled in runSerialQueue.
                    SerialRunQueue.log.log(Level.SEVERE, "Exception while executing runnable " + argument, t)
                } finally {
                    // Clearing argument makes toString fall back to the state name between tasks.
                    argument = null
                }
            }
        } finally {
            if (interrupted) {
                Thread.currentThread().interrupt()
            }
        }
    }
}
