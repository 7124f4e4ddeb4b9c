// Stand-in for the engine's plug-in interface.
package d3

interface b_2 {
    fun onAttachedToEngine(binding: a_2)

    fun onDetachedFromEngine(binding: a_2)
}
