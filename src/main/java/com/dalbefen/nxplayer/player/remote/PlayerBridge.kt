/*
 * Drives the player in the same app through broadcasts and waits for its broadcast replies.
 * Construction registers a receiver for the seven reply actions. Command methods only send a
 * request. Query methods send a request, drain a stale permit from a shared semaphore, and block
 * until the receiver stores the reply in the shared PlayerState and releases a permit, or until a
 * timeout passes.
 */
package com.dalbefen.nxplayer.player.remote

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import app.media.MediaType
import com.dalbefen.ffplayer.R
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

class PlayerBridge(private val context: Context) {
    /**
     * Set by a getState call that got an answer and cleared by the next call that did not.
     */
    private var started: Boolean = false
    /**
     * The one object the receiver writes and getState returns, so a caller holding it sees later
     * replies too.
     */
    private var state = PlayerState()

    // Released by the receiver each time the player answers a query
    private val signal = Semaphore(0)

    private val receiver = StateReceiver()

    /**
     * Each branch releases a permit even when the extra is missing or empty; the field then keeps
     * its earlier value (type, title, state) or takes the default: 0 for position, -1 for
     * duration, false for the flags.
     */
    inner class StateReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            when (action) {
                IntentActions.typeAction -> {
                    val type = intent.getStringExtra(IntentActions.extraKey)
                    if (type != null && type.isNotEmpty()) {
                        state.type = MediaType.fromName(type)
                    }
                    signal.release()
                }
                IntentActions.titleAction -> {
                    val title = intent.getStringExtra(IntentActions.extraKey)
                    if (title != null && title.isNotEmpty()) {
                        state.title = title
                    }
                    signal.release()
                }
                IntentActions.positionAction -> {
                    state.position = intent.getLongExtra(IntentActions.extraKey, 0L)
                    signal.release()
                }
                IntentActions.durationAction -> {
                    state.duration = intent.getLongExtra(IntentActions.extraKey, -1L)
                    signal.release()
                }
                IntentActions.prevNextAction -> {
                    state.prevNext = intent.getBooleanExtra(IntentActions.extraKey, false)
                    signal.release()
                }
                IntentActions.isPlayingAction -> {
                    state.playing = intent.getBooleanExtra(IntentActions.extraKey, false)
                    signal.release()
                }
                IntentActions.stateAction -> {
                    val xml = intent.getStringExtra(IntentActions.extraKey)
                    if (xml != null && xml.isNotEmpty()) {
                        state.parseXml(xml)
                    }
                    signal.release()
                }
            }
        }
    }

    /**
     * On Android 13 and later the receiver is registered as not exported; the older call passes no
     * permission and no handler.
     */
    init {
        val filter = IntentFilter(IntentActions.typeAction)
        filter.addAction(IntentActions.titleAction)
        filter.addAction(IntentActions.positionAction)
        filter.addAction(IntentActions.durationAction)
        filter.addAction(IntentActions.prevNextAction)
        filter.addAction(IntentActions.isPlayingAction)
        filter.addAction(IntentActions.stateAction)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        } else {
            context.registerReceiver(receiver, filter, null, null)
        }
    }

    /**
     * Limiting the intent to this app's package keeps requests from reaching other apps'
     * receivers.
     */
    private fun broadcast(intent: Intent) {
        intent.setPackage(context.packageName)
        context.sendBroadcast(intent)
    }

    fun play() {
        val intent = Intent(IntentActions.playAction)
        broadcast(intent)
    }

    fun pause() {
        val intent = Intent(IntentActions.pauseAction)
        broadcast(intent)
    }

    fun stop() {
        val intent = Intent(IntentActions.stopAction)
        broadcast(intent)
    }

    fun next() {
        val intent = Intent(IntentActions.nextAction)
        broadcast(intent)
    }

    fun previous() {
        val intent = Intent(IntentActions.prevAction)
        broadcast(intent)
    }

    fun setPosition(position: Long) {
        val intent = Intent(IntentActions.setPositionAction)
        intent.putExtra(IntentActions.extraKey, position)
        broadcast(intent)
    }

    fun isPrevNext(): Boolean {
        val intent = Intent(IntentActions.getPrevNextAction)
        broadcast(intent)
        // Drop a leftover permit before waiting for the answer
        signal.tryAcquire()
        // Waits up to one second; on timeout false is returned rather than the last stored value.
        // Every reply kind releases the same semaphore, so a permit from any reply ends the wait.
        if (signal.tryAcquire(1L, TimeUnit.SECONDS)) {
            return state.prevNext
        }
        return false
    }

    fun getType(): MediaType {
        val intent = Intent(IntentActions.getTypeAction)
        broadcast(intent)
        signal.tryAcquire()
        if (signal.tryAcquire(1L, TimeUnit.SECONDS)) {
            return state.type
        }
        return MediaType.ANY
    }

    fun getTitle(): String {
        val intent = Intent(IntentActions.getTitleAction)
        broadcast(intent)
        signal.tryAcquire()
        if (signal.tryAcquire(1L, TimeUnit.SECONDS)) {
            return state.title
        }
        // With no reply the title is the app's notstarted string resource rather than an empty
        // string.
        return context.getString(R.string.notstarted)
    }

    fun isPlaying(): Boolean {
        val intent = Intent(IntentActions.getIsPlayingAction)
        broadcast(intent)
        signal.tryAcquire()
        if (signal.tryAcquire(1L, TimeUnit.SECONDS)) {
            return state.playing
        }
        return false
    }

    fun getPosition(): Long {
        val intent = Intent(IntentActions.getPositionAction)
        broadcast(intent)
        signal.tryAcquire()
        // Position uses a shorter 100 ms wait, so a slow player yields 0 sooner than the other
        // queries time out.
        if (signal.tryAcquire(100L, TimeUnit.MILLISECONDS)) {
            return state.position
        }
        return 0L
    }

    fun getDuration(): Long {
        val intent = Intent(IntentActions.getDurationAction)
        broadcast(intent)
        signal.tryAcquire()
        if (signal.tryAcquire(1L, TimeUnit.SECONDS)) {
            return state.duration
        }
        // A timeout gives 0, while a reply lacking the extra leaves -1 in the state, so callers
        // can tell the two cases apart.
        return 0L
    }

    fun getState(): PlayerState {
        val intent = Intent(IntentActions.getStateAction)
        broadcast(intent)
        signal.tryAcquire()
        if (signal.tryAcquire(1L, TimeUnit.SECONDS)) {
            // Trace: answer, then miss, then miss returns the live state, the same state again,
            // then a fresh PlayerState with only the notstarted title.
            started = true
            return state
        } else if (started) {
            // One missed answer after a successful one still returns the last known state
            started = false
            return state
        }
        val playerState = PlayerState()
        playerState.title = context.getString(R.string.notstarted)
        return playerState
    }
}
