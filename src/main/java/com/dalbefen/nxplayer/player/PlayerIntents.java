/*
 * Maps a media type to an Intent for the matching player activity; for any type other than AUDIO
 * it first asks the audio playback service to stop.
 */
package com.dalbefen.nxplayer.player;

import android.content.Context;
import android.content.Intent;

import app.media.MediaType;

import com.dalbefen.nxplayer.player.audio.AudioPlaybackService;
import com.dalbefen.nxplayer.player.audio.AudioPlayerActivity;
import com.dalbefen.nxplayer.player.image.ImagePlayerActivity;
import com.dalbefen.nxplayer.player.video.VideoPlayerActivity;

public class PlayerIntents {

	public static Intent createIntent(Context context, MediaType mType)
	{
		if (mType != MediaType.AUDIO)
			stopAudioService(context);
		
		switch (mType)
		{
			case AUDIO:
				return new Intent(context, AudioPlayerActivity.class);
			case VIDEO:
				return new Intent(context, VideoPlayerActivity.class);
			case IMAGE:
				return new Intent(context, ImagePlayerActivity.class);
			// Any other MediaType opens the video player.
			default:
				return new Intent(context, VideoPlayerActivity.class);
		}
	}
	private static void stopAudioService(Context context)
	{
		Intent intent = new Intent(context, AudioPlaybackService.class);
		// The stop request goes through startService with this action, which delivers it to the
		// service as a command.
		intent.setAction("com.dalbefen.ffplayer.player.STOP_SERVICE");
		context.startService(intent);
	}
}
