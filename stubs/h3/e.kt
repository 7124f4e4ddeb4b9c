// Stand-in for the engine's event sink: where a stream handler sends its events.
package h3

fun interface e {
    fun success(event: Any?)
}
