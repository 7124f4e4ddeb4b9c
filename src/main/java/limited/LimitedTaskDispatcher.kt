/*
 * takeNextTask yields the next queued Runnable, or null when none remain.
 */
package limited

import async.TaskDispatcher

/** Runs its queued tasks on [dispatcher]'s workers, a limited number at a time. */
interface LimitedTaskDispatcher {
    val dispatcher: TaskDispatcher

    fun takeNextTask(): Runnable?
}
