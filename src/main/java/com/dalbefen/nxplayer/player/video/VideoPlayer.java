/*
 * Plays a MediaItem through the platform VideoView behind the VideoPlayer2 interface. initPlayer
 * wires three VideoView callbacks: on prepare the underlying MediaPlayer is kept in mediaPlayer
 * and the stored looping flag is applied, on completion ended is set and the listener is told, and
 * on the first rendered frame the shutter view is hidden. open() shows the shutter, loads the URI,
 * may create a new AudioEffectsController for the audio session, then starts or pauses. pause(),
 * seekTo() and start() share savedPosition so the position can be restored, and members that read
 * mediaPlayer give 0, false or an empty string until the first prepare.
 */
package com.dalbefen.nxplayer.player.video;

import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import com.dalbefen.ffplayer.R;
import com.dalbefen.nxplayer.player.AudioEffectsDialogFragment;
import com.dalbefen.nxplayer.player.MediaItem;
import com.dalbefen.nxplayer.player.engine.AudioEffectControl;
import com.dalbefen.nxplayer.player.engine.AudioEffectsController;

import java.util.List;

public class VideoPlayer implements VideoPlayer2 {

	// from API
	private VideoView videoView;
	/**
	 * Set only in onPrepared, so it is null before the first prepare.
	 */
	private MediaPlayer mediaPlayer;
	private View shutterView;

	private AudioEffectsController audioEffects;

	private AppCompatActivity activity;

	/**
	 * Receives playback start, pause and end events plus button state; release() clears it.
	 */
	private PlayerSettings listener;
	/**
	 * Position in ms from the last pause() or seekTo(); start() restores it when the view reports
	 * position 0.
	 */
	private int savedPosition = 0;
	private boolean ended = false;
	/**
	 * Stored by setSubtitlesEnabled and applied again on each prepare, because before that there
	 * is no MediaPlayer to set it on.
	 */
	private boolean looping = false;

	VideoPlayer(AppCompatActivity activity) {
		this.activity = activity;
		initPlayer();
	}

	/**
	 * Lower-cases the whole URI and looks for ".rm" anywhere in it, so a path ending in ".rmvb"
	 * also matches.
	 */
	private static boolean isRmStream(Uri uri) {
		return uri.toString().toLowerCase().contains(".rm");
	}

	/**
	 * Takes the first audio track's TrackInfo.toString() and keeps the text between "mime=" and
	 * the next comma, after a newline; "…mime=audio/mp4a-latm, …" adds "audio/mp4a-latm". Any
	 * exception, including a null mediaPlayer before prepare or no comma after the mime, yields an
	 * empty string.
	 */
	private String getAudioTrackInfo() { 
		String result = "";

		try {
			MediaPlayer.TrackInfo[] trackInfo = mediaPlayer.getTrackInfo();

			if (trackInfo.length > 0) {

				for (MediaPlayer.TrackInfo track: trackInfo) {
					if (track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_AUDIO) {
						result += "\n";
						String infoString = track.toString();
						if (infoString.contains("mime=")) {
							String new_info = infoString.substring(infoString.indexOf("mime="));
							result = result + new_info.substring(5, new_info.indexOf(","));
						}
						break;
					}
				}
			}
		} catch (Exception e) {
			result = "";
		}

		return result;
	}

	/**
	 * Same parsing as getAudioTrackInfo, applied to the first video track.
	 */
	private String getVideoTrackInfo() {
		String result = "";

		try {
			MediaPlayer.TrackInfo[] trackInfo = mediaPlayer.getTrackInfo();
			if (trackInfo.length > 0) {

				for (MediaPlayer.TrackInfo track: trackInfo) {
					if (track.getTrackType() == MediaPlayer.TrackInfo.MEDIA_TRACK_TYPE_VIDEO) {
						result += "\n";
						String infoString = track.toString();
						if (infoString.contains("mime=")) {
							String new_info = infoString.substring(infoString.indexOf("mime="));
							result = result + new_info.substring(5, new_info.indexOf(","));
						}
						// This adds the video width and height, for example " [r:1920x1080]".
						result = result + " [r:" + getVideoWidth() + "x" + getVideoHeight() + "]";
						break;
					}
				}
			}
		} catch (Exception e) {
			result = "";
		}

		return result;
	}

