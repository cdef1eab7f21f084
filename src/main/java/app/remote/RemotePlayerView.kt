/*
 * Connects a remote-player control strip to a RemoteController for the given address. Button
 * clicks and seek-bar drags become controller calls. State coming back through the StateListener
 * is compared against a local PlayerState, so only widgets whose value changed are redrawn. While
 * controls are visible, each full state update schedules a one-shot Timer that calls getState
 * again, so polling continues as long as the controller answers with setState; hiding the controls
 * cancels that timer. A user seek sets a flag that drops the next position update, so the bar
 * keeps the dragged position.
 */
package app.remote

import android.content.Context
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.SeekBar
import android.widget.TextView
import app.media.MediaType
import app.media.TimeUtils
import com.dalbefen.ffplayer.R
import com.dalbefen.nxplayer.player.remote.PlayerState
import com.dalbefen.nxplayer.player.remote.RemoteController
import com.dalbefen.nxplayer.player.remote.StateListener
import java.util.Timer
import java.util.TimerTask

/**
 * The view must contain every id looked up below, and ip is handed to the controller at
 * construction.
 */
class RemotePlayerView(view: View, ip: String) {
    private val context: Context = view.context
    private val layoutContainer: LinearLayout = view.findViewById(R.id.layout_remoteplayer)
    private val typeButton: ImageButton = view.findViewById(R.id.type)
    private val titleText: TextView = view.findViewById(R.id.title)
    private val prevButton: ImageButton = view.findViewById(R.id.prev)
    private val playPauseButton: ImageButton = view.findViewById(R.id.pauseplay)
    private val nextButton: ImageButton = view.findViewById(R.id.next)
    private val currentTimeText: TextView = view.findViewById(R.id.time_current)
    private val progressBar: SeekBar = view.findViewById(R.id.progress)
    private val durationText: TextView = view.findViewById(R.id.time_duration)
    /**
     * Holds the last state applied to the widgets; each listener setter compares against it and
     * returns early when nothing changed.
     */
    private val playerState = PlayerState()
    private val player: RemoteController

    private var hideTimer: Timer? = null
    private var controlsVisible = false
    /**
     * Set by a user drag so that exactly one incoming position update is skipped instead of
     * overwriting the dragged position.
     */
    private var ignoreProgress = false

