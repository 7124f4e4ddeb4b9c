/*
 * Holds what foreground constraint tracking needs: runners are found by id through workManager's
 * processor, a tracked entry and its watch handle are kept under the same key, and changes come
 * back through onConstraintsChanged.
 */
package foreground

import async.TaskDispatcher

import constraints.ConstraintListener
import constraints.ConstraintTracker

import workmodel.WorkEntry

/** Runs work in the foreground and tracks the constraints of the work it holds. */
interface ForegroundDispatcher : ConstraintListener {
    val workManager: WorkManagerHandle
    val lock: Any
    val trackedSpecs: MutableMap<String, WorkEntry>
    val trackedJobs: MutableMap<String, AutoCloseable>
    val constraintsTracker: ConstraintTracker
    val taskExecutor: TaskExecutor
}

class WorkManagerHandle(val processor: WorkProcessor)

/** Knows the runner of each work id. */
interface WorkProcessor {
    val lock: Any

    fun findRunner(id: String): WorkRunner?
}

class WorkRunner(val spec: WorkEntry)

class TaskExecutor(val dispatcher: TaskDispatcher)
