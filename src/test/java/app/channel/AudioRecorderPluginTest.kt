/*
 * Exercises the audio plug-in through the recorder, playback and stream channels of a live
 * MainActivity. Robolectric's shadow microphone is fed a fixed 16-bit sample, and shadow media
 * info stands behind a short WAV. Recording writes PCM files into a takes folder while other work
 * goes on, so tests poll the file size before reading. Amplitude is checked by moving the main
 * looper on in 50 ms steps.
 */
package app.channel

import android.os.Looper

import com.you.stocks.stock_s.MainActivity

import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource

import java.io.File
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class AudioRecorderPluginTest {
    /**
     * One activity per test instance, so each test gets a fresh plug-in and messenger; setup()
     * runs onCreate, which attaches the plug-in.
     */
    private val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
    private val activity = controller.get()
    /**
     * The test never creates this folder; it exists once startRecording has written into it.
     */
    private val directory = File(activity.filesDir, "takes")

    /** The microphone gives this 16-bit sample, little-endian, over and over. */
    @Volatile
    private var sample: Short = 16384

    /**
     * Installed before any test runs, so every recorder the plug-in opens reads this sample.
     */
    init {
        val microphone = object : ShadowAudioRecord.AudioRecordSource {
            override fun readInByteArray(audioData: ByteArray, offset: Int, size: Int, isBlocking: Boolean): Int {
                // Fills the requested span two bytes at a time, low byte then high byte: 16384
                // becomes 0 then 64, which is what stopRecording's bytes are checked against.
                for (i in offset until offset + size step 2) {
                    audioData[i] = sample.toByte()
                    audioData[i + 1] = (sample.toInt() shr 8).toByte()
                }
                // Reports the whole span as read every time, so reads never come back short.
                return size
            }
        }
        // Every recorder gets the same source, so a change to sample reaches a recording already
        // under way.
        ShadowAudioRecord.setSourceProvider { microphone }
    }

    @After
    fun stopAndClearSource() {
        // Stops any recording a test left running; when nothing records, the call just answers
        // null.
        activity.audioPlugin.stopRecording(null)
        // Clearing the source keeps it from reaching other test classes.
        ShadowAudioRecord.clearSource()
    }

    private fun recorder(method: String, arguments: Map<String, Any?>? = null) =
        activity.messenger.invokeMethod("com.stocks.audio/recorder", method, arguments)

    private fun playback(method: String, arguments: Map<String, Any?>? = null) =
        activity.messenger.invokeMethod("com.stocks.audio/playback", method, arguments)

    private fun start() = recorder("startRecording", mapOf("directory" to directory.path))

    /**
     * Only files named recording_ followed by digits and .pcm count, so other files in the folder
     * are ignored.
     */
    private fun pcmFiles() = directory.listFiles()!!.filter { it.name.matches(Regex("recording_\\d+\\.pcm")) }

    /** Waits until the copy thread has written some samples. */
    private fun awaitSamples() {
        // Four bytes are two 16-bit samples; polling every 5 ms keeps the test from reading before
        // anything is written.
        while (pcmFiles().single().length() < 4) Thread.sleep(5)
    }

    private fun wav(): String {
        val file = File(activity.filesDir, "tone.wav")
        file.writeBytes("RIFF".toByteArray() + ByteArray(40) + byteArrayOf(0, 64, 0, 64))
        // Media info with a 500 ms duration and no preparation delay lets the shadow player open
        // this path, and playback completes after 500 ms of looper time.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.path), ShadowMediaPlayer.MediaInfo(500, 0))
        return file.path
    }

    @Test
    fun startRecordingOpensOnePcmFile() {
        // A second start while recording answers true without opening a second file.
        assertEquals(true, start().value)
        assertEquals(1, pcmFiles().size)
        assertEquals(true, start().value)
        assertEquals(1, directory.listFiles()!!.size)
        recorder("stopRecording")
        // Without a directory argument the call fails with MISSING_DIRECTORY.
        assertEquals("MISSING_DIRECTORY", recorder("startRecording").errorCode)
    }

    @Test
    fun stopRecordingAnswersTheFedSamplesAndDeletesTheFile() {
        start()
        awaitSamples()
        // The reply is the raw PCM bytes, and each 2-byte sample must read 0, 64, as the source
        // wrote it.
        val pcm = recorder("stopRecording").value as ByteArray
        assertTrue(pcm.size >= 4)
        for (i in pcm.indices step 2) assertArrayEquals(byteArrayOf(0, 64), pcm.copyOfRange(i, i + 2))
        // The PCM file is deleted once its bytes are returned.
        assertTrue(pcmFiles().isEmpty())
        // A second stop is still answered, with null.
        val again = recorder("stopRecording")
        assertTrue(again.answered)
        assertNull(again.value)
    }

    @Test
    fun cancelRecordingDropsTheFile() {
        start()
        assertEquals(true, recorder("cancelRecording").value)
        assertTrue(pcmFiles().isEmpty())
        // Not recording: only a leftover file goes.
        val leftover = File(directory, "recording_1.pcm").apply { writeBytes(byteArrayOf(1, 2)) }
        activity.audioPlugin.outputFile = leftover
        assertEquals(true, recorder("cancelRecording").value)
        assertFalse(leftover.exists())
        assertEquals(true, recorder("cancelRecording").value)
    }

    @Test
    fun amplitudeStreamsThePeakEvery50MsWhileRecording() {
        val levels = ArrayList<Any?>()
        val mainLooper = shadowOf(Looper.getMainLooper())
        start()
        awaitSamples()
        // The listener is added after samples exist, so the first level comes at once: idle() runs
        // the meter task once, and 16384 is half of 32768, matching 0.5.
        activity.messenger.listen("com.stocks.audio/stream", null) { levels.add(it) }
        mainLooper.idle()
        assertEquals(listOf(0.5), levels)
        // Short.MIN_VALUE has the largest magnitude, so the next reading is 1.0.
        sample = Short.MIN_VALUE
        // The real sleep lets the new sample be written before the looper's clock moves 50 ms to
        // run the next meter tick.
        Thread.sleep(50)
        mainLooper.idleFor(Duration.ofMillis(50))
        assertEquals(listOf(0.5, 1.0), levels)
        recorder("stopRecording")
        // After stop, the meter reports nothing more, even as 200 ms of ticks pass.
        mainLooper.idleFor(Duration.ofMillis(200))
        assertEquals(2, levels.size)

        // A new recording with a new listener gets one more level at once; cancelling the stream
        // then stops all further levels.
        start()
        activity.messenger.listen("com.stocks.audio/stream", null) { levels.add(it) }
        mainLooper.idle()
        assertEquals(3, levels.size)
        activity.messenger.cancel("com.stocks.audio/stream", null)
        mainLooper.idleFor(Duration.ofMillis(200))
        assertEquals(3, levels.size)
    }

    @Test
    fun playbackPlaysPausesStopsAndReleasesOnCompletion() {
        val path = wav()
        // isPlayingWav follows play and pause, and stopWav releases the player and clears
        // mediaPlayer.
        assertEquals(true, playback("playWav", mapOf("path" to path)).value)
        assertEquals(true, playback("isPlayingWav").value)
        assertEquals(true, playback("pauseWav").value)
        assertEquals(false, playback("isPlayingWav").value)
        assertEquals(true, playback("stopWav").value)
        assertNull(activity.audioPlugin.mediaPlayer)

        playback("playWav", mapOf("path" to path))
        // Kept now because mediaPlayer is cleared when playback ends.
        val player = activity.audioPlugin.mediaPlayer!!
        // 600 ms of looper time passes the 500 ms duration, so the completion listener runs and
        // the player ends released.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))
        assertNull(activity.audioPlugin.mediaPlayer)
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
    }

    @Test
    fun playbackRefusesAMissingOrUnplayablePath() {
        // No path gives MISSING_PATH; a path without media info gives PLAYBACK_ERROR, and no
        // player is kept either way.
        assertEquals("MISSING_PATH", playback("playWav").errorCode)
        assertEquals("PLAYBACK_ERROR", playback("playWav", mapOf("path" to File(activity.filesDir, "none.wav").path)).errorCode)
        assertNull(activity.audioPlugin.mediaPlayer)
    }

    @Test
    fun destroyingTheActivityTearsTheEngineDown() {
        playback("playWav", mapOf("path" to wav()))
        val player = activity.audioPlugin.mediaPlayer!!
        start()
        // Destroying runs onDestroy, which detaches the plug-in from the engine.
        controller.destroy()
        // After detach, neither channel answers and the stream refuses new listeners.
        assertFalse(recorder("isPlayingWav").answered)
        assertFalse(playback("isPlayingWav").answered)
        assertFalse(activity.messenger.listen("com.stocks.audio/stream", null) {})
        // Teardown also releases the player, stops the recording and deletes its PCM file.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).state)
        assertFalse(activity.audioPlugin.recording)
        assertTrue(pcmFiles().isEmpty())
    }
}
