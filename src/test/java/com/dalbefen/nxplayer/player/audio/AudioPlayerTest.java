/*
 * Tests the audio player screen together with its playback service under Robolectric. Before each
 * test the Choreographer is paused, every media source is given a fixed length, the service is
 * created, and its binder is registered so that the activity's bind reaches the instance the test
 * inspects. Robolectric only records startService calls, so openTwoTracks and the media-button
 * test feed the queued intents to onStartCommand themselves. After clicks, receiver calls or
 * broadcasts, the tests run the main looper on a little and check the service's queue index, play
 * state, position and sleep timer. Teardown destroys whichever of the activity and the service are
 * still set.
 */
package com.dalbefen.nxplayer.player.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;
import androidx.test.core.app.ApplicationProvider;

import com.dalbefen.ffplayer.R;
import com.dalbefen.nxplayer.player.AudioEffectsDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.FileWriter;
import java.util.concurrent.TimeUnit;

/**
 * The audio player screen drives AudioPlaybackService, which plays through PlaybackEngine on a
 * MediaPlayer (Robolectric's ShadowMediaPlayer, every source 2.5 s long).
 */
@RunWith(RobolectricTestRunner.class)
public class AudioPlayerTest {

    /**
     * Length in milliseconds that every source reports. The repeat test advances the clock by
     * exactly this much, and the sleep-timer test compares the remaining time with it.
     */
    private static final int TRACK_MS = 2500;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = ApplicationProvider.getApplicationContext();
    private ServiceController<AudioPlaybackService> serviceController;
    private AudioPlaybackService service;
    private ActivityController<AudioPlayerActivity> activity;

    @Before
    public void startService() {
        // Animation frames would otherwise move the clock on, and the tracks with it, while idling.
        ShadowChoreographer.setPaused(true);
        // MediaInfo takes a duration and a preparation delay: 2500 ms long, and prepared with no
        // delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MS, 0));
        serviceController = Robolectric.buildService(AudioPlaybackService.class).create();
        service = serviceController.get();
        // Any bindService for this component now receives this service's own binder, so the
        // activity and the test share one instance.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioPlaybackService.class), service.onBind(null));
    }

    @After
    public void stop() {
        // A test may already have torn down the activity or the service and set the field to null;
        // such parts are skipped here, so nothing is destroyed twice.
        if (activity != null)
            activity.pause().stop().destroy();
        if (serviceController != null)
            serviceController.destroy();
    }

    /**
     * Runs the main looper 50 ms on: with the Choreographer paused, frames (and the messages held
     * behind a pending layout) run only as the clock moves.
     */
    private static void settle() {
        ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
    }

