package com.dalbefen.nxplayer.player.video;

/**
 * Callbacks handed to every player through VideoPlayerSelector.applySettings.
 */
public interface PlayerSettings {
    void onPrepared();
    void setControlsHidden(boolean hidden);
    void setSubtitlesOn(boolean on);
    void setOptions(boolean background, boolean seamless);
    void setTrack(int index, boolean subtitle);
    void resetDefaults();
    void clearSelection();

}
