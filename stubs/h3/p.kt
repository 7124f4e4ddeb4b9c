// Stand-in for the engine's method-call handler interface (the engine itself is not rebuilt).
package h3

interface p {
    fun onMethodCall(call: o_2, result: q)
}
