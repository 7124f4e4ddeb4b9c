/*
 * State of a serial drain: a worker polls tasks, moves state through its four values, logs task
 * failures to log, and bumps runCount once per drain.
 */
package sequence

import java.util.ArrayDeque
import java.util.logging.Logger

/** Runs the submitted tasks one at a time; state 1 idle, 2 queuing, 3 queued, 4 running. */
class SerialRunQueue {
    /** The pending tasks; also the lock of [state] and [runCount]. */
    val tasks = ArrayDeque<Runnable>()
    var state = 1
    var runCount = 0L

    companion object {
        @JvmField
        val log: Logger = Logger.getLogger(SerialRunQueue::class.java.name)
    }
}
