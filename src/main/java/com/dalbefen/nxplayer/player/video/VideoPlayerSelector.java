/*
 * Chooses which of four back ends plays each opened item and forwards every VideoPlayer2 and
 * MediaPlayerControl call to that current choice. open picks GifPlayer for GIF URIs, VideoPlayer
 * for legacy video URIs or an item labelled forceMediaPlayer, and ExoVideoPlayer otherwise, or the
 * PlaybackController overlay while a switch is pending; a debug preference can swap the first two.
 * The overlay calls back here: after suspendPlayback marks the app as in background, onPlayStopped
 * reopens the item on the overlay, and onPlayStarted reopens it on a regular player at the same
 * position. destroy sets a released flag that makes the next onPlayStarted release all players.
 */
package com.dalbefen.nxplayer.player.video;

import android.net.Uri;
import android.view.View;
import android.widget.MediaController;

import androidx.appcompat.app.AppCompatActivity;

import app.media.MediaUtils;
import app.media.PrefUtils;

import com.dalbefen.ffplayer.R;
import com.dalbefen.nxplayer.player.MediaItem;

import java.util.List;

public class VideoPlayerSelector implements VideoPlayer2, PlaybackController.PlaybackCallback {
    private ExoVideoPlayer defaultPlayer;
    private VideoPlayer fallbackPlayer;
    private VideoPlayer2 currentPlayer = null;
    private PlaybackController overlayPlayer; // takes over playback while a switch is pending
    private GifPlayer fallbackPlayer2;
    private MediaController mediaController;
    private AppCompatActivity activity;
    private MediaItem currentItem;
    /**
     * Set by onPlayStopped while in background and cleared by onPlayStarted; while it is true and
     * the overlay exists, open picks the overlay.
     */
    private boolean switchPending = false;
    /**
     * Set on stop or by markPaused and cleared only in onPlayStarted; together with switchPending
     * it drives isHoldingPlayback.
     */
    private boolean userPaused = false;
    private boolean inBackground = false;
    /**
     * Set by destroy; once true, onPlayStarted releases everything instead of resuming.
     */
    private boolean released = false;
    /**
     * Remembered so open can reapply it to whichever player it switches to.
     */
    private boolean subtitlesEnabled = false;

    public VideoPlayerSelector(AppCompatActivity activity) {
        this.activity = activity;
        switchPending = false;
        defaultPlayer = new ExoVideoPlayer(activity);
        fallbackPlayer = new VideoPlayer(activity);
        fallbackPlayer2 = new GifPlayer(activity);
        // If the overlay cannot be built it stays null, and open then never switches to it, even
        // with a switch pending.
        try {
            PlaybackController dummyPlayer = new PlaybackController(activity, this);
            dummyPlayer.setVisible(false); // hidden until be enabled in case of requirement
            overlayPlayer = dummyPlayer;
        }
        catch (Exception ignored) {
            overlayPlayer = null;
        }
        // ExoVideoPlayer is current until the first open decides otherwise.
        currentPlayer = defaultPlayer;
    }

    @Override
    public void onPlayStarted() {
        inBackground = false;
        if (released) {
            releaseAll();
        } else {
            userPaused = false;
            switchPending = false;
            // getCurrentPosition is read from the overlay before open runs, and with switchPending
            // now false open picks a regular player, so playback resumes there at the overlay's
            // position.
            if (currentPlayer == overlayPlayer) {
                // switch from proxy player back to a regular player
                open(currentItem, getCurrentPosition(), true);
            }
        }
    }

    @Override
    public void onPlayStopped() {
        userPaused = true;
        // Only a stop after suspendPlayback switches players; setting switchPending first is what
        // makes open choose the overlay, which continues from the current player's position.
        if (inBackground) {
            // switch to proxy player
            switchPending = true;
            open(currentItem, getCurrentPosition(), true);
        }
    }

    @Override
    public void setSubtitlesEnabled(boolean enabled) {
        subtitlesEnabled = enabled;
        if (currentPlayer != null)
            currentPlayer.setSubtitlesEnabled(enabled);
    }

    @Override
    public boolean canPause() {
        return currentPlayer.canPause();
    }
    @Override
    public boolean canSeekBackward() {
        return currentPlayer.canSeekBackward();
    }
    @Override
    public boolean canSeekForward() {
        return currentPlayer.canSeekForward();
    }
    /**
     * True while waiting for the overlay switch or after a pause, until the next onPlayStarted.
     */
    public boolean isHoldingPlayback() { return (switchPending || userPaused); }

    public void releaseAll() {
        // The null checks matter because destroy nulls these fields before onPlayStarted may call
        // this.
        if (defaultPlayer != null)
            defaultPlayer.release();
        if (fallbackPlayer != null)
            fallbackPlayer.release();
        if (overlayPlayer != null)
            overlayPlayer.release();
        if (fallbackPlayer2 != null)
            fallbackPlayer2.clear();
    }

    public void suspendPlayback() { inBackground = true; };

    @Override
    public String getDebugInfo() {
        try {
            return currentPlayer.getDebugInfo();
        } catch (Exception e) {
            // Any failure from the current player yields this fixed text instead of an exception.
            return "Debug ...";
        }
    }
    @Override
    public int getAudioSessionId() {
        return currentPlayer.getAudioSessionId();
    }
    @Override
    public int getBufferPercentage() {
        return currentPlayer.getBufferPercentage();
    }
    @Override
    public int getCurrentPosition() {
        return currentPlayer.getCurrentPosition();
    }

