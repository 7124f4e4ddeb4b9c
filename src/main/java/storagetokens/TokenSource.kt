/*
 * Fetches tokens so that a missing or throwing source only costs its own token: no source, or an
 * Exception from call, gives null, and secondaryToken reads the same way.
 */
package storagetokens

import java.util.concurrent.Callable

object TokenSource {
    /** The auth token, or null when there is no source or it fails. */
    @JvmStatic
    fun primaryToken(source: Callable<String?>?): String? =
        try {
            source?.call()
        } catch (e: Exception) {
            null
        }

    /** The app-check token, or null when there is no source or it fails. */
    @JvmStatic
    fun secondaryToken(source: Callable<String?>?): String? = primaryToken(source)
}
