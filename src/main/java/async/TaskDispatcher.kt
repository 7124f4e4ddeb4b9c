/*
 * Callers may ask needsDispatch for a context before handing a Runnable to dispatch.
 */
package async

/** Runs tasks for a context, such as a worker of its own. */
interface TaskDispatcher {
    fun needsDispatch(context: Any): Boolean

    fun dispatch(context: Any, task: Runnable)
}
