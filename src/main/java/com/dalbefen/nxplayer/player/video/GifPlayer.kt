/*
 * Plays an animated GIF through the GifView found in the activity layout, behind the VideoPlayer2
 * interface, and reports state to an optional PlayerSettings listener. Listeners installed at
 * construction turn view events into listener calls. The ended flag is set on completion and
 * cleared by open or start; it feeds the debug text and lets reopening the same finished uri
 * restart without a reload. Buffering, the audio session and tracks return fixed values.
 */
package com.dalbefen.nxplayer.player.video

import android.net.Uri
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import com.dalbefen.ffplayer.R
import com.dalbefen.nxplayer.player.MediaItem
import com.dalbefen.nxplayer.widget.GifView
import kotlin.math.abs

class GifPlayer(private val activity: AppCompatActivity) : VideoPlayer2 {

    /**
     * The view must exist in the activity's layout under this id; it is looked up once, when the
     * player is built.
     */
    private val gifView: GifView = activity.findViewById(R.id.gif_view)

    private var sourceUri: Uri? = null
    private var listener: PlayerSettings? = null

    private var ended: Boolean = false

    init {
        gifView.setOnPreparedListener(object : GifView.OnPreparedListener {
            // Once the view is prepared, subtitles are switched off and the audio buttons are
            // shown with the buffering flag, which is always false here.
            override fun onPrepared(view: GifView) {
                listener?.apply {
                    setSubtitlesOn(false)
                    showAudioButtons(this@GifPlayer.isBuffering(), false)
                }
            }
        })

        gifView.setOnCompletionListener(object : GifView.OnCompletionListener {
            override fun onCompletion(view: GifView) {
                ended = true
                listener?.onPlaybackEnded()
            }
        })

        gifView.setOnErrorListener(object : GifView.OnErrorListener {
            override fun onError(view: GifView, what: Int, extra: Int) {
                // An error code of -1 is reported as 1 and every other code as 0; the second
                // argument is false in both cases.
                if (what != -1) {
                    listener?.onPlaybackError(0, false)
                } else {
                    listener?.onPlaybackError(1, false)
                }
            }
        })
    }

    override fun setSubtitlesEnabled(enable: Boolean) {
        gifView.setLooping(enable)
    }

    override fun getVideoWidth(): Int {
        return gifView.getVideoWidth()
    }

    override fun getVideoHeight(): Int {
        return gifView.getVideoHeight()
    }

    override fun getVideoView(): View {
        return gifView
    }

    override fun getAudioSessionId(): Int {
        return -1
    }

    fun isBuffering(): Boolean {
        return false
    }

    override fun getBufferPercentage(): Int {
        return 0
    }

    override fun start() {
        ended = false
        gifView.play()
        listener?.onPlaybackStarted()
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

    override fun setVisible(visible: Boolean) {
        if (visible) {
            gifView.setVisibility(View.VISIBLE)
        } else {
            gifView.setVisibility(View.GONE)
        }
    }

    override fun stopOutput() {
        gifView.close()
    }

    override fun getCurrentPosition(): Int {
        return gifView.getPosition()
    }

    override fun getDuration(): Int {
        return gifView.getDuration()
    }
    override fun getTracks(): MutableList<TrackInfo>? {
        return null
    }

    /**
     * Ended takes precedence over playing, so a finished GIF reads "status: ended" even if the
     * view still reports playing. A 320x240 GIF ends the text with "video/gif [r:320x240]".
     */
    override fun getDebugInfo(): String {
        var info = "Debug Mode - Gif Player"
        info += when {
            ended -> "\nstatus: ended"
            isPlaying() -> "\nstatus: playing"
            else -> "\nstatus: pause"
        }
        info += "\nvideo/gif [r:" +
                "${gifView.getVideoWidth()}x${gifView.getVideoHeight()}]"
        return info
    }

    override fun setPlaybackSpeed(speed: Float): Boolean {
        return gifView.setSpeed(speed)
    }

    override fun open(item: MediaItem?, startPos: Int, startWhenReady: Boolean) {
        if (item == null) return

        // Replay shortcut: the same finished uri reopened at 0 to play just rewinds and restarts
        // the view. No source reload happens on this path.
        if (ended && startWhenReady && sourceUri == item.getUri() && startPos == 0) {
            ended = false
            gifView.setPosition(0)
            gifView.play()
            listener?.onPlaybackStarted()
            return
        }
        // This path runs for a new uri, a non-zero start position, an open without play, or when
        // the last run has not ended, and it reloads the source each time.
        sourceUri = item.getUri()
        ended = false
        gifView.setSourceUri(item.getUri())
        gifView.setPosition(startPos)
        if (startWhenReady) {
            gifView.play()
            listener?.onPlaybackStarted()
        } else {
            gifView.pause()
            listener?.onPlaybackPaused()
        }
    }

    override fun pause() {
        gifView.pause()
        listener?.onPlaybackPaused()
    }

    override fun seekTo(ms: Int) {
        // Requests within 100 ms of the current position are ignored: at 5000 ms, seekTo(5080)
        // does nothing, while seekTo(5200) moves to 5200.
        if (abs(gifView.getPosition() - ms) > 100) {
            gifView.setPosition(ms)
        }
    }

    override fun recreate() {
        // do nothing
    }

    override fun reset() {

    }

    override fun onStop() {

    }

    fun isEnded(): Boolean {
        return ended
    }

    override fun isPlaying(): Boolean {
        return gifView.isPlaying()
    }

    /**
     * With the uri forgotten, the next open of the same item takes the full reload path. With the
     * listener dropped, view events reach no one.
     */
    fun clear() {
        sourceUri = null
        listener = null
    }

    fun setListener(listener: PlayerSettings?) {
        this.listener = listener
    }
}
