// Stand-in for the engine's activity-aware plug-in interface.
package e3

interface a_2 {
    fun onAttachedToActivity(binding: b_2)

    fun onDetachedFromActivityForConfigChanges()

    fun onReattachedToActivityForConfigChanges(binding: b_2)

    fun onDetachedFromActivity()
}
