/*
 * Holds the recorder and player state that AudioCallHandler instances read and change, and
 * connects three named channels to it when attached to an engine messenger. Two channels get an
 * AudioCallHandler, one in recorder mode and one in playback mode, while the stream channel gets
 * streamHandler. Detaching clears all three channels, then releases the player and stops any
 * recording. stopRecording tears the recorder down and replies with the whole captured PCM as one
 * byte array.
 */
package app.channel

import android.media.AudioFormat
import android.media.AudioRecord
import android.media.MediaPlayer
import android.os.Handler
import android.util.Log

import h3.j_2
import h3.q
import h3.r_2

import java.io.File
import java.io.FileOutputStream

import app.dispatch.DispatchRunnable

import recorder.RecorderSession

class AudioRecorderPlugin : d3.b_2, e3.a_2, RecorderSession {
    override var handler: Handler? = null
    var recorderChannel: r_2? = null
    var streamChannel: j_2? = null
    var directory: String? = null
    var audioRecord: AudioRecord? = null
    var outputFile: File? = null
    var outputStream: FileOutputStream? = null
    var meterTask: DispatchRunnable? = null
    var mediaPlayer: MediaPlayer? = null
    var playbackChannel: r_2? = null
    override var recording = false
    override var stopRequested = false
    /**
     * The buffer stays empty until startRecording replaces it with an array of the recorder's
     * buffer size.
     */
    override var buffer = ByteArray(0)
    val streamHandler = AudioStreamHandler(this)

    override fun onAttachedToEngine(binding: d3.a_2) {
        val messenger = binding.c
        recorderChannel = r_2(messenger, "com.stocks.audio/recorder")
        recorderChannel!!.b(AudioCallHandler(this, MODE_RECORDER))
        streamChannel = j_2(messenger, "com.stocks.audio/stream")
        streamChannel!!.a(streamHandler)
        playbackChannel = r_2(messenger, "com.stocks.audio/playback")
        playbackChannel!!.b(AudioCallHandler(this, MODE_PLAYBACK))
    }

    override fun onDetachedFromEngine(binding: d3.a_2) {
        if (streamChannel != null) streamChannel!!.a(null)
        if (recorderChannel != null) recorderChannel!!.b(null)
        if (playbackChannel != null) playbackChannel!!.b(null)
        releasePlayer()
        // A null reply lets teardown reuse stopRecording, which then only releases the recorder
        // and deletes the file.
        stopRecording(null)
    }

    override fun onAttachedToActivity(binding: e3.b_2) {}

    override fun onDetachedFromActivityForConfigChanges() {}

    override fun onReattachedToActivityForConfigChanges(binding: e3.b_2) {}

    override fun onDetachedFromActivity() {}

    fun releasePlayer() {
        try { mediaPlayer?.release() } catch (e: Exception) { /* ignore */ }
        mediaPlayer = null
    }

    /**
     * Shared by the stopRecording channel method and engine teardown (reply may be null).
     */
    fun stopRecording(result: q?) {
        if (!recording) {
            result?.a(null) // already stopped
            return
        }
        // recording is cleared first so that the copy thread leaves its loop once its current read
        // returns.
        recording = false
        stopRequested = false
        if (meterTask != null && handler != null) handler!!.removeCallbacks(meterTask!!)
        handler = null
        if (audioRecord != null) {
            audioRecord!!.stop()
            audioRecord!!.release()
            audioRecord = null
        }
        try { outputStream!!.flush() } catch (e: Exception) { /* ignore */ }
        try { outputStream!!.close() } catch (e: Exception) { /* ignore */ }

        // The whole file is read into memory: 16000 samples per second at 2 bytes each is 32000
        // bytes per second, so 10 seconds of audio makes a 320000-byte reply.
        val pcm = if (outputFile != null) outputFile!!.readBytes() else ByteArray(0)
        Log.d("AudioRecorderPlugin", "stopRecording: PCM bytes=" + pcm.size + " file=" +
            (if (outputFile != null) outputFile!!.absolutePath else null))

        // Clean up temp PCM file
        try { outputFile!!.delete() } catch (e: Exception) { /* ignore */ }
        outputFile = null

        result?.a(pcm)
    }

    companion object {
        const val MODE_RECORDER = 0
        const val MODE_PLAYBACK = 1
        /**
         * These three values fix the sample format that startRecording passes to both
         * getMinBufferSize and the AudioRecord constructor.
         */
        const val RECORDER_SAMPLE_RATE = 16000
        const val CHANNEL_CONFIG = AudioFormat.CHANNEL_IN_MONO
        val AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT
    }
}
