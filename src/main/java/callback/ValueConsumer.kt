/*
 * Single-method receiver for one value of any type, null included.
 */
package callback

fun interface ValueConsumer {
    fun accept(value: Any?)
}
