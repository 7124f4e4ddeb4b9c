/*
 * A value type: equal flags mean equal constraints, and the default arguments give EMPTY.
 */
package workbase

/** What a piece of work needs before it may run. */
data class WorkConstraints(
    val requiresNetwork: Boolean = false,
    val requiresCharging: Boolean = false,
) {
    companion object {
        /** No constraint at all. */
        @JvmField
        val EMPTY = WorkConstraints()
    }
}