	private void showAudioEffects() {

		// The fragment gets the current controller, plus a provider that reads the audioEffects
		// field each time it is called, so it returns whatever controller a later open() puts in
		// place. Without presets only a short toast is shown.
		if (AudioEffectsDialogFragment.hasPresets(audioEffects)) {
			FragmentManager fm = activity.getSupportFragmentManager();
			AudioEffectsDialogFragment effectsFragment = AudioEffectsDialogFragment.newInstance(audioEffects, AudioEffectsDialogFragment.videoMediaType);
			effectsFragment.setCancelable(false);
			effectsFragment.setEffectsProvider(new AudioEffectsDialogFragment.AudioEffectsProvider() {
				@Override
				public AudioEffectControl getAudioEffects() {
					return audioEffects;
				}
			});
			effectsFragment.show(fm, activity.getString(R.string.audioeffects));

		} else
			Toast.makeText(activity, R.string.audioeffecterror, Toast.LENGTH_SHORT).show();
	}

	private void initPlayer() {
		videoView = (VideoView) activity.findViewById(R.id.video_view);
		videoView.setFocusable(false);
		videoView.setFocusableInTouchMode(false);

		// preparing complete instruction
		videoView.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {

			@Override
			public void onPrepared(MediaPlayer mp) {
				mediaPlayer = mp;

				// The subtitles toggle starts off, and the audio buttons follow whether open()
				// created an effects controller.
				if (listener != null) {
					listener.setSubtitlesOn(false);
					listener.showAudioButtons(hasAudioEffects(), false);
				}

				// Applies a looping flag that was set before this player was prepared.
				if (mediaPlayer.isLooping() != looping)
					mediaPlayer.setLooping(looping);
			}
		});

		videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				ended = true;

