/*
 * A change detector: each value read is compared with current, starting from null, and the
 * observer hears only values that differ, null included.
 */
package serial

/** Keeps the last value that [provider] read and tells [observer] when it changes. */
class StateTracker(val provider: StateProvider, val observer: StateObserver) {
    val lock = Any()
    var current: Any? = null
}

fun interface StateProvider {
    fun read(argument: Any?): Any?
}

fun interface StateObserver {
    fun onChanged(value: Any?)
}
