/*
 * Launches the activity under Robolectric with a fake microphone, calls its channels as the engine
 * would, and prints each reply and each amplitude event. The microphone source is installed before
 * startRecording and cleared after stopRecording.
 */
package com.you.stocks.stock_s

import android.content.Intent
import android.os.Looper

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord

import java.io.File

/**
 * Starts the app as Android would and then plays the engine's part: it calls a few methods
 * through the activity's messenger and prints each reply. Run: mvn -q test -Dtest=StartExample
 */
@RunWith(RobolectricTestRunner::class)
class StartExample {
    @Test
    fun start() {
        val launch = Intent(Intent.ACTION_MAIN).putExtra("duration_ms", 3000)
        val activity = Robolectric.buildActivity(MainActivity::class.java, launch).setup().get()
        val messenger = activity.messenger
        println("getVersionCode -> " + messenger.invokeMethod("com.stocks.app/version", "getVersionCode"))
        println("getArgs -> " + messenger.invokeMethod("com.stocks.app/main", "getArgs"))

        // The microphone gives a steady tone at half of full scale, 32000 bytes a second.
        val microphone = object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                // Each sample's bytes 0 then 0x40 form 0x4000, which is 16384 in little-endian
                // order, about half of 32767.
                for (i in offset until offset + size step 2) {
                    audioData[i] = 0
                    audioData[i + 1] = 0x40
                }
                // At 32 bytes a millisecond, a 3200-byte read sleeps 100 ms, so reads keep
                // real-time pace.
                Thread.sleep(size / 32L)
                return size
            }
        }
        ShadowAudioRecord.setSourceProvider { microphone }
        val dir = File(activity.filesDir, "recordings").path
        println("startRecording -> " + messenger.invokeMethod("com.stocks.audio/recorder", "startRecording", mapOf("directory" to dir)))
        messenger.listen("com.stocks.audio/stream", null) { level -> println("amplitude -> $level") }
        Thread.sleep(700)
        // Robolectric runs main-looper work only when the looper is idled, so without this nothing
        // posted there during the wait would run before stopRecording.
        shadowOf(Looper.getMainLooper()).idle()
        println("stopRecording -> " + messenger.invokeMethod("com.stocks.audio/recorder", "stopRecording"))
        // The source provider is static, so clearing it keeps later tests from reading this tone.
        ShadowAudioRecord.clearSource()
    }
}
