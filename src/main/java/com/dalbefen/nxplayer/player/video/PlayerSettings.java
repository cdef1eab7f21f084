/*
 * Callbacks for playback start, pause, end and errors, and for controls, subtitle and audio-button
 * state; VideoPlayerSelector.applySettings passes one instance to each of its players.
 */
package com.dalbefen.nxplayer.player.video;

public interface PlayerSettings {
    void onPlaybackPaused();
    void setControlsHidden(boolean hidden);
    void setSubtitlesOn(boolean on);
    void showAudioButtons(boolean effects, boolean tracks);
    void onPlaybackError(int code, boolean fromTrackSelect);
    void onPlaybackStarted();
    void onPlaybackEnded();

}
