/*
 * Streams recording levels to one listener: onListen posts a kind-5 DispatchRunnable on a
 * main-looper handler it shares with the plugin, and that task reports back through onAmplitude;
 * onCancel stops and removes the task and drops the listener.
 */
package app.channel

import amplitude.AmplitudeSink

import android.os.Handler
import android.os.Looper

import app.dispatch.DispatchRunnable

import h3.d
import h3.e

/** Streams the recording's amplitude on "com.stocks.audio/stream" while a listener is there. */
class AudioStreamHandler(val plugin: AudioRecorderPlugin) : d, AmplitudeSink {
    private var sink: e? = null

    override fun onListen(arguments: Any?, events: e) {
        sink = events
        val handler = Handler(Looper.getMainLooper())
        plugin.handler = handler
        // Cleared first, so a stop left over from an earlier cancel cannot end the new meter at
        // once.
        plugin.stopRequested = false
        val task = DispatchRunnable(5, this, plugin)
        plugin.meterTask = task
        handler.post(task)
    }

    override fun onCancel(arguments: Any?) {
        plugin.stopRequested = true
        plugin.meterTask?.let { plugin.handler?.removeCallbacks(it) }
        sink = null
    }

    override fun onAmplitude(level: Double) {
        sink?.success(level)
    }
}
