/*
 * Failure hook of a token refresh; its only effect is one verbose log line with the exception's
 * message.
 */
package tokenrefresh

import com.google.android.gms.tasks.OnFailureListener

/** Logs a failed token refresh of [runnable]; [n] is the attempt. */
class RefreshFailureListener(val runnable: Runnable, val n: Int) : OnFailureListener {
    override fun onFailure(e: Exception) {
        TokenRefresher.logger.log("Failed to refresh token: " + e.message)
    }
}
