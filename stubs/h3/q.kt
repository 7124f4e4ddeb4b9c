// Stand-in for the engine's reply interface of a method call.
package h3

interface q {
    /** Success with [value]. */
    fun a(value: Any?)

    /** Error with [code], [message] and [details]. */
    fun b(details: Any?, code: String, message: String?)

    /** The method is not implemented. */
    fun c()
}
