/*
 * Runs audio playback in the background: the engine from PlaybackEngine.getInstance does the
 * playing, an AudioEffectsController bound to the engine's audio session handles equalizer, bass
 * boost and loudness, and this service routes commands to both. Commands arrive by three paths:
 * action intents from notification buttons and MediaButtonIntentReceiver through onStartCommand,
 * the Player callbacks given to PlayerControlReceiver, and direct calls from clients bound through
 * LocalBinder. The engine reports back through PlaybackListener, and its track and play-state
 * callbacks each rebuild the foreground notification. The resumeOnFocus flag is shared between the
 * focus callback and the user pause paths, so a regain of focus restarts only music that a
 * transient focus loss stopped.
 */
package com.dalbefen.nxplayer.player.audio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.RemoteControlClient;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import app.media.MediaType;
import app.media.PrefUtils;

import com.dalbefen.ffplayer.R;
import com.dalbefen.nxplayer.player.MediaItem;
import com.dalbefen.nxplayer.player.PlaylistManager;
import com.dalbefen.nxplayer.player.engine.AudioEffectControl;
import com.dalbefen.nxplayer.player.engine.PlaybackListener;
import com.dalbefen.nxplayer.player.engine.PlaybackEngine;
import com.dalbefen.nxplayer.player.remote.PlayerControlReceiver;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Started and bound service that keeps the current track in a foreground notification, holds audio
 * focus and media buttons, and forwards all effect calls to the effects playbackEngine.
 */
