/*
 * Plays media on a cast receiver through ExoPlayer's CastPlayer and serves local files to it from
 * a MediaHttpServer on this device. open chooses between the local server and a network uri,
 * builds a one-item queue whose URL points at the Wi-Fi address and the port chosen at
 * construction, and loads it. Player state changes, session availability and play/pause calls are
 * passed on to the PlayerSettings listener and the PlaybackCallback. release tears the player
 * down, while detach only unhooks the listeners.
 */
package com.dalbefen.nxplayer.player.video

import android.content.Context
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.text.format.Formatter
import android.view.View
import android.widget.ImageView
import androidx.appcompat.app.AppCompatActivity
import app.media.MediaUtils
import app.media.mapping.MediaHttpServer
import com.dalbefen.ffplayer.R
import com.dalbefen.nxplayer.player.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ext.cast.CastPlayer
import com.google.android.exoplayer2.ext.cast.SessionAvailabilityListener
import com.google.android.gms.cast.MediaInfo
import com.google.android.gms.cast.MediaMetadata
import com.google.android.gms.cast.MediaQueueItem
import com.google.android.gms.cast.framework.CastContext
import java.io.File

class PlaybackController : VideoPlayer2, SessionAvailabilityListener, Player.EventListener {

    interface PlaybackCallback {
        fun onPlayStarted()
        fun onPlayStopped()
    }

    private val activity: AppCompatActivity

    private var localPlayer: MediaHttpServer? = null
    /**
     * Chosen once and shared by every server instance and every URL built, so the address handed
     * to the receiver always matches the port the server was given.
     */
    private val serverPort: Int = MediaHttpServer.findFreePort()
    private var castPlayer: CastPlayer? = null
    /**
     * Last playback state seen by onPlayerStateChanged; open sets it back to 1 before loading a
     * new item.
     */
    private var lastState: Int = 1
    private var listener: PlayerSettings? = null

    private var castInfoView: ImageView? = null
    private var callback: PlaybackCallback? = null

    /**
     * The CastPlayer uses the shared CastContext for the activity. This object listens to both its
     * session availability and its player events, and the cast info image is looked up in the
     * activity layout.
     */
    constructor(activity: AppCompatActivity, callback: PlaybackCallback) {
        this.activity = activity
        this.callback = callback
        this.castPlayer = CastPlayer(CastContext.getSharedInstance(activity))
        this.castPlayer?.setSessionAvailabilityListener(this)
        this.castPlayer?.addListener(this)
        this.castInfoView = activity.findViewById(R.id.image_castinfo)
    }


    private fun getServerUrl(): String {
        val wifiManager: WifiManager? = activity.applicationContext.getSystemService(Context.WIFI_SERVICE) as WifiManager?
        val wifiInfo: WifiInfo? = wifiManager?.connectionInfo
        val ipAddress: Int? = wifiInfo?.ipAddress
        return "http://" + Formatter.formatIpAddress(ipAddress!!) + ":" + serverPort + "/"
    }

    private fun buildQueueItem(item: MediaItem): MediaQueueItem {
        val metadata: MediaMetadata = MediaMetadata(MediaMetadata.MEDIA_TYPE_MOVIE)
        metadata.putString(MediaMetadata.KEY_TITLE, item.getTitle())

        // The content URL, the MIME type taken from the uri, the buffered stream type and a
        // movie-type title are the only metadata sent.
        val builder: MediaInfo.Builder = MediaInfo.Builder(resolveMediaUrl(item))
        builder.setStreamType(MediaInfo.STREAM_TYPE_BUFFERED)
        builder.setContentType(MediaUtils.getMimeType(item.getUri()))
        builder.setMetadata(metadata)
        val mediaInfo: MediaInfo = builder.build()

        val queueItem: MediaQueueItem = MediaQueueItem.Builder(mediaInfo).build()
        return queueItem
    }

    private fun resolveMediaUrl(item: MediaItem): String {
        // A local item becomes the server URL plus the file's name, so a file at
        // /sdcard/Movies/clip.mp4 is requested as ".../clip.mp4". Network items use getFileName()
        // unchanged.
        if (!MediaUtils.isNetworkUri(item.getUri())) {
            val file: File = File(MediaUtils.uriToPath(item.getUri()))
            return this.getServerUrl() + file.name
        } else {
            return item.getFileName()
        }
    }

    override fun setVisible(visible: Boolean) {
        if (visible) {
            castInfoView?.setVisibility(View.VISIBLE)
        } else {
            castInfoView?.setVisibility(View.GONE)
        }
    }

    override fun onPlayerStateChanged(playWhenReady: Boolean, playbackState: Int) {
        if (listener != null) {
            // The ended state always reports the end. The idle state reports it only when
            // arriving from another state, so repeated idle states report once.
            if (playbackState == Player.STATE_ENDED || (playbackState == Player.STATE_IDLE && lastState != playbackState)) {
                listener?.onPlaybackEnded()
            }
        }
        lastState = playbackState
        // Same mapping as open(), start() and pause(): not playing calls onPlaybackPaused, playing
        // calls onPlaybackStarted.
        if (!playWhenReady) {
            listener?.onPlaybackPaused()
        } else {
            listener?.onPlaybackStarted()
        }
    }

