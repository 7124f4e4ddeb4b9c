/*
 * scheduleNext is called after each task, whether the task returned or threw.
 */
package serial

/** Runs its tasks one after another. */
interface SerialTaskQueue {
    val lock: Any

    fun scheduleNext()
}
