// Stand-in for the engine's stream handler of an event channel.
package h3

interface d {
    fun onListen(arguments: Any?, events: e)

    fun onCancel(arguments: Any?)
}
