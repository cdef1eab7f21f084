/*
 * Rewrites a TextView from a TextProvider while started, rescheduling itself on the view's message
 * queue once per second until stopped.
 */
package com.dalbefen.nxplayer.player.tracks

import android.widget.TextView

/**
 * While started, refreshes the text view from the provider every [intervalMillis].
 */
class TextTicker(private val textView: TextView, private val provider: TextProvider) : Runnable {
    private var running: Boolean = false
    private val intervalMillis: Long = 1000

    fun start() {
        if (running) return
        running = true
        refresh()
    }

    fun stop() {
        if (!running) return
        running = false
        textView.removeCallbacks(this)
    }

    fun refresh() {
        textView.text = provider.getText()
        // Dropping any pending run before posting keeps a single chain of callbacks, even when
        // refresh is called directly while ticking.
        textView.removeCallbacks(this)
        if (running) textView.postDelayed(this, intervalMillis)
    }

    override fun run() {
        refresh()
    }

    interface TextProvider {
        fun getText(): String
    }
}
