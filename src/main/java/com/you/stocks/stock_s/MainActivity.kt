/*
 * Sets up the native side once the activity is created: each of the four app channels gets its own
 * AppCallHandler, indexed 0 to 3, on messenger, and the audio plug-in attaches through a binding
 * on that same messenger, then detaches on destroy.
 */
package com.you.stocks.stock_s

import android.app.Activity
import android.os.Bundle

import app.channel.AppCallHandler
import app.channel.AudioRecorderPlugin

import h3.f
import h3.r_2

/**
 * The start. It hosts the engine's side: the messenger that the engine calls through, the app's
 * four method channels and the audio plug-in.
 */
class MainActivity : Activity() {
    val messenger = f()
    /**
     * One binding serves both attach and detach, so the plug-in leaves the same binding it joined.
     */
    private val binding = d3.a_2(messenger)
    val audioPlugin = AudioRecorderPlugin()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        r_2(messenger, "com.stocks.app/version").b(AppCallHandler(this, 0))
        r_2(messenger, "com.stocks.app/updater").b(AppCallHandler(this, 1))
        r_2(messenger, "com.stocks.app/widget").b(AppCallHandler(this, 2))
        r_2(messenger, "com.stocks.app/main").b(AppCallHandler(this, 3))
        audioPlugin.onAttachedToEngine(binding)
    }

    override fun onDestroy() {
        // Engine teardown.
        audioPlugin.onDetachedFromEngine(binding)
        super.onDestroy()
    }
}
