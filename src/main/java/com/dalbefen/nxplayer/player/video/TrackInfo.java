/*
 * Plain holder for one media track's index, display label and language, as returned by
 * VideoPlayer2.getTracks.
 */
package com.dalbefen.nxplayer.player.video;

public class TrackInfo {
    public int index;

    public String label;

    public String language;

    public TrackInfo(int index, String label, String language) {
        this.index = index;
        this.label = label;
        this.language = language;
    }
}
