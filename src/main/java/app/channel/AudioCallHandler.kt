/*
 * Answers recorder and playback method calls by reading and changing state kept on a shared
 * AudioRecorderPlugin, so both handler instances and the plugin's own stopRecording see the same
 * recorder, file, stream and player. In recorder mode, startRecording opens a timestamped .pcm
 * file in the given directory, starts an AudioRecord in the plugin's 16 kHz mono 16-bit format,
 * and spawns a thread that copies samples into the file while plugin.recording stays true.
 * stopRecording is handed to the plugin, and cancelRecording tears down the same objects but
 * deletes the file instead. Any other mode drives a single MediaPlayer for WAV playback.
 */
package app.channel

import android.media.AudioAttributes
import android.media.AudioRecord
import android.media.MediaPlayer
import android.media.MediaRecorder
import android.util.Log

import h3.o_2
import h3.p
import h3.q

import java.io.File
import java.io.FileOutputStream

class AudioCallHandler(
    val plugin: AudioRecorderPlugin,
    val mode: Int,
) : p {

    override fun onMethodCall(call: o_2, result: q) {
        when (mode) {
            AudioRecorderPlugin.MODE_RECORDER -> {
                when (call.a) {
                    "startRecording" -> {
                        // A second start during a recording answers true and keeps the current
                        // file and recorder instead of opening new ones.
                        if (plugin.recording) {
                            result.a(true)
                            return
                        }
                        val dir = call.a<String>("directory")
                        if (dir == null) {
                            result.b(null, "MISSING_DIRECTORY", "No directory provided")
                            return
                        }
                        // The directory is kept on the plugin because cancelRecording rebuilds the
                        // file path from it and the file name.
                        plugin.directory = dir
                        try {
                            val outputDir = File(plugin.directory)
                            if (!outputDir.exists()) outputDir.mkdirs()
                            val fileName = "recording_" + System.currentTimeMillis() + ".pcm"
                            plugin.outputFile = File(outputDir, fileName)
                            // createNewFile returns false rather than failing when the file
                            // already exists, and the FileOutputStream that follows truncates it
                            // in either case.
                            plugin.outputFile!!.createNewFile()
                            plugin.outputStream = FileOutputStream(plugin.outputFile)
                            val minBufferSize = AudioRecord.getMinBufferSize(
                                AudioRecorderPlugin.RECORDER_SAMPLE_RATE,
                                AudioRecorderPlugin.CHANNEL_CONFIG,
                                AudioRecorderPlugin.AUDIO_ENCODING
                            )
                            // getMinBufferSize reports failure with negative constants such as
                            // ERROR or ERROR_BAD_VALUE, so any value at or below zero stops the
                            // start and removes the empty file.
                            if (minBufferSize == AudioRecord.ERROR || minBufferSize <= 0) {
                                discardOutput()
                                result.b(null, "BAD_BUFFER_SIZE", "Could not determine buffer size")
                                return
                            }
                            // Doubling the minimum gives the recorder slack between reads; for
                            // example, 1280 bytes becomes 2560, which at 16000 samples per second
                            // of 2 bytes each holds 80 ms of audio.
                            val bufferSize = minBufferSize * 2
                            plugin.audioRecord = AudioRecord(
                                MediaRecorder.AudioSource.MIC,
                                AudioRecorderPlugin.RECORDER_SAMPLE_RATE,
                                AudioRecorderPlugin.CHANNEL_CONFIG,
                                AudioRecorderPlugin.AUDIO_ENCODING,
                                bufferSize
                            )
                            // The constructor can return an object left in STATE_UNINITIALIZED
                            // instead of throwing, so the state is checked before startRecording.
                            if (plugin.audioRecord!!.state == AudioRecord.STATE_INITIALIZED) {
                                plugin.audioRecord!!.startRecording()
                                // recording and buffer are set before the thread starts, so on its
                                // first pass the loop sees true and a buffer of bufferSize bytes.
                                plugin.recording = true
                                plugin.buffer = ByteArray(bufferSize)
                                Log.d("AudioRecorderPlugin", "startRecording OK: rate=" + AudioRecorderPlugin.RECORDER_SAMPLE_RATE +
                                    " mono PCM16 buffer=" + bufferSize + " minBuf=" + minBufferSize + " file=" +
                                    (if (plugin.outputFile != null) plugin.outputFile!!.absolutePath else null))
                                Thread {
                                    // Copy PCM from the recorder into the temp file while recording is active.
                                    try {
                                        while (plugin.recording) {
                                            // A recorder field set to null by stop or cancel ends
                                            // the loop through break, and negative error codes
                                            // from read are skipped by the read > 0 test.
                                            val read = plugin.audioRecord?.read(plugin.buffer, 0, plugin.buffer.size) ?: break
                                            if (read > 0) plugin.outputStream?.write(plugin.buffer, 0, read)
                                        }
                                    } catch (e: Exception) {
                                        // recorder or file was closed by stop/cancel
                                    }
                                }.start()
                                result.a(true)
                            } else {
                                result.b(null, "INITIALIZATION_FAILED", "AudioRecord could not be initialized")
                                // The uninitialized recorder is released and its field cleared, so
                                // a later stop or cancel does not touch it.
                                plugin.audioRecord!!.release()
                                plugin.audioRecord = null
                                discardOutput()
                            }
                        } catch (e: Exception) {
                            // Failures after the file exists, such as createNewFile or the
                            // FileOutputStream throwing, land here; discardOutput removes what was
                            // made.
                            Log.e("AudioRecorderPlugin", "startRecording failed: " + e.message)
                            discardOutput()
                            result.b(e.stackTraceToString(), "RECORDING_ERROR", e.message)
                        }
                    }
                    "stopRecording" -> plugin.stopRecording(result)
                    "cancelRecording" -> {
                        if (!plugin.recording) {
                            if (plugin.outputFile != null) File(plugin.directory, plugin.outputFile!!.name).delete()
                            plugin.outputFile = null
                            result.a(true)
                            return
                        }
                        // This mirrors the plugin's stopRecording up to closing the stream, but it
                        // deletes the file unread and replies true instead of the audio.
                        plugin.recording = false
                        plugin.stopRequested = false
                        // The pending meter callback is removed while handler is still set; once
                        // the reference is dropped, it could no longer be cancelled here.
                        if (plugin.meterTask != null && plugin.handler != null) plugin.handler!!.removeCallbacks(plugin.meterTask!!)
                        plugin.handler = null
                        if (plugin.audioRecord != null) {
                            plugin.audioRecord!!.stop()
                            plugin.audioRecord!!.release()
                            plugin.audioRecord = null
                        }
                        // The !! throws inside each try when no stream exists, and the empty catch
                        // absorbs it, so cancel still reaches the delete.
                        try { plugin.outputStream!!.flush() } catch (e: Exception) { /* ignore */ }
                        try { plugin.outputStream!!.close() } catch (e: Exception) { /* ignore */ }
                        if (plugin.outputFile != null) File(plugin.directory, plugin.outputFile!!.name).delete()
                        plugin.outputFile = null
                        result.a(true)
                    }
                    else -> result.c()
                }
            }
            else -> {
                when (call.a) {
                    "playWav" -> {
                        val path = call.a<String>("path")
                        if (path == null) {
                            result.b(null, "MISSING_PATH", "No audio path provided")
                            return
                        }
                        try {
                            // Any earlier player is released first, so the plugin holds at most
                            // one MediaPlayer.
                            plugin.releasePlayer()
                            val player = MediaPlayer()
                            // Stored at once, so the catch releases it when setDataSource or
                            // prepare throws.
                            plugin.mediaPlayer = player
                            player.setAudioAttributes(
                                AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_MEDIA)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                    .build()
                            )
                            player.setDataSource(path)
                            player.setOnCompletionListener(PlaybackCompletionListener(plugin))
                            // prepare is synchronous, so this call does not return until the
                            // source at path is ready to start.
                            player.prepare()
                            player.start()
                            result.a(true)
                        } catch (e: Exception) {
                            Log.e("AudioRecorderPlugin", "playWav failed: " + e.message)
                            plugin.releasePlayer()
                            result.b(null, "PLAYBACK_ERROR", e.message)
                        }
                    }
                    "pauseWav" -> {
                        val player = plugin.mediaPlayer
                        try {
                            // pause is skipped when nothing is playing, and a missing player still
                            // answers true.
                            if (player != null && player.isPlaying) player.pause()
                            result.a(true)
                        } catch (e: Exception) {
                            result.b(null, "PLAYBACK_ERROR", e.message)
                        }
                    }
                    "stopWav" -> {
                        try {
                            // Stopping releases the player rather than calling stop; playWav
                            // builds a new one each time anyway.
                            plugin.releasePlayer()
                            result.a(true)
                        } catch (e: Exception) {
                            result.b(null, "PLAYBACK_ERROR", e.message)
                        }
                    }
                    "isPlayingWav" -> {
                        val player = plugin.mediaPlayer
                        var playing = false
                        // isPlaying can throw IllegalStateException when the player is in an error
                        // state, and that case reports false, as a missing player does.
                        try { playing = player != null && player.isPlaying } catch (e: Exception) { /* ignore */ }
                        result.a(playing)
                    }
                    else -> result.c()
                }
            }
        }
    }

    /** Closes the stream and deletes the .pcm file of a start that failed. */
    private fun discardOutput() {
        // The !! throws when no stream was opened, and the catch absorbs it; delete on a file that
        // does not exist just returns false.
        try { plugin.outputStream!!.close() } catch (e: Exception) { /* ignore */ }
        plugin.outputFile?.delete()
    }
}
