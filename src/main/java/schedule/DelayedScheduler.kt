/*
 * TAG names the log lines written when work is passed to the delegate.
 */
package schedule

import workmodel.WorkEntry

/** Hands delayed work to [delegate] once its delay is over. */
class DelayedScheduler(val delegate: WorkScheduler) {
    companion object {
        const val TAG = "DelayedScheduler"
    }
}

fun interface WorkScheduler {
    fun schedule(entry: WorkEntry)
}
