/*
 * Turns a text command into a call on a PlayerBridge and a text reply: actions answer "OK",
 * queries answer a prefix such as "title:" followed by the value, and anything unmatched answers
 * "KO".
 */
package com.dalbefen.nxplayer.player.remote

import android.content.Context

class CommandHandler(context: Context) {

    private val player: PlayerBridge = PlayerBridge(context)

    fun handleCommand(command: String): String {
        when (command) {
            "play" -> {
                player.play()
                return "OK"
            }
            "pause" -> {
                player.pause()
                return "OK"
            }
            "stop" -> {
                player.stop()
                return "OK"
            }
            "next" -> {
                player.next()
                return "OK"
            }
            "prev" -> {
                player.previous()
                return "OK"
            }
            "getprevnext" -> {
                return "prevnext:" + player.isPrevNext()
            }
            "gettype" -> {
                return "type:" + player.getType().getName()
            }
            "isplaying" -> {
                return "isplaying:" + player.isPlaying()
            }
            "gettitle" -> {
                return "title:" + player.getTitle()
            }
            "getposition" -> {
                return "position:" + player.getPosition()
            }
            "getduration" -> {
                return "duration:" + player.getDuration()
            }
            "getstate" -> {
                return "state:" + player.getState().toXml()
            }
        }
        // Reached only when no exact command matched; drop(12) skips the eleven letters of
        // "setposition" plus one separator, so "setposition/5000" yields "5000", while a bare
        // "setposition" leaves nothing and falls through to "KO".
        if (command.startsWith("setposition")) {
            val position = command.drop(12)
            if (position.isNotEmpty()) {
                // Non-numeric text such as "12s" makes toLongOrNull return null, which answers
                // "KO" without seeking.
                val value = position.toLongOrNull() ?: return "KO"
                player.setPosition(value)
                return "OK"
            }
        }
        return "KO"
    }
}
