/*
 * Launches the activity under Robolectric. It then uses the messenger to prove that a handler is
 * set on each of six method channels and on the audio stream channel.
 */
package com.you.stocks.stock_s

import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @Test
    fun launchSetsUpAllSevenChannels() {
        val messenger = Robolectric.buildActivity(MainActivity::class.java).setup().get().messenger
        for (channel in listOf(
            "com.stocks.app/version", "com.stocks.app/updater", "com.stocks.app/widget", "com.stocks.app/main",
            "com.stocks.audio/recorder", "com.stocks.audio/playback",
        )) {
            // With no handler set, the reply stays unanswered. So notImplemented is true only
            // where a handler exists and turns the unknown method away.
            assertTrue(channel, messenger.invokeMethod(channel, "noSuchMethod").notImplemented)
        }
        assertTrue(messenger.listen("com.stocks.audio/stream", null) {})
        assertTrue(messenger.cancel("com.stocks.audio/stream", null))
    }
}