				if (listener != null)
					listener.onPlaybackEnded();
			}
		});

		shutterView = activity.findViewById(R.id.video_view_shutter);
		
		videoView.setOnInfoListener(new MediaPlayer.OnInfoListener() {

			@Override
			public boolean onInfo(MediaPlayer mp, int what, int extra) {
				switch (what) {

				case MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START:
					// The shutter covers the view only until the first video frame is drawn.
					shutterView.setVisibility(View.INVISIBLE);
					return true;
				}
				return false;
			}
		});
	}

	public void release() {
		// Unlike stopOutput, this also drops the listener, so later callbacks notify nobody.
		videoView.suspend();
		shutterView.setVisibility(View.INVISIBLE);

		if (audioEffects != null) {
			audioEffects.release();
			audioEffects = null;
		}

		listener = null;
	}

	public void setListener(PlayerSettings listner) {
		this.listener = listner;
	}

	// sets looping instead of subtitles
	@Override
	public void setSubtitlesEnabled(boolean enabled) {
		// for looping
		looping = enabled;

		// The flag is always stored; the player is changed only once prepared, and any exception
		// it throws is ignored.
		if (mediaPlayer != null) {
			try {
				if (mediaPlayer.isLooping() != enabled)
					mediaPlayer.setLooping(enabled);
			} catch (Exception ignored) {}
		}
	}

	@Override
	public String getDebugInfo() {
		// Status line first, then the audio and video lines, each starting with its own newline.
		return "Debug Mode - MediaPlayer API\n" + getStatusText() + getAudioTrackInfo() + getVideoTrackInfo();
	}

	@Override
	public int getAudioSessionId() {
		return videoView.getAudioSessionId();
	}

	@Override
	public int getBufferPercentage() {
		return videoView.getBufferPercentage();
	}

	@Override
	public int getCurrentPosition() {
		return videoView.getCurrentPosition();
	}

	@Override
	public int getDuration() {
		return (int)videoView.getDuration();
	}

	@Override
	public List<TrackInfo> getTracks() {
		return null;
	}

	@Override
	public void open(MediaItem item, int position, boolean play) {
		ended = false;
		savedPosition = 0;

		// The shutter stays up until MEDIA_INFO_VIDEO_RENDERING_START arrives; for URIs that
		// isRmStream matches, it is also hidden after 500 ms.
		shutterView.setVisibility(View.VISIBLE);

		videoView.setVideoURI(item.getUri());

		if (isRmStream(item.getUri()))
			shutterView.postDelayed(new Runnable() {

				@Override
				public void run() {
					shutterView.setVisibility(View.INVISIBLE);
				}
			}, 500L);
		
		// The session id is read right after setVideoURI. Only a positive id replaces the
		// controller, releasing the old one first, while 0 leaves any existing controller in
		// place.
		int audioSessionId = videoView.getAudioSessionId();

		if (audioSessionId > 0) {
			if (audioEffects != null) {
				audioEffects.release();
				audioEffects = null;
			}
			audioEffects = new AudioEffectsController(activity, videoView.getAudioSessionId(), AudioEffectsController.videoType, true);
		}

		if (play) {
			// A seek happens only for a positive position and only when playing; the paused branch
			// ignores position.
			if (position > 0)
				videoView.seekTo(position);

			videoView.start();

			if (listener != null)
				listener.onPlaybackStarted();

		} else {
			videoView.pause();
			if (listener != null)
				listener.onPlaybackPaused();
		}
	}

	@Override
	public boolean isPlaying() {
		return videoView.isPlaying();
	}

	@Override
	public int getVideoWidth() {
		return mediaPlayer != null ? mediaPlayer.getVideoWidth() : 0;
	}

	public boolean hasAudioEffects() {
		return audioEffects != null;
	}

	protected String getStatusText() {
		// ended takes priority over isPlaying, so a finished item reports "ended" until open() or
		// seekTo() resets it.
		if (isCompleted())
			return "status: ended";
		else
			return isPlaying() ? "status: playing" : "status: pause";
	}

	@Override
	public void pause() {
		videoView.pause();
		// Saved so start() can seek back if the view later reports position 0.
		savedPosition = videoView.getCurrentPosition();

		if (listener != null)
			listener.onPlaybackPaused();
	}

	@Override
	public View getVideoView() {
		return videoView;
	}

	@Override
	public void reset() {

	}

	@Override
	public void stopOutput() {
		// Releases the effects controller but keeps the listener, unlike release().
		videoView.stopPlayback();

		if (audioEffects != null) {
			audioEffects.release();
			audioEffects = null;
		}
	}

	@Override
	public void seekTo(int position) {
		// Seeking clears the finished state, so getStatusText stops reporting "ended".
		ended = false;

		videoView.seekTo(position);

		// The saved position is taken from the requested value, since the seek may still be
		// in progress.
		savedPosition = position;
	}

	@Override
	public void onStop() {

	}

	@Override
	public void setVisible(boolean visible) {

		if (visible)
			videoView.setVisibility(View.VISIBLE);
		else
			videoView.setVisibility(View.GONE);
	}

	@Override
	public void start() {

		// A current position of 0 with a non-zero savedPosition seeks back before starting; a
		// saved 0 skips the seek.
		if (videoView.getCurrentPosition() == 0 && savedPosition != 0)
			videoView.seekTo(savedPosition);

		videoView.start();

		if (listener != null)
			listener.onPlaybackStarted();		
	}

	@Override
	public boolean setPlaybackSpeed(float speed) {
		// Speed changes need API 23 (Android M) and a prepared player; otherwise, or if the player
		// throws, false tells the caller the speed was not applied.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && mediaPlayer != null) {
			try {
				mediaPlayer.setPlaybackParams(new PlaybackParams().setSpeed(speed));
				return true;
			} catch (Exception e) {
				return false;
			}
		} else
			return false;	
	}

	@Override
	public int getVideoHeight() {
		return mediaPlayer != null ? mediaPlayer.getVideoHeight() : 0;
	}

	@Override
	public void recreate() {
		// Shows the audio effects dialog, or only a toast when the controller has no presets.
		showAudioEffects();
	}

	// from API
	@Override
	public boolean canPause() {
		return true;
	}
	@Override
	public boolean canSeekBackward() {
		return true;
	}
	@Override
	public boolean canSeekForward() {
		return true;
	}

	public boolean isCompleted() {
		return ended;
	}
}
