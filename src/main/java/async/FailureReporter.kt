/*
 * Lets a worker report a task's failure and keep going, because the cause is passed on rather than
 * rethrown.
 */
package async

object FailureReporter {
    /** Hands [cause] to the current thread's uncaught-exception handler. */
    @JvmStatic
    fun report(context: Any, cause: Throwable) {
        val thread = Thread.currentThread()
        thread.uncaughtExceptionHandler?.uncaughtException(thread, cause)
    }
}
