/*
 * A single logger behind a private constructor: get hands every caller the same instance.
 */
package workbase

import android.util.Log

/** The work logger; messages go to android.util.Log. */
class WorkLog private constructor() {
    fun debug(tag: String, message: String) {
        Log.d(tag, message)
    }

    companion object {
        private val instance = WorkLog()

        @JvmStatic
        fun get(): WorkLog = instance
    }
}
