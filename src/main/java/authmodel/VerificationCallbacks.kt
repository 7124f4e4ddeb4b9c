/*
 * Receives the PlatformException that tells why a verification failed.
 */
package authmodel

import platform.PlatformException

fun interface VerificationCallbacks {
    fun onVerificationFailed(e: PlatformException)
}
