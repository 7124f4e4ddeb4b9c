// Stand-in for the engine's binary messenger: it holds the handlers set on each channel name and
// lets the engine's side call a method or listen to and cancel a stream by that name.
package h3

import g3.g_2

class f {
    private val methodHandlers = HashMap<String, p>()
    private val streamHandlers = HashMap<String, d>()

    fun setMethodHandler(channel: String, handler: p?) {
        if (handler == null) methodHandlers.remove(channel) else methodHandlers[channel] = handler
    }

    fun setStreamHandler(channel: String, handler: d?) {
        if (handler == null) streamHandlers.remove(channel) else streamHandlers[channel] = handler
    }

    /** Calls [method] on [channel]; the reply stays unanswered when no handler is set. */
    fun invokeMethod(channel: String, method: String, arguments: Map<String, Any?>? = null): g_2 {
        val reply = g_2()
        methodHandlers[channel]?.onMethodCall(o_2(method, arguments), reply)
        return reply
    }

    /** Returns false when no stream handler is set on [channel]. */
    fun listen(channel: String, arguments: Any?, sink: e): Boolean {
        val handler = streamHandlers[channel] ?: return false
        handler.onListen(arguments, sink)
        return true
    }

    fun cancel(channel: String, arguments: Any?): Boolean {
        val handler = streamHandlers[channel] ?: return false
        handler.onCancel(arguments)
        return true
    }
}
