// Stand-in for the engine's event channel: a stream handler set under a name on the messenger.
package h3

class j_2(private val messenger: f, private val name: String) {
    fun a(handler: d?) = messenger.setStreamHandler(name, handler)
}
