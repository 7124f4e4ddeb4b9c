// Stand-in for the engine's method channel: a handler set under a name on the messenger.
package h3

class r_2(private val messenger: f, private val name: String) {
    fun b(handler: p?) = messenger.setMethodHandler(name, handler)
}
