/*
 * Logger writes verbose lines under its own tag, and the shared logger's tag is TokenRefresher.
 */
package tokenrefresh

import android.util.Log

/** Refreshes the signed-in user's token of an app. */
class TokenRefresher {
    class Logger(private val tag: String) {
        fun log(message: String) {
            Log.v(tag, message)
        }
    }

    companion object {
        @JvmField
        val logger = Logger("TokenRefresher")
    }
}