    @Override
    public int getDuration() {
        return currentPlayer.getDuration();
    }

    public void applySettings(PlayerSettings settings) {
        // Every back end gets the same settings callbacks, so events keep arriving whichever
        // player is current.
        defaultPlayer.setListener(settings);
        fallbackPlayer.setListener(settings);
        fallbackPlayer2.setListener(settings);
        if (overlayPlayer != null)
            overlayPlayer.setListener(settings);
    }

    @Override
    public void open(MediaItem item, int offset, boolean playing) {
        // Kept so the previous player can be stopped and hidden if the choice changes.
        VideoPlayer2 lastPlayer = currentPlayer;
        currentItem = item;
        String label = null;
        if (item != null)
            label = item.getLabel();
        if (switchPending && (overlayPlayer != null))
            currentPlayer = overlayPlayer;
        else {
            currentPlayer = defaultPlayer;
            if (currentItem != null) {
                Uri uri = currentItem.getUri();
                // For content URIs the display name is parsed as a URI, so the legacy and GIF
                // checks see the file name rather than the content path.
                if (MediaUtils.isContentUri(uri))
                    uri = Uri.parse(MediaUtils.getDisplayName(activity, uri));
                // A label of exactly forceMediaPlayer also selects VideoPlayer, whatever the URI.
                if (MediaUtils.isLegacyVideoUri(uri) || ((label != null) && label.equals("forceMediaPlayer")))
                    currentPlayer = fallbackPlayer;
                else if (MediaUtils.isGifUri(uri)) {
                    currentPlayer = fallbackPlayer2;
                }
            }
        }

        // The debug override applies only when debug mode is on: "1" moves items from
        // ExoVideoPlayer to VideoPlayer, "2" moves them back, and GIF or overlay choices are left
        // alone.
        if (PrefUtils.getBoolean2(activity, activity.getString(R.string.pref_key_player_enabledebugmode), false)) {
            String value = PrefUtils.getString2(activity, activity.getString(R.string.pref_key_videoplayer_solution), activity.getString(R.string.pref_videoplayer_solution_default_value));
            switch (value) {
                case "1":
                    if (currentPlayer == defaultPlayer)
                        currentPlayer = fallbackPlayer;
                    break;
                case "2":
                    if (currentPlayer == fallbackPlayer)
                        currentPlayer = defaultPlayer;
                    break;
                default:
                    break;
            }
        }
        // Stopping and hiding happen only on an actual change, so reopening on the same player
        // keeps its view shown.
        if (lastPlayer != currentPlayer) {
            // stop last player
            lastPlayer.stopOutput();
            // hide last player
            lastPlayer.setVisible(false);
        }
        // show current player
        currentPlayer.setVisible(true);
        // open an item on current player
        currentPlayer.open(currentItem, offset, playing);
        // Applied after open on every call, so a newly chosen player gets the remembered subtitle
        // setting.
        currentPlayer.setSubtitlesEnabled(subtitlesEnabled);
    }

    @Override
    public boolean isPlaying() {
        return currentPlayer.isPlaying();
    }

    @Override
    public List<TrackInfo> getTracks() {
        return currentPlayer.getTracks();
    }

    public void markPaused() {
        userPaused = true;
    }

    @Override
    public int getVideoWidth() {
        return currentPlayer.getVideoWidth();
    }

    public void setAudioEnabled(boolean enabled) {
        // Only ExoVideoPlayer receives the background playback setting.
        defaultPlayer.setBackgroundPlayback(enabled);
    }

    public void destroy() {
        // Set before releasing so that a later onPlayStarted from the overlay finishes cleanup
        // through releaseAll; the overlay is detached here rather than released.
        released = true;
        defaultPlayer.release();
        defaultPlayer = null;
        fallbackPlayer.release();
        fallbackPlayer = null;
        fallbackPlayer2.clear();
        fallbackPlayer2 = null;
        if (overlayPlayer != null)
            overlayPlayer.detach();
    }

    @Override
    public void onStop() {
        currentPlayer.onStop();
    }

    public void setMediaController(MediaController mediaController) {
        // The previous controller is hidden before it is replaced.
        if (this.mediaController != null)
            this.mediaController.hide();
        this.mediaController = mediaController;
    }

    @Override
    public void pause() {
        currentPlayer.pause();
    }
    @Override
    public View getVideoView() {
        return currentPlayer.getVideoView();
    }
    @Override
    public void stopOutput() { currentPlayer.stopOutput(); }
    @Override
    public void seekTo(int msec) { currentPlayer.seekTo(msec); }
    @Override
    public void setVisible(boolean enable) { currentPlayer.setVisible(enable); }
    @Override
    public void start() {
        currentPlayer.start();
    }
    @Override
    public boolean setPlaybackSpeed(float speed) {
        return currentPlayer.setPlaybackSpeed(speed);
    }

    @Override
    public void reset() {
        currentPlayer.reset();
    }

    @Override
    public int getVideoHeight() {
        return currentPlayer.getVideoHeight();
    }

    @Override
    public void recreate() { currentPlayer.recreate(); }
}
