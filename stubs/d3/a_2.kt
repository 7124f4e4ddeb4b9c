// Stand-in for the engine's plug-in binding: c is the engine's messenger.
package d3

class a_2(@JvmField val c: h3.f)
