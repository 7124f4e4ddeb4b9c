/*
 * Bridges a tracker's raw callbacks to a listener: listen gives the tracker the entry's
 * constraints, and each change it reports becomes a Runnable sent to the dispatcher with
 * EmptyContext, so the listener runs wherever the dispatcher runs it.
 */
package constraints

import async.TaskDispatcher

import asynccontext.EmptyContext

import workbase.WorkConstraints
import workmodel.WorkEntry

/** Reports whether a set of constraints is met, each time that changes, until closed. */
fun interface ConstraintTracker {
    fun track(constraints: WorkConstraints, onChange: (Boolean) -> Unit): AutoCloseable
}

fun interface ConstraintListener {
    /**
     * met is the latest result the tracker reported for the entry's constraints.
     */
    fun onConstraintsChanged(entry: WorkEntry, met: Boolean)
}

object ConstraintWatch {
    /**
     * Watches [entry]'s constraints on [tracker] and hands each change to [listener] through
     * [dispatcher]. Closing the returned handle stops the watch.
     */
    @JvmStatic
    fun listen(
        tracker: ConstraintTracker,
        entry: WorkEntry,
        dispatcher: TaskDispatcher,
        listener: ConstraintListener,
    ): AutoCloseable = tracker.track(entry.constraints) { met ->
        dispatcher.dispatch(EmptyContext.instance, Runnable { listener.onConstraintsChanged(entry, met) })
    }
}