    init {
        val playerStateListener = object : StateListener {
            // Type is applied before duration and position because those two are formatted
            // differently for images, so one update that switches to or from IMAGE formats them by
            // the new type.
            override fun setState(newState: PlayerState) {
                setType(newState.type)
                setTitle(newState.title)
                setDuration(newState.duration)
                setPosition(newState.position)
                setPlaying(newState.playing)
                setPrevNext(newState.prevNext)
                // A negative timeout makes scheduleHide time the next refresh to the next whole
                // second of playback.
                if (controlsVisible)
                    scheduleHide(-1)
            }

            override fun setTitle(newTitle: String) {
                if (newTitle != playerState.title) {
                    titleText.text = newTitle
                    playerState.title = newTitle
                }
            }

            override fun setType(newType: MediaType) {
                if (newType != playerState.type) {
                    playerState.type = newType

                    // Images cannot be seeked from the bar.
                    progressBar.isEnabled = newType != MediaType.IMAGE
                    when (newType) {
                        MediaType.AUDIO -> typeButton.setImageResource(R.drawable.ic_menu_audio_grey)
                        MediaType.VIDEO -> typeButton.setImageResource(R.drawable.ic_menu_video_grey)
                        MediaType.IMAGE -> typeButton.setImageResource(R.drawable.ic_menu_image_grey)
                        else -> typeButton.setImageResource(R.drawable.ic_menu_stream_grey)
                    }
                }
            }

            override fun setPrevNext(isPrevNext: Boolean) {
                if (isPrevNext != playerState.prevNext) {
                    playerState.prevNext = isPrevNext
                    if (isPrevNext) {
                        prevButton.visibility = View.VISIBLE
                        nextButton.visibility = View.VISIBLE
                    } else {
                        prevButton.visibility = View.GONE
                        nextButton.visibility = View.GONE
                    }
                }
            }

            override fun setPlaying(isPlaying: Boolean) {
                if (isPlaying != playerState.playing) {
                    playerState.playing = isPlaying
                    if (isPlaying)
                        playPauseButton.setImageResource(android.R.drawable.ic_media_pause)
                    else
                        playPauseButton.setImageResource(android.R.drawable.ic_media_play)
                }
            }

            override fun setDuration(duration: Long) {
                if (duration != playerState.duration) {
                    playerState.duration = duration

                    // Images show the raw number instead of a formatted time.
                    if (playerState.type == MediaType.IMAGE)
                        durationText.text = duration.toString()
                    else
                        durationText.text = TimeUtils.formatDuration(duration)
                }
            }

            override fun setPosition(position: Long) {
                // Consumes the flag whatever the incoming value is, so only the first update after
                // a drag is lost.
                if (ignoreProgress) {
                    ignoreProgress = false
                    return
                }
                if (position != playerState.position) {
                    playerState.position = position

                    if (playerState.type == MediaType.IMAGE)
                        currentTimeText.text = position.toString()
                    else
                        currentTimeText.text = TimeUtils.formatDuration(position)

                    // Skips the bar when duration is zero to avoid dividing by it. Progress is
                    // per-mille of duration: position 30000 of 120000 gives 30000*1000/120000 =
                    // 250, computed in Long.
                    if (playerState.duration > 0)
                        progressBar.progress = (position * 1000 / playerState.duration).toInt()
                }
            }
        }

        player = RemoteController(context, ip, playerStateListener)

        // Marquee on title text
        titleText.isSelected = true

        prevButton.setOnClickListener { player.previous() }
        nextButton.setOnClickListener { player.next() }
        // Picks the command from the cached playing flag, not from the icon shown.
        playPauseButton.setOnClickListener {
            if (playerState.playing)
                player.pause()
            else
                player.play()
        }

        // 1000 steps match the per-mille math in setPosition and onProgressChanged.
        progressBar.max = 1000
        progressBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {
                // fromUser filters out the programmatic updates made in setPosition. This reverses
                // the per-mille mapping: progress 250 with duration 120000 gives 250*120000/1000 =
                // 30000, and Int times Long is computed as Long.
                if (fromUser && playerState.duration > 0) {
                    val position = progress * playerState.duration / 1000
                    player.setPosition(position)
                    // Asks for fresh state a second after the seek to read where the remote ended
                    // up.
                    scheduleHide(1000)
                    ignoreProgress = true
                    // Update time text for responsiveness
                    if (playerState.type == MediaType.IMAGE)
                        currentTimeText.text = position.toString()
                    else
                        currentTimeText.text = TimeUtils.formatDuration(position)
                }
            }

            override fun onStartTrackingTouch(seekBar: SeekBar) {}
            override fun onStopTrackingTouch(seekBar: SeekBar) {}
        })
    }

    // -------- Visibility --------

    private fun scheduleHide(timeout: Long) {
        // Only one pending refresh exists at a time, so any earlier one is cancelled first.
        cancelHideTimer()
        // A fresh Timer is created each time because a cancelled java.util.Timer cannot schedule
        // again.
        hideTimer = Timer()
        var delay = timeout
        if (delay < 0) {
            // For example, position 12700 gives 300 ms, and 12850 gives 150, which is raised to
            // the 300 ms floor. Position 12000 waits a full 1000 ms, while a timeout of 0 from
            // showControls refreshes at once.
            delay = 1000 - playerState.position % 1000 // delay .. end of current second
            if (delay < 300)
                delay = 300
        }
        // The task runs on the Timer's own background thread, not the UI thread.
        hideTimer?.schedule(object : TimerTask() {
            override fun run() {
                // Refresh the remote player state once the delay has passed
                refreshPlayerState()
            }
        }, delay)
    }

    private fun cancelHideTimer() {
        hideTimer?.cancel()
        hideTimer = null
    }

    // Ask the remote player for its current state
    private fun refreshPlayerState() {
        player.getState()
    }

    /**
     * Also cancels the pending refresh so a hidden strip stops querying.
     */
    fun hideLayout() {
        layoutContainer.visibility = View.GONE
        hideControls()
    }

    val isLayoutVisible: Boolean
        get() = layoutContainer.visibility == View.VISIBLE

    /**
     * Reuses the existing controller with a new address and requests its state at once.
     */
    fun connect(ip: String) {
        player.setIp(ip)
        refreshPlayerState()
    }

    /**
     * Updates the cached title too, so the same title later arriving from the remote causes no
     * redraw.
     */
    fun setTitle(msg: String) {
        playerState.title = msg
        titleText.text = msg
    }

    /**
     * Controls and polling start only while media is playing; otherwise any pending refresh is
     * cancelled.
     */
    fun showLayout(mediaPlaying: Boolean) {
        layoutContainer.visibility = View.VISIBLE
        if (mediaPlaying)
            showControls()
        else
            hideControls()
    }

    fun showControls() {
        controlsVisible = true
        // A zero delay makes the first refresh immediate.
        scheduleHide(0)
    }

    fun hideControls() {
        controlsVisible = false
        cancelHideTimer()
    }
}
