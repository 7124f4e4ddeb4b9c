/*
 * State shared by a load task and its owner: cancelled is atomic so any thread may set it, and the
 * owner's cancellingTask and currentTask show which role a finishing task has.
 */
package loading

import java.util.concurrent.atomic.AtomicBoolean

/** One background load of [owner]; [status] 3 means finished. */
class LoadTask(val owner: LoadOwner) {
    val cancelled = AtomicBoolean(false)
    var status = 1
}

interface LoadOwner {
    var cancellingTask: LoadTask?
    var currentTask: LoadTask?
    val abandoned: Boolean
    val listener: LoadListener?

    fun executePendingTask()
}

/** j gets a result on the main thread, h on any other. */
interface LoadListener {
    fun j(result: Any?)

    fun h(result: Any?)
}
