/*
 * Turns hardware media keys and the audio-becoming-noisy broadcast into action intents started on
 * AudioPlaybackService, the same actions its notification buttons send. Key commands fire on the
 * first ACTION_DOWN only, and a static last-click time lets a quick second headset-hook press skip
 * to the next track.
 */
package com.dalbefen.nxplayer.player.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.view.KeyEvent;

/**
 * Receives media button and audio-becoming-noisy broadcasts and forwards
 * them as commands to AudioPlaybackService.
 */
public class MediaButtonIntentReceiver extends BroadcastReceiver {
	/**
	 * Event time of the last dispatched key command, or 0 after a skip; static, so every instance
	 * of this receiver shares it.
	 */
	private static long lastClickTime = 0;

    @Override
    public void onReceive(Context context, Intent intent) {
        String cmd;
        String intentAction = intent.getAction();
		// Pause playback when the audio output is about to become noisy
        if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intentAction)) {
            Intent i = new Intent(context, AudioPlaybackService.class);
            i.setAction("com.dalbefen.ffplayer.player.PAUSE");
            try {
                // startService can throw, for example when background service starts are refused;
                // the failure is dropped and the broadcast ends without effect.
                context.startService(i);
            } catch (Exception e) {
            }
		} else if (Intent.ACTION_MEDIA_BUTTON.equals(intentAction)) {
            KeyEvent event = (KeyEvent) intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
			// A media button intent without a key event is ignored.
			if (event == null) return;
			int keycode = event.getKeyCode();
			int action = event.getAction();
			long eventTime = event.getEventTime();
			// Maps each key code to a service action; any other key leaves cmd null and the
			// broadcast passes on untouched.
			switch (keycode) {
				case KeyEvent.KEYCODE_MEDIA_STOP:
					cmd = "com.dalbefen.ffplayer.player.STOP_SERVICE";
					break;
				case KeyEvent.KEYCODE_HEADSETHOOK:
				case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
					cmd = "com.dalbefen.ffplayer.player.PLAY_TOGGLE";
					break;
				case KeyEvent.KEYCODE_MEDIA_NEXT:
					cmd = "com.dalbefen.ffplayer.player.PLAY_NEXT";
					break;
				case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
					cmd = "com.dalbefen.ffplayer.player.PLAY_PREV";
					break;
				case KeyEvent.KEYCODE_MEDIA_PLAY:
					cmd = "com.dalbefen.ffplayer.player.PLAY";
					break;
				case KeyEvent.KEYCODE_MEDIA_PAUSE:
					cmd = "com.dalbefen.ffplayer.player.PAUSE";
					break;
				default:
					cmd = null;
					break;
			}
            if (cmd != null) {
                // Only the first down event counts, so key releases and auto-repeat events do not
                // send the command again.
                if (action == KeyEvent.ACTION_DOWN
					&& event.getRepeatCount() == 0) {
                    // Handle key press (not release)
                    Intent i = new Intent(context, AudioPlaybackService.class);
                    // A second headset-hook press within 300 ms skips to the next track
                    if (keycode == KeyEvent.KEYCODE_HEADSETHOOK
						&& eventTime - lastClickTime < 300L) {
                        // Example: a hook press at 1000 ms sends PLAY_TOGGLE and stores 1000; a
                        // second at 1200 gives 200, below 300, and sends PLAY_NEXT. Any command
                        // key updates the stored time, so a play-pause key followed by a hook
                        // press within 300 ms also skips.
                        i.setAction("com.dalbefen.ffplayer.player.PLAY_NEXT");
						//don't repeat action
						lastClickTime = 0;
                        try {
                            context.startService(i);
                        } catch (Exception e) {
                        }
                    } else {
                        i.setAction(cmd);
                        try {
                            context.startService(i);
                        } catch (Exception e) {
                        }
                        // After a skip the stored time is 0, so a third quick press, say at 1400,
                        // gives 1400 and toggles instead of skipping again.
                        lastClickTime = eventTime;
                    }
				}
                // For recognised keys, on press and release alike, aborting the ordered broadcast
                // keeps lower-priority receivers from handling the same key.
                if (isOrderedBroadcast()) {
                    abortBroadcast();
                }
            }
		}
    }
}
