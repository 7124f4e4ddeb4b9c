/*
 * An exception that carries only a message, as passed to VerificationCallbacks.
 */
package platform

class PlatformException(message: String) : Exception(message)
