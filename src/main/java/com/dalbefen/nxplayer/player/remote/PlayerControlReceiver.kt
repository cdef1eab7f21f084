/*
 * Carries out player commands that arrive as broadcasts, and answers queries with reply
 * broadcasts. register subscribes this receiver to every command and query action, and onReceive
 * maps each action to a call on the wrapped Player. reply sends each answer back, confined to the
 * app's own package. register must come before any broadcast can arrive, and unregister pairs with
 * it on the same context.
 */
package com.dalbefen.nxplayer.player.remote

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import app.media.MediaType

/**
 * The players' side of PlayerBridge: runs its command broadcasts on a player and answers each
 * get* query with the reply broadcast PlayerBridge waits for.
 */
class PlayerControlReceiver(private val context: Context, private val player: Player) : BroadcastReceiver() {

    /**
     * The player being controlled. Every query answer is read from it at the moment the request
     * arrives; nothing is cached here.
     */
    interface Player {
        fun play()
        fun pause()
        fun stop()
        fun next()
        fun previous()
        fun seekTo(position: Long)
        fun getType(): MediaType
        fun getTitle(): String?
        fun getPosition(): Long
        fun getDuration(): Long
        fun isPlaying(): Boolean
        fun hasPrevNext(): Boolean
    }

    fun register() {
        val filter = IntentFilter(IntentActions.playAction)
        filter.addAction(IntentActions.pauseAction)
        filter.addAction(IntentActions.stopAction)
        filter.addAction(IntentActions.nextAction)
        filter.addAction(IntentActions.prevAction)
        filter.addAction(IntentActions.setPositionAction)
        filter.addAction(IntentActions.getTypeAction)
        filter.addAction(IntentActions.getTitleAction)
        filter.addAction(IntentActions.getPositionAction)
        filter.addAction(IntentActions.getDurationAction)
        filter.addAction(IntentActions.getPrevNextAction)
        filter.addAction(IntentActions.getIsPlayingAction)
        filter.addAction(IntentActions.getStateAction)
        // From Android 13 the receiver is registered as not exported, so broadcasts from other
        // apps are not delivered to it. Earlier versions use the plain two-argument form.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(this, filter)
        }
    }

    fun unregister() {
        // The platform throws IllegalArgumentException if this receiver is not registered on the
        // context, so this must follow a register call.
        context.unregisterReceiver(this)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Actions not listed here fall through without effect.
        when (intent.action) {
            IntentActions.playAction -> player.play()
            IntentActions.pauseAction -> player.pause()
            IntentActions.stopAction -> player.stop()
            IntentActions.nextAction -> player.next()
            IntentActions.prevAction -> player.previous()
            // A seek request without the extra seeks to position 0.
            IntentActions.setPositionAction -> player.seekTo(intent.getLongExtra(IntentActions.extraKey, 0L))
            IntentActions.getTypeAction -> reply(Intent(IntentActions.typeAction).putExtra(IntentActions.extraKey, player.getType().getName()))
            IntentActions.getTitleAction -> reply(Intent(IntentActions.titleAction).putExtra(IntentActions.extraKey, player.getTitle()))
            IntentActions.getPositionAction -> reply(Intent(IntentActions.positionAction).putExtra(IntentActions.extraKey, player.getPosition()))
            IntentActions.getDurationAction -> reply(Intent(IntentActions.durationAction).putExtra(IntentActions.extraKey, player.getDuration()))
            IntentActions.getPrevNextAction -> reply(Intent(IntentActions.prevNextAction).putExtra(IntentActions.extraKey, player.hasPrevNext()))
            IntentActions.getIsPlayingAction -> reply(Intent(IntentActions.isPlayingAction).putExtra(IntentActions.extraKey, player.isPlaying()))
            IntentActions.getStateAction -> {
                val state = PlayerState()
                state.type = player.getType()
                // A null title becomes an empty string in the state, while the plain title query
                // passes null through as the extra.
                state.title = player.getTitle() ?: ""
                state.position = player.getPosition()
                state.duration = player.getDuration()
                state.playing = player.isPlaying()
                state.prevNext = player.hasPrevNext()
                reply(Intent(IntentActions.stateAction).putExtra(IntentActions.extraKey, state.toXml()))
            }
        }
    }

    private fun reply(intent: Intent) {
        // Restricting the reply to this package keeps the answer from reaching receivers in other
        // apps.
        intent.setPackage(context.packageName)
        context.sendBroadcast(intent)
    }
}
