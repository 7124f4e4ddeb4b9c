// Stand-in for the engine's method call: the method name and its named arguments.
package h3

class o_2(
    @JvmField val a: String,
    private val arguments: Map<String, Any?>? = null,
) {
    @Suppress("UNCHECKED_CAST")
    fun <T> a(key: String): T? = arguments?.get(key) as T?
}
