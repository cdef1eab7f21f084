/*
 * Receives playback events; PlaybackEngine calls all but onStopped, passing null to onTrackChanged
 * when playback stops.
 */
package com.dalbefen.nxplayer.player.engine;

import com.dalbefen.nxplayer.player.MediaItem;

public interface PlaybackListener {
	public void onStopped();
	public void onTrackChanged(MediaItem item);
	public void onTrackStarted(MediaItem item);
	public void onPlayingChanged(boolean isPlaying);
}
