// Stand-in for the engine's reply object: it keeps what the handler answered for the calling side.
package g3

import h3.q

/**
 * Keeps the handler's last answer in fields for the caller to read; toString summarizes it and
 * shows a byte array only by its size.
 */
class g_2 : q {
    var answered = false
    var value: Any? = null
    var errorCode: String? = null
    var errorMessage: String? = null
    var errorDetails: Any? = null
    var notImplemented = false

    override fun a(value: Any?) {
        answered = true
        this.value = value
    }

    override fun b(details: Any?, code: String, message: String?) {
        answered = true
        errorCode = code
        errorMessage = message
        errorDetails = details
    }

    override fun c() {
        answered = true
        notImplemented = true
    }

    override fun toString(): String = when {
        !answered -> "no answer"
        notImplemented -> "not implemented"
        errorCode != null -> "error $errorCode: $errorMessage"
        else -> "success: " + (if (value is ByteArray) "${(value as ByteArray).size} bytes" else value)
    }
}
