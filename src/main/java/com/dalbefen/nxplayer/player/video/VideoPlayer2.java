/*
 * Common contract for the video player back ends, extending MediaPlayerControl with opening a
 * MediaItem at an offset, track and subtitle control, visibility, speed and lifecycle calls;
 * VideoPlayerSelector implements it by forwarding each call to whichever back end it has chosen.
 */
package com.dalbefen.nxplayer.player.video;

import android.view.View;
import android.widget.MediaController;

import com.dalbefen.nxplayer.player.MediaItem;

import java.util.List;

/**
 * Interface wrapper class for video player implementations.
 */
public interface VideoPlayer2 extends MediaController.MediaPlayerControl {

    void setSubtitlesEnabled(boolean enabled);

    String getDebugInfo();

    void open(MediaItem item, int offset, boolean playing);

    List<TrackInfo> getTracks();

    int getVideoHeight();

    int getVideoWidth();

    void onStop();

    View getVideoView();

    void stopOutput();

    void setVisible(boolean enable);

    boolean setPlaybackSpeed(float speed);

    void reset();

    void recreate();
}
