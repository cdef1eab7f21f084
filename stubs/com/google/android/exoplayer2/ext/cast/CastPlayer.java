// Stand-in for ExoPlayer's cast extension (exoplayer-ext-cast 2.14.2) CastPlayer, which no registry serves; no cast device behind it.
package com.google.android.exoplayer2.ext.cast;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.Player;
import com.google.android.gms.cast.MediaQueueItem;
import com.google.android.gms.cast.framework.CastContext;

import java.util.concurrent.CopyOnWriteArrayList;

public class CastPlayer {

    private final CastContext castContext;
    private final CopyOnWriteArrayList<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    @Nullable private SessionAvailabilityListener sessionAvailabilityListener;
    private boolean playWhenReady;
    private int playbackState = Player.STATE_IDLE;
    private int repeatMode = Player.REPEAT_MODE_OFF;
    private long positionMs;

    public CastPlayer(CastContext castContext) {
        this.castContext = castContext;
    }

    /**
     * This stub never calls the listener, unlike ExoPlayer, which reports cast sessions starting
     * and ending through it.
     */
    public void setSessionAvailabilityListener(@Nullable SessionAvailabilityListener listener) {
        sessionAvailabilityListener = listener;
    }

    public void addListener(Player.EventListener listener) {
        listeners.addIfAbsent(listener);
    }

    @Nullable
    public MediaQueueItem loadItems(MediaQueueItem[] items, int startIndex, long positionMs, int repeatMode) {
        // No receiver loads the queue here: only the position and repeat mode are kept.
        this.positionMs = positionMs;
        this.repeatMode = repeatMode;
        return null;
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
        for (Player.EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public void setRepeatMode(int repeatMode) {
        this.repeatMode = repeatMode;
    }

    public void seekTo(long positionMs) {
        this.positionMs = positionMs;
    }

    public long getCurrentPosition() {
        return positionMs;
    }

    /**
     * Always TIME_UNSET here, unlike ExoPlayer, which reports the duration of the remote media.
     */
    public long getDuration() {
        return com.google.android.exoplayer2.C.TIME_UNSET;
    }

    public int getBufferedPercentage() {
        return 0;
    }

    public void stop() {
        playbackState = Player.STATE_IDLE;
        positionMs = 0;
    }

    public void release() {
        listeners.clear();
        sessionAvailabilityListener = null;
    }
}