    /** Hands the service the intents sent to it, as Android would. */
    private void deliverStartedIntents() {
        Intent intent;
        // Drains the whole queue of recorded intents. Intents for other components are consumed
        // and dropped.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (intent.getComponent() != null && AudioPlaybackService.class.getName().equals(intent.getComponent().getClassName()))
                service.onStartCommand(intent, 0, 1);
        }
        // Lets the work that onStartCommand posted to the main looper run before the test checks
        // anything.
        settle();
    }

    private void openTwoTracks() throws Exception {
        folder.newFile("one.mp3");
        folder.newFile("two.mp3");
        File list = folder.newFile("list.m3u");
        try (FileWriter w = new FileWriter(list)) {
            // The entries are relative to the list file, and both files exist in the same folder.
            // The EXTINF lines give the titles "One" and "Two" that the tests compare against.
            w.write("#EXTM3U\n#EXTINF:-1,One\none.mp3\n#EXTINF:-1,Two\ntwo.mp3\n");
        }
        Intent intent = new Intent(app, AudioPlayerActivity.class).putExtra("fileName", list.getPath());
        // The "fileName" extra carries the playlist path. setup runs the activity through create,
        // start and resume.
        activity = Robolectric.buildActivity(AudioPlayerActivity.class, intent).setup();
        // Runs the work the activity posted while starting, including its request to start the
        // service, before those intents are handed over.
        ShadowLooper.idleMainLooper();
        deliverStartedIntents();
    }

    @Test
    public void m3uPlaysTheFirstTrackAndNextPlaysTheSecond() throws Exception {
        openTwoTracks();
        assertTrue(service.isPlaying());
        assertEquals(0, service.getQueueIndex());
        assertEquals("One", service.getTrack().getTitle());

        // Clicking next from index 0 should move to index 1 and keep playing.
        activity.get().findViewById(R.id.button_play_next).performClick();
        settle();
        assertTrue(service.isPlaying());
        assertEquals(1, service.getQueueIndex());
        assertEquals("Two", service.getTrack().getTitle());
    }

    @Test
    public void audioEffectsDialogClosesWhenRecreatedWithoutItsControl() throws Exception {
        openTwoTracks();
        // As the effect button shows it when the device reports presets.
        String tag = app.getString(R.string.audioeffects);
        // The dialog is shown under the same tag the activity would use, so the lookups below find
        // it.
        AudioEffectsDialogFragment.newInstance(service, AudioEffectsDialogFragment.audioMediaType)
                .show(activity.get().getSupportFragmentManager(), tag);
        settle();
        assertTrue(activity.get().getSupportFragmentManager().findFragmentByTag(tag) != null);

        // Rotation: the system makes the screen and the dialog again from the saved state.
        Bundle saved = new Bundle();
        Intent intent = activity.get().getIntent();
        // Saves the state into the bundle before the old activity is destroyed. The new activity
        // is then built from the same intent with that bundle.
        activity.saveInstanceState(saved).pause().stop().destroy();
        activity = Robolectric.buildActivity(AudioPlayerActivity.class, intent).setup(saved);
        settle();
        // The fragment manager would otherwise restore the dialog from the saved state, so null
        // here means the recreated screen dropped it.
        assertNull(activity.get().getSupportFragmentManager().findFragmentByTag(tag));
    }

    @Test
    public void singleRepeatReplaysTheSameTrackAtItsEnd() throws Exception {
        openTwoTracks();
        // LIST -> LOOP -> SINGLE
        activity.get().findViewById(R.id.button_play_mode_toggle).performClick();
        activity.get().findViewById(R.id.button_play_mode_toggle).performClick();
        assertEquals("single", PreferenceManager.getDefaultSharedPreferences(app)
                .getString(app.getString(R.string.pref_key_audioplayer_repeatmode), null));

        // Moving the looper clock by the full track length brings the shadow player to the end of
        // track one, which fires its completion.
        ShadowLooper.idleMainLooper(TRACK_MS, TimeUnit.MILLISECONDS);
        settle();
        assertEquals(0, service.getQueueIndex());
        assertTrue(service.isPlaying());
        // A position below the track length, at index 0 and still playing, shows that the same
        // track restarted rather than stopping or moving on.
        assertTrue(service.getPlaybackPosition() < TRACK_MS);
    }

    @Test
    public void sleepTimerAtEndOfTrackPauses() throws Exception {
        openTwoTracks();
        activity.get().findViewById(R.id.button_timer).performClick();
        settle();
        // The timer button shows an AlertDialog with a list of choices; the latest dialog is that
        // one.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        // 1 = end of track
        choices.performItemClick(null, 1, 1);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        settle();
        long remaining = service.getSleepTimeRemaining();
        // The timer is set to what is left of the current track. The window from 2000 ms
        // (exclusive) to 2500 ms (inclusive) allows up to 500 ms already played.
        assertTrue(remaining > TRACK_MS - 500 && remaining <= TRACK_MS);
        assertTrue(service.isPlaying());

        // Waits in real time rather than on the looper clock, 400 ms past the track length, and
        // then runs the main looper.
        Thread.sleep(TRACK_MS + 400);
        settle();
        // Paused and still at index 0: the timer stopped playback at the end of track one instead
        // of letting it advance to track two.
        assertFalse(service.isPlaying());
        assertEquals(0, service.getQueueIndex());
    }

    @Test
    public void mediaButtonTogglesPlayAndADoubleHeadsetPressSkips() throws Exception {
        openTwoTracks();
        MediaButtonIntentReceiver receiver = new MediaButtonIntentReceiver();
        // KeyEvent arguments are down time, event time, action, key code and repeat count; both
        // times are 0 here.
        Intent toggle = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE, 0));
        receiver.onReceive(app, toggle);
        // The receiver only sends a start intent, so each press must be delivered before the play
        // state changes.
        deliverStartedIntents();
        assertFalse(service.isPlaying());
        receiver.onReceive(app, toggle);
        deliverStartedIntents();
        assertTrue(service.isPlaying());

        // The two headset presses are 100 ms apart by their event times.
        receiver.onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(10000, 10000, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK, 0)));
        receiver.onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                new KeyEvent(10100, 10100, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK, 0)));
        // Both presses are queued before either is delivered; the service handles them in order.
        deliverStartedIntents();
        // The first press paused, the second within 300 ms went to the next track.
        assertEquals(1, service.getQueueIndex());
    }

    @Test
    public void unpluggingHeadphonesPausesOnceWhileTheServiceRuns() throws Exception {
        openTwoTracks();
        Intent noisy = new Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY);
        // The service's receiver for this broadcast answers by starting the service with a pause
        // intent, not by pausing directly.
        app.sendBroadcast(noisy);
        settle();
        Intent pause = shadowOf(app).getNextStartedService();
        assertEquals("com.dalbefen.ffplayer.player.PAUSE", pause.getAction());
        // Exactly one intent is queued, so only one receiver acted on the broadcast.
        assertNull(shadowOf(app).getNextStartedService());
        // Delivered by hand, like the other started intents.
        service.onStartCommand(pause, 0, 1);
        settle();
        assertFalse(service.isPlaying());

        // Once the service has ended, no receiver is left to act on it.
        activity.pause().stop().destroy();
        // Fields are cleared so that the teardown method does not destroy the activity or the
        // service again.
        activity = null;
        serviceController.destroy();
        serviceController = null;
        app.sendBroadcast(noisy);
        settle();
        // No start intent after the service is gone means no receiver outlived it.
        assertNull(shadowOf(app).getNextStartedService());
    }
}