    override fun reset() {

    }

    override fun onStop() {

    }

    override fun getVideoView(): View? {
        return castInfoView
    }

    override fun setSubtitlesEnabled(enable: Boolean) {
        if (enable) {
            castPlayer?.setRepeatMode(Player.REPEAT_MODE_ONE)
        } else {
            castPlayer?.setRepeatMode(Player.REPEAT_MODE_OFF)
        }
    }

    override fun getVideoWidth(): Int {
        return 0
    }

    override fun setPlaybackSpeed(speed: Float): Boolean {
        // playback speed is not supported
        return false
    }

    /**
     * A session coming up stops local playback through the callback and hides the controls; losing
     * the session, below, does the reverse.
     */
    override fun onCastSessionAvailable() {
        if (callback != null) {
            callback!!.onPlayStopped()
        }
        if (listener != null) {
            listener!!.setControlsHidden(true)
        }
    }

    override fun onCastSessionUnavailable() {
        if (callback != null) {
            callback!!.onPlayStarted()
        }
        if (listener != null) {
            listener!!.setControlsHidden(false)
        }
    }

    override fun getAudioSessionId(): Int {
        return -1
    }

    override fun getBufferPercentage(): Int {
        return castPlayer?.getBufferedPercentage() ?: 0
    }

    override fun getCurrentPosition(): Int {
        // The player is asserted non-null, and its Long position is truncated to Int.
        return castPlayer!!.getCurrentPosition().toInt()
    }

    override fun getDuration(): Int {
        // Without a cast player the duration is 0.
        return castPlayer?.getDuration()?.toInt() ?: 0
    }

    override fun getDebugInfo(): String {
        return ""
    }

    override fun getTracks(): MutableList<TrackInfo>? {
        return null
    }

    override fun getVideoHeight(): Int {
        return 0
    }

    override fun open(item: MediaItem?, startPosition: Int, startWhenReady: Boolean) {
        if (item == null) return

        if (!MediaUtils.isNetworkUri(item.getUri())) {
            // Serve the local file over HTTP so the cast receiver can load it.
            if (localPlayer != null) {
                localPlayer?.setUri(item.getUri())
            } else {
                localPlayer = MediaHttpServer(serverPort, item.getUri())
            }
            // A server that fails to start has its connections closed, but the item is still
            // loaded onto the cast player.
            try {
                localPlayer?.start()
            } catch (e: Exception) {
                localPlayer?.closeAllConnections()
            }
        } else {
            // Network media needs no local server.
            localPlayer?.stop()
        }
        lastState = 1 // reset the state.
        // Loads a single-item queue starting at index 0, with the start position passed as a Long.
        castPlayer?.loadItems(arrayOf(this.buildQueueItem(item)), 0, startPosition.toLong(), 0)
        castPlayer?.setPlayWhenReady(startWhenReady)
        if (!startWhenReady) {
            listener?.onPlaybackPaused()
        } else {
            listener?.onPlaybackStarted()
        }
    }

    override fun isPlaying(): Boolean {
        // Requires play-when-ready and excludes one playback state. The assertion throws if
        // castPlayer is null.
        return castPlayer?.getPlayWhenReady()!! && castPlayer?.getPlaybackState() != 4
    }

    override fun start() {
        castPlayer?.setPlayWhenReady(true)
        listener?.onPlaybackStarted()
    }

    override fun pause() {
        castPlayer?.setPlayWhenReady(false)
        listener?.onPlaybackPaused()
    }

    /**
     * Stops the local file server as well as the receiver's playback.
     */
    override fun stopOutput() {
        localPlayer?.stop()
        castPlayer?.stop()
    }

    override fun seekTo(ms: Int) {
        castPlayer?.seekTo(ms.toLong())
    }

    override fun canPause(): Boolean {
        return true
    }

    override fun canSeekBackward(): Boolean {
        return true
    }

    override fun canSeekForward(): Boolean {
        return true
    }

    override fun recreate() {
        // do nothing
    }

    /**
     * Output stops first, then the session listener is removed, the cast player is released and
     * the listener is dropped.
     */
    fun release() {
        this.stopOutput()
        castPlayer?.setSessionAvailabilityListener(null)
        castPlayer?.release()
        listener = null
    }

    /**
     * Unhooks the listener, the callback and session notifications, but keeps the cast player, its
     * event listener and any server running.
     */
    fun detach() {
        castPlayer?.setSessionAvailabilityListener(null)
        listener = null
        callback = null
    }

    fun setListener(listener: PlayerSettings?) {
        this.listener = listener
    }

}