public class AudioPlaybackService extends Service implements AudioEffectControl, PlaybackListener,
AudioManager.OnAudioFocusChangeListener {
	
	private AudioManager audioManager;
	private com.dalbefen.nxplayer.player.engine.AudioEffectsController effects;
	private PlaybackEngine playbackEngine;
	private RemoteControlClient remoteClient;
	/**
	 * Read by updateNotification; when false no notification is built or refreshed, and this flag
	 * alone does not remove one already shown.
	 */
	private boolean notificationsEnabled = true;
	/**
	 * Set true when a transient focus loss pauses active playback; the user pause, stop and
	 * toggle-off paths clear it, so a later AUDIOFOCUS_GAIN never restarts music the user stopped.
	 */
	private boolean resumeOnFocus = false;
	/**
	 * The single client listener, also registered with the engine; while it is set, a null track
	 * or STOP_SERVICE does not stop the service.
	 */
	private PlaybackListener listener = null;
	// Answers the remote-control broadcasts that PlayerBridge sends
	private PlayerControlReceiver remoteControl;
	// Unplugging headphones pauses: the platform sends AUDIO_BECOMING_NOISY only to registered receivers
	private final MediaButtonIntentReceiver noisyReceiver = new MediaButtonIntentReceiver();

	/**
	 * Called once from onCreate, paired with the teardown in onDestroy. The media button receiver
	 * is registered with AudioManager directly and also as the PendingIntent of a
	 * RemoteControlClient, whose transport flags let remote controls offer play, pause, previous,
	 * next, toggle and stop. Focus for the music stream is then requested with this service as the
	 * focus listener.
	 */
	private void registerMediaControls() {
		audioManager = (AudioManager)getSystemService(Context.AUDIO_SERVICE);
		ComponentName mediaButtonListener = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
		audioManager.registerMediaButtonEventReceiver(mediaButtonListener);
		registerReceiver(noisyReceiver, new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY));
		Intent mediaButtonIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
		mediaButtonIntent.setComponent(mediaButtonListener);
		PendingIntent mediaPendingIntent = PendingIntent.getBroadcast(this, 0, mediaButtonIntent, PendingIntent.FLAG_MUTABLE);
		remoteClient = new RemoteControlClient(mediaPendingIntent);
		audioManager.registerRemoteControlClient(remoteClient);
		remoteClient.setTransportControlFlags(RemoteControlClient.FLAG_KEY_MEDIA_PLAY |
		                                     RemoteControlClient.FLAG_KEY_MEDIA_PAUSE |
		                                     RemoteControlClient.FLAG_KEY_MEDIA_PREVIOUS |
		                                     RemoteControlClient.FLAG_KEY_MEDIA_NEXT |
		                                     RemoteControlClient.FLAG_KEY_MEDIA_PLAY_PAUSE |
		                                     RemoteControlClient.FLAG_KEY_MEDIA_STOP
		                                     );
		// Focus is requested here even with no track loaded; play() asks for it again before each
		// start.
		audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
	}
	
	/**
	 * Rebuilds the whole notification on each call and passes it to startForeground, which both
	 * keeps the service in the foreground and replaces the earlier notification with the same id.
	 * Does nothing while notifications are disabled or no track is loaded. Album art is loaded
	 * synchronously from the item's URI, with a bundled placeholder when that returns null.
	 */
	private void updateNotification() {
		if (notificationsEnabled && playbackEngine.getCurrentItem() != null) {
			Intent activityIntent = new Intent(this, AudioPlayerActivity.class);
			PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, activityIntent, PendingIntent.FLAG_IMMUTABLE);
			MediaItem current = playbackEngine.getCurrentItem();
			Bitmap albumArt = com.dalbefen.nxplayer.player.engine.AlbumArtLoader.load(this, current.getUri());

			if (albumArt == null) {
				albumArt = BitmapFactory.decodeResource(getResources(), R.drawable.placeholderaudio);
			}
			// The action button mode preference, default "1", picks the layout: "0" gives
			// previous, play/pause and next; any other value, for example "2", gives play/pause,
			// next and close at maximum priority.
			boolean three = PrefUtils.getString2(this, getString(R.string.pref_key_audioplayer_actionbuttonmode), "1").equals("0");
			Notification notification;

			if (three) {
				NotificationCompat.Builder notificationBuilder;
				// Channels exist only from Android O on; creating a channel whose id already
				// exists only updates its name, so calling this on every rebuild keeps a single
				// channel.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					NotificationManager notificationManager =
						(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					// Create channel to show notifications.
					String channelId    = "cid_audio_01";
					String channelName  = getString(R.string.title_activity_audioplayer);
					int importance      = NotificationManager.IMPORTANCE_DEFAULT;
					NotificationChannel notificationChannel =
						new NotificationChannel(channelId, channelName, importance);
					notificationManager.createNotificationChannel(notificationChannel);
					notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId());
				} else {
					notificationBuilder = new NotificationCompat.Builder(getApplicationContext());
				}
				notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
				notificationBuilder.setSmallIcon(R.mipmap.launcher);
				notificationBuilder.setWhen(System.currentTimeMillis());
				notificationBuilder.setContentIntent(pendingIntent);
				notificationBuilder.addAction(R.drawable.ic_skip_previous, "Previous", createActionIntent("com.dalbefen.ffplayer.player.PLAY_PREV"));
				// The icon and label reflect the engine state at build time, which is why
				// onPlayingChanged rebuilds the notification.
				notificationBuilder.addAction((this.playbackEngine.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play), (this.playbackEngine.isPlaying() ? "Pause" : "Play"), createActionIntent("com.dalbefen.ffplayer.player.PLAY_TOGGLE"));
				notificationBuilder.addAction(R.drawable.ic_skip_next, "Next", createActionIntent("com.dalbefen.ffplayer.player.PLAY_NEXT"));
				androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle();
				// Compact-view indexes follow the order of the addAction calls: here previous,
				// play/pause, next.
				style.setShowActionsInCompactView(0, 1, 2);
				notificationBuilder.setStyle(style);
				notificationBuilder.setContentTitle(current.getTitle());
				notificationBuilder.setContentText(current.getArtist());
				notificationBuilder.setLargeIcon(albumArt);
				notificationBuilder.setPriority(NotificationCompat.PRIORITY_DEFAULT);
				notificationBuilder.setOngoing(true);
				notification = notificationBuilder.build();
			} else {
				NotificationCompat.Builder notificationBuilder;
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
					NotificationManager notificationManager =
						(NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
					// Create channel to show notifications.
					String channelId    = "cid_audio_01";
					String channelName  = getString(R.string.title_activity_audioplayer);
					int importance      = NotificationManager.IMPORTANCE_DEFAULT;
					NotificationChannel notificationChannel =
						new NotificationChannel(channelId, channelName, importance);
					notificationManager.createNotificationChannel(notificationChannel);
					notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), notificationChannel.getId());
				} else {
					notificationBuilder = new NotificationCompat.Builder(getApplicationContext());
				}
				notificationBuilder.setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
				notificationBuilder.setSmallIcon(R.mipmap.launcher);
				notificationBuilder.setWhen(System.currentTimeMillis());
				notificationBuilder.setContentIntent(pendingIntent);
				notificationBuilder.addAction((this.playbackEngine.isPlaying() ? R.drawable.ic_pause : R.drawable.ic_play), (this.playbackEngine.isPlaying() ? "Pause" : "Play"), createActionIntent("com.dalbefen.ffplayer.player.PLAY_TOGGLE"));
				notificationBuilder.addAction(R.drawable.ic_skip_next, "Next", createActionIntent("com.dalbefen.ffplayer.player.PLAY_NEXT"));
				// Close sends STOP_SERVICE, which pauses, drops the foreground notification and
				// may stop the service.
				notificationBuilder.addAction(R.drawable.ic_close_white, "Close", this.createActionIntent("com.dalbefen.ffplayer.player.STOP_SERVICE"));
				androidx.media.app.NotificationCompat.MediaStyle style = new androidx.media.app.NotificationCompat.MediaStyle();
				// Here indexes 0 to 2 are play/pause, next and close.
				style.setShowActionsInCompactView(0, 1, 2);
				notificationBuilder.setStyle(style);
				notificationBuilder.setContentTitle(current.getTitle());
				notificationBuilder.setContentText(current.getArtist());
				notificationBuilder.setLargeIcon(albumArt);
				notificationBuilder.setPriority(NotificationCompat.PRIORITY_MAX);
				notificationBuilder.setOngoing(true);
				notification = notificationBuilder.build();
			}
			// The id 1 is fixed, and stopForeground(true) in the stop paths removes this
			// notification.
			startForeground(1, notification);
		}
	}
	
	private boolean hasCurrentTrack() {
		return playbackEngine.getCurrentItem() != null;
	}

	/**
	 * Builds an explicit service intent whose action onStartCommand dispatches on. All buttons
	 * share request code 0, but PendingIntent identity includes the action, so each button keeps
	 * its own intent.
	 */
	private PendingIntent createActionIntent(String action) {
		Intent intent = new Intent(action, null, this, AudioPlaybackService.class);
		return PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_IMMUTABLE);
	}
	
	private Timer sleepTimer;
	/**
	 * Wall-clock end time in ms of the sleep timer, or -1 when cleared; getSleepTimeRemaining
	 * compares it with the current time.
	 */
	private long sleepEndTime;
	/**
	 * Lets the sleep-timer tasks hand pauseTask to the main looper instead of running it on a
	 * Timer thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * Shared by both sleep-timer firings; it calls plain pause(), which leaves resumeOnFocus
	 * untouched.
	 */
	private final Runnable pauseTask = new Runnable() {
		@Override
		public void run() {
			pause();
		}
	};
	
    /**
     * In-process binder: clients cast it to LocalBinder and call getService for a direct
     * reference, so the public methods here run on the caller's thread.
     */
    private final Binder binder = new LocalBinder();

    public class LocalBinder extends Binder {
        public AudioPlaybackService getService() {
            return AudioPlaybackService.this;
        }
    }
    
    @Override
	public IBinder onBind(Intent intent) {
		return this.binder;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// The engine must exist first: the effects controller needs its audio session id, and the
		// listener registration is what routes its events here.
		this.playbackEngine = PlaybackEngine.getInstance(this.getApplicationContext());
		playbackEngine.addListener(this);
		// Built after the playback engine because it needs the engine's audio session id.
		this.effects = new com.dalbefen.nxplayer.player.engine.AudioEffectsController(
			this.getApplicationContext(), playbackEngine.getAudioSessionId(), com.dalbefen.nxplayer.player.engine.AudioEffectsController.audioType, true);
		this.registerMediaControls();
		remoteControl = new PlayerControlReceiver(this, new PlayerControlReceiver.Player() {
			@Override public void play() { AudioPlaybackService.this.play(); }
			// Both pause and stop clear resumeOnFocus before pausing, so a remote stop only pauses
			// and keeps the current track loaded.
			@Override public void pause() { resumeOnFocus = false; AudioPlaybackService.this.pause(); }
			@Override public void stop() { resumeOnFocus = false; AudioPlaybackService.this.pause(); }
			@Override public void next() { playNext(); }
			@Override public void previous() { playPrevious(); }
			// The long position is cast to int before it reaches the engine.
			@Override public void seekTo(long position) { AudioPlaybackService.this.seekTo((int) position); }
			@Override public MediaType getType() { return MediaType.AUDIO; }
			@Override public String getTitle() { return hasCurrentTrack() ? getTrack().getTitle() : null; }
			@Override public long getPosition() { return getPlaybackPosition(); }
			@Override public long getDuration() { return playbackEngine.getDuration(); }
			@Override public boolean isPlaying() { return AudioPlaybackService.this.isPlaying(); }
			// Previous and next are offered only for a playlist of two or more items; a null or
			// single-item playlist gives false.
			@Override public boolean hasPrevNext() { return getPlaylist() != null && getPlaylist().size() > 1; }
		});
		remoteControl.register();
	}
	
	@Override
	public void onDestroy() {
		// Receivers are unregistered before release so no command reaches the engine while it is
		// being released; the remote control client, media button receiver and focus follow.
		remoteControl.unregister();
		unregisterReceiver(noisyReceiver);
		this.release();
		audioManager.unregisterRemoteControlClient(remoteClient);
		audioManager.unregisterMediaButtonEventReceiver(new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName()));
		audioManager.abandonAudioFocus(this);
		super.onDestroy();
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			// The toggle clears resumeOnFocus only when it pauses, so a later focus regain will
			// not restart music the user stopped.
			if ("com.dalbefen.ffplayer.player.PLAY_TOGGLE".equals(action)) {
				if (this.isPlaying()) {
					this.resumeOnFocus = false;
					this.pause();
				} else {
					this.play();
				}
			} else if ("com.dalbefen.ffplayer.player.PLAY".equals(action)) {
				this.play(); 
			} else if ("com.dalbefen.ffplayer.player.PAUSE".equals(action)) {
				this.resumeOnFocus = false; 
				this.pause();
			} else if ("com.dalbefen.ffplayer.player.PLAY_NEXT".equals(action)) {
				this.playNext();
			} else if ("com.dalbefen.ffplayer.player.PLAY_PREV".equals(action)) {
				this.playPrevious();
			} else if ("com.dalbefen.ffplayer.player.STOP_SERVICE".equals(action)) {
				if (this.isPlaying()) {
					this.resumeOnFocus = false;
					this.pause();
				}
				// Stop drops the foreground notification, tells the client listener, and detaches
				// this service from engine events so later changes no longer rebuild the
				// notification. stopSelf runs only when the listener field is null after that
				// removal, so a client that set a listener keeps the service alive.
				this.stopForeground(true);
				if (this.listener != null) this.listener.onStopped();
				this.removeListener(this);
				
				if (this.listener == null) {
					this.stopSelf();
				}
			}
		}
		return START_STICKY;
	}
	
	public MediaItem getTrack() {
		return playbackEngine.getCurrentItem();
	}
	
	public int getQueueIndex() {
		return playbackEngine.getCurrentIndex();
	}
	
	public PlaylistManager getPlaylist() {
		return this.playbackEngine.getPlaylist();
	}
	
	public int getPlaybackPosition() {
		return playbackEngine.getCurrentPosition();
	}
	
	/**
	 * Returns the ms left before the sleep timer fires, or -1 when no timer is set or its end time
	 * has passed. Example: an end time of 10000 read at 7500 returns 2500.
	 */
	public long getSleepTimeRemaining() {
		if (this.sleepTimer != null && this.sleepEndTime > System.currentTimeMillis()) {
			return sleepEndTime - System.currentTimeMillis();
		} else {
			return -1;
		}
	}
	
	public boolean isPlaying() {
		return playbackEngine.isPlaying();
	}

	public boolean pause() {
		return playbackEngine.pause();
	}

	/**
	 * Returns false and does nothing without a current item. Otherwise it requests focus,
	 * registers the media button receiver and adds this listener again, so notification updates
	 * resume after STOP_SERVICE detached them, then starts the engine.
	 */
	public boolean play() {
		if (this.hasCurrentTrack()) {
			audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			ComponentName mediaButtonListener = new ComponentName(getPackageName(), MediaButtonIntentReceiver.class.getName());
			audioManager.registerMediaButtonEventReceiver(mediaButtonListener);
			playbackEngine.addListener(this);	
			return playbackEngine.play();
		}
		return false;
	}
	
	public boolean selectTrack(String source) {
		return playbackEngine.playSource(source);
	}
	
	/**
	 * Adding this listener before the skip makes the notification come back after STOP_SERVICE
	 * detached it; playPrevious does the same.
	 */
	public boolean playNext() {
		playbackEngine.addListener(this);
		return playbackEngine.playNext();
	}
	
	public boolean playPrevious() {
		playbackEngine.addListener(this);
		return playbackEngine.playPrevious();
	}

	/**
	 * Registers the client with the engine and keeps it as the single client listener; a later
	 * call replaces the field, while the earlier object stays registered with the engine until
	 * removeListener is called for it.
	 */
	public void setListener(PlaybackListener listener) {
		playbackEngine.addListener(listener);
		this.listener = listener;	
	}

	/**
	 * Frees the effects controller, then the engine; onDestroy calls it after unregistering the
	 * receivers.
	 */
	public void release() {
		// Nulling the effects makes a second call skip their release.
		if (this.effects != null) {
			this.effects.release();
			this.effects = null;
		}
		this.playbackEngine.release();
		super.onDestroy();	
	}

	public boolean seekTo(int pos) {
		return playbackEngine.seek(pos);	
	}
	
	public void setNotificationsEnabled(boolean enabled) {
		this.notificationsEnabled = enabled;
	}

	public boolean setPitch(float pitch) {
		return playbackEngine.setPitch(pitch);	
	}

	public void setPlayMode(PlaylistManager.PlayMode mode) {
		playbackEngine.setPlayMode(mode);
	}

	public void setPlaylist(PlaylistManager playlist) {
		playbackEngine.setPlaylist(playlist);
		// The effects controller is rebuilt so it is attached to whatever session id the
		// playback engine reports after the switch.
		if (this.effects != null) {
			this.effects.release();
			this.effects = null;
		}
		this.effects = new com.dalbefen.nxplayer.player.engine.AudioEffectsController(
			this.getApplicationContext(), playbackEngine.getAudioSessionId(), com.dalbefen.nxplayer.player.engine.AudioEffectsController.audioType, true);
	}

	/**
	 * Uses the same release-then-rebuild order as setPlaylist, with the engine switched first so
	 * getAudioSessionId reflects the new source.
	 */
	public void setOutput(String output) {
		playbackEngine.setSource(output);
		if (this.effects != null) {
			this.effects.release();
			this.effects = null;
		}
		this.effects = new com.dalbefen.nxplayer.player.engine.AudioEffectsController(
			this.getApplicationContext(), playbackEngine.getAudioSessionId(), com.dalbefen.nxplayer.player.engine.AudioEffectsController.audioType, true);
	}
	
	/**
	 * Any running timer is cancelled first, so each call replaces the earlier schedule. With
	 * enable and a positive delay, a one-shot pause is scheduled delayMillis from now and the end
	 * time is also given to the engine through setLastSkipTime; otherwise, including enable with a
	 * zero or negative delay, both end times are cleared to -1. Example: a delay of 1800000 pauses
	 * 30 minutes later.
	 */
	public void setSleepTimer(boolean enable, long delayMillis) {
		if (this.sleepTimer != null) {
			this.sleepTimer.cancel();
			this.sleepTimer = null;
		}
		if (enable && delayMillis > 0) {
			final Timer timer = new Timer();
			this.sleepTimer = timer;
			sleepEndTime = System.currentTimeMillis() + delayMillis;
			playbackEngine.setLastSkipTime(sleepEndTime);
			sleepTimer.schedule(new TimerTask(){
					// Pauses once more shortly after the first pause
					private void scheduleStop() {
						// A separate one-shot Timer, cancelled from inside its own task so its
						// thread ends after the second pause.
						final Timer stopTimer = new Timer();
						stopTimer.schedule(new TimerTask(){
								@Override
								public void run() {
									mainHandler.post(pauseTask);
									stopTimer.cancel();
								}
							}, 500);
					}
					
					@Override
					public void run() {
						// Runs on the Timer's own background thread; the pause is posted to the
						// main thread, where the listeners update views.
						mainHandler.post(pauseTask);
						scheduleStop();
						// Cancelling from within the task ends this timer's thread; sleepTimer
						// still refers to it, so getSleepTimeRemaining returns -1 only because the
						// end time is now in the past.
						timer.cancel();
					}
				}, delayMillis);
		} else {
			this.sleepTimer = null;
			sleepEndTime = -1;
			playbackEngine.setLastSkipTime(-1);
		}	
	}


	/**
	 * Left empty; onStartCommand calls onStopped on the client listener instead.
	 */
	@Override
	public void onStopped() {
	}

	/**
	 * The client field is cleared only when that same object is removed, so removing this service
	 * itself leaves a client listener in place.
	 */
	public void removeListener(PlaybackListener listener) {
		playbackEngine.removeListener(listener);
		if (listener == this.listener) {
			this.listener = null;
		}
	}
	
	/**
	 * The effect methods below require the effects controller, which release() sets to null; none may be
	 * called afterwards.
	 */
	@Override
	public short getBandCount() {
		return this.effects.getBandCount();
	}

	@Override
	public float getLoudnessGain() {
		return this.effects.getLoudnessGain();
	}

	@Override
	public boolean isEqualizerEnabled() {
		return this.effects.isEqualizerEnabled();
	}

	@Override
	public void setLoudnessEnabled(boolean enable) {
		this.effects.setLoudnessEnabled(enable);
	}

	@Override
	public boolean isLoudnessEnabled() {
		return this.effects.isLoudnessEnabled();
	}

	@Override
	public int getCenterFrequency(short band) {
		return this.effects.getCenterFrequency(band);
	}

	@Override
	public void setBandLevel(short band, short level) {
		this.effects.setBandLevel(band, level);
	}

	@Override
	public short getBandLevel(short band) {
		return this.effects.getBandLevel(band);
	}

	@Override
	public void setLoudnessGain(int level) {
		this.effects.setLoudnessGain(level);
	}

	@Override
	public short[] getBandLevelRange() {
		return this.effects.getBandLevelRange();
	}

	@Override
	public void onTrackStarted(MediaItem item) {
		this.updateNotification();
	}

	@Override
	public boolean isBassBoostEnabled() {
		return this.effects.isBassBoostEnabled();
	}

	@Override
	public String getEqualizerSettings() {
		return this.effects.getEqualizerSettings();
	}

	/**
	 * A null track with no client listener leaves nothing to play or show, so the service stops
	 * itself; with a client present it keeps running.
	 */
	@Override
	public void onTrackChanged(final MediaItem track) {
		this.updateNotification();
		if (track == null && this.listener == null) {
			this.stopSelf();
		}
	}

	@Override
	public List<String> getPresetNames() {
		return this.effects.getPresetNames();
	}

	/**
	 * A transient loss pauses and remembers whether music was playing; GAIN resumes only if that
	 * flag is set and nothing is playing, clearing the flag first. A permanent loss pauses and
	 * clears the flag when playback was running; a duck request leaves playback as it is.
	 */
	@Override
	public void onAudioFocusChange(int focusChange) {
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				if (!this.isPlaying() && resumeOnFocus) {
					resumeOnFocus = false;
					this.play();
				}
				break; case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				if (this.isPlaying()) {
					resumeOnFocus = true;
				}
				this.pause();
				break; case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				break; case AudioManager.AUDIOFOCUS_LOSS:
				if (this.isPlaying()) {
					resumeOnFocus = false;
				}
				this.pause();
				break;
		}
	}

	@Override
	public void usePreset(short preset) {
		this.effects.usePreset(preset);
	}

	@Override
	public short getBassBoostStrength() {
		return this.effects.getBassBoostStrength();
	}

	@Override
	public void setBassBoostEnabled(boolean enable) {
		this.effects.setBassBoostEnabled(enable);
	}

	@Override
	public void setEqualizerEnabled(boolean enable) {
		this.effects.setEqualizerEnabled(enable);
	}

	/**
	 * Overrides the Context call so a stop made through this object also removes the notification
	 * and detaches this listener before the normal stop request.
	 */
	@Override
	public boolean stopService(Intent name) {
		this.stopForeground(true);
		this.removeListener(this);
		return super.stopService(name);
	}

	@Override
	public void setBassBoostStrength(short strength) {
		this.effects.setBassBoostStrength(strength);
	}
	
	@Override
	public void onPlayingChanged(final boolean playing) {
		// Rebuilding here keeps the play/pause button in step with the engine.
		this.updateNotification();
	}
	
	public int getDuration() {
		return this.playbackEngine.getDuration();
	}
	
	public PlaylistManager.PlayMode getPlayMode() {
		return playbackEngine.getPlayMode();	
	}
}
