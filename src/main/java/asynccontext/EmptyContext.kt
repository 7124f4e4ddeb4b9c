/*
 * The one shared instance is the dispatch context that ConstraintWatch passes along.
 */
package asynccontext

/** The context that holds nothing. */
class EmptyContext private constructor() {
    companion object {
        @JvmField
        val instance = EmptyContext()
    }
}
