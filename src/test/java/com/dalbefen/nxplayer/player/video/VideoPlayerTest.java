/*
 * Tests the video player activity and the open-with activity under Robolectric. open builds
 * VideoPlayerActivity with a "fileName" extra, which may be a file path, a play string with query
 * parameters, or a URL. It then sleeps in real time and idles the main looper, because playback
 * starts from a timer. Several tests reach the ExoVideoPlayer by reflection, through the
 * fragment's private playerSelector and its defaultPlayer, and call its ExoPlayer listener methods
 * directly to simulate end of media or a load error. Each test destroys every activity controller
 * it opens.
 */
package com.dalbefen.nxplayer.player.video;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.test.core.app.ApplicationProvider;

import com.dalbefen.ffplayer.R;
import com.dalbefen.nxplayer.player.AllPlayerActivity;
import com.dalbefen.nxplayer.player.audio.AudioPlaybackService;
import com.dalbefen.nxplayer.player.audio.AudioPlayerFragment;
import com.dalbefen.nxplayer.player.MediaItem;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The video player opens what it is handed and picks a player per item; the open-with activity
 * routes by MIME type.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Application app = ApplicationProvider.getApplicationContext();

    /**
     * Writes the header and then each line as given. Only the list file is created; the media
     * entries it names do not exist on disk.
     */
    private File m3u(String... lines) throws Exception {
        File list = folder.newFile("list.m3u");
        try (FileWriter w = new FileWriter(list)) {
            w.write("#EXTM3U\n");
            for (String line : lines)
                w.write(line + "\n");
        }
        return list;
    }

    private ActivityController<VideoPlayerActivity> open(String fileName) throws Exception {
        Intent intent = new Intent(app, VideoPlayerActivity.class).putExtra("fileName", fileName);
        ActivityController<VideoPlayerActivity> controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup();
        // Playback starts from a 500 ms timer that posts back to the main thread.
        Thread.sleep(800);
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /**
     * getDeclaredField searches only the runtime class itself, so the name must be declared there
     * and not inherited. Otherwise NoSuchFieldException is thrown.
     */
    private static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    @Test
    public void playStringOpensAtItsIndexAndPositionAndIsSavedOnExit() throws Exception {
        File list = m3u("#EXTINF:-1,First", "a.mp4", "#EXTINF:-1,Second", "b.mp4");
        // The play string asks for the entry at index 1, "b.mp4" titled "Second", starting at
        // position 5000.
        ActivityController<VideoPlayerActivity> controller = open(list.getPath() + "?nxext=1&index=1&position=5000");

        // The info text shows the title taken from the EXTINF line, not the file name.
        assertEquals("Second", ((TextView) controller.get().findViewById(R.id.text_info)).getText().toString());
        controller.pause().stop().destroy();
        // After the activity is destroyed, the last play source is stored exactly as it was passed
        // in, query included.
        String saved = PreferenceManager.getDefaultSharedPreferences(app)
                .getString(app.getString(R.string.pref_key_player_lastplaysource), null);
        assertEquals(list.getPath() + "?nxext=1&index=1&position=5000", saved);
    }

    @Test
    public void m3uOfTwoFilesPlaysTheSecondWhenTheFirstEnds() throws Exception {
        File list = m3u("#EXTINF:-1,First", "a.mp4", "#EXTINF:-1,Second", "b.mp4");
        ActivityController<VideoPlayerActivity> controller = open(list.getPath());
        TextView title = controller.get().findViewById(R.id.text_info);
        assertEquals("First", title.getText().toString());

        // ExoPlayer's end-of-media callback, as the player fires it.
        Fragment fragment = controller.get().getSupportFragmentManager().findFragmentByTag("videoplayer");
        // The fragment's playerSelector holds defaultPlayer, the ExoVideoPlayer that plays
        // ordinary files.
        ExoVideoPlayer exo = (ExoVideoPlayer) field(field(fragment, "playerSelector"), "defaultPlayer");
        // playWhenReady false with STATE_ENDED, the pair ExoPlayer reports when media finishes.
        exo.onPlayerStateChanged(false, Player.STATE_ENDED);
        ShadowLooper.idleMainLooper();
        assertEquals("Second", title.getText().toString());

        // In LIST mode the end of the last item opens nothing more.
        exo.onPlayerStateChanged(false, Player.STATE_ENDED);
        ShadowLooper.idleMainLooper();
        assertEquals("Second", title.getText().toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void failedNetworkSourceInTheBackgroundFallsBackToTs() throws Exception {
        // A loopback address on port 9, so the source can be loaded from nowhere; the test raises
        // the error by hand anyway.
        ActivityController<VideoPlayerActivity> controller = open("http://127.0.0.1:9/live.m3u8");
        Fragment fragment = controller.get().getSupportFragmentManager().findFragmentByTag("videoplayer");
        ExoVideoPlayer exo = (ExoVideoPlayer) field(field(fragment, "playerSelector"), "defaultPlayer");
        // Background playback is turned on before the error is raised, so the error is handled in
        // background mode.
        exo.setBackgroundPlayback(true);

        // ExoPlayer's error callback for a source that cannot be loaded.
        exo.onPlayerError(ExoPlaybackException.createForSource(new IOException("refused")));
        // No looper idling is needed: the switch from .m3u8 to .ts, with the rest of the URI
        // unchanged, happens inside onPlayerError.
        assertEquals("http://127.0.0.1:9/live.ts", ((MediaItem) field(exo, "currentItem")).getUri().toString());
        controller.pause().stop().destroy();
    }

    @Test
    public void gifGoesToTheGifPlayerMp4ToExoPlayerAndRtspToTheMediaPlayer() throws Exception {
        // The file is empty, so only its .gif name can pick the player.
        ActivityController<VideoPlayerActivity> gif = open(folder.newFile("clip.gif").getPath());
        assertEquals(View.VISIBLE, gif.get().findViewById(R.id.gif_view).getVisibility());
        assertEquals(View.GONE, gif.get().findViewById(R.id.exoplayer_view).getVisibility());
        // The ExoPlayer view is hidden and has no player attached when the GIF view is used.
        assertNull(((PlayerView) gif.get().findViewById(R.id.exoplayer_view)).getPlayer());
        gif.pause().stop().destroy();

        ActivityController<VideoPlayerActivity> mp4 = open(folder.newFile("clip.mp4").getPath());
        assertEquals(View.VISIBLE, mp4.get().findViewById(R.id.exoplayer_view).getVisibility());
        assertNotNull(((PlayerView) mp4.get().findViewById(R.id.exoplayer_view)).getPlayer());
        // Nothing opaque lies over ExoPlayer's picture.
        assertEquals(View.INVISIBLE, mp4.get().findViewById(R.id.video_view_shutter).getVisibility());
        // The other video view is hidden when ExoPlayer is used.
        assertEquals(View.GONE, mp4.get().findViewById(R.id.video_view).getVisibility());
        mp4.pause().stop().destroy();

        ActivityController<VideoPlayerActivity> rtsp = open("rtsp://127.0.0.1:9/live");
        // An rtsp URL shows video_view and hides the ExoPlayer view.
        assertEquals(View.VISIBLE, rtsp.get().findViewById(R.id.video_view).getVisibility());
        assertEquals(View.GONE, rtsp.get().findViewById(R.id.exoplayer_view).getVisibility());
        rtsp.pause().stop().destroy();
    }

    @Test
    public void leavingWithinHalfASecondLeavesNoCrashBehind() throws Exception {
        // The handler runs on whichever thread fails, while the test reads the list on its own
        // thread, hence a thread-safe list.
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        // Exceptions thrown on other threads are recorded instead of lost. The previous handler is
        // restored in finally so later tests are not affected.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            Intent intent = new Intent(app, VideoPlayerActivity.class).putExtra("fileName", folder.newFile("clip.mp4").getPath());
            // The whole lifecycle, through destroy, completes before the 500 ms timer can fire.
            Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().pause().stop().destroy();
            // The controls are shown 500 ms after resuming, from a timer thread.
            Thread.sleep(800);
            // An empty list means the timer's late work found nothing it could crash on.
            assertTrue(crashes.isEmpty());
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
    }

    @Test
    public void speedUpKeepsThePitch() throws Exception {
        ActivityController<VideoPlayerActivity> controller = open(folder.newFile("clip.mp4").getPath());
        // A single click of the speed-up button.
        controller.get().findViewById(R.id.button_speedup).performClick();
        Player player = ((PlayerView) controller.get().findViewById(R.id.exoplayer_view)).getPlayer();
        assertTrue(player.getPlaybackParameters().speed > 1f);
        // A delta of 0 requires the pitch to be exactly 1, however much the speed rose.
        assertEquals(1f, player.getPlaybackParameters().pitch, 0f);
        controller.pause().stop().destroy();
    }

    @Test
    public void backKeyStillReachesThePlayerAfterRecreation() throws Exception {
        ActivityController<VideoPlayerActivity> controller = open(folder.newFile("clip.mp4").getPath());
        // recreate replaces the activity, so the instance is read from the controller again
        // afterwards.
        controller.recreate();
        ShadowLooper.idleMainLooper();
        VideoPlayerActivity activity = controller.get();
        activity.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        // Finishing shows the back key reached the player in the new instance.
        assertTrue(activity.isFinishing());
        controller.pause().stop().destroy();
    }

    @Test
    public void repeatModeCyclesAndIsKept() throws Exception {
        String path = folder.newFile("clip.mp4").getPath();
        ActivityController<VideoPlayerActivity> first = open(path);
        ImageButton repeat = first.get().findViewById(R.id.button_repeat);
        // shadowOf on a drawable reports the resource it was created from, which identifies the
        // icon the button shows.
        assertEquals(R.drawable.ic_menu_repeat_order, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        repeat.performClick();
        assertEquals(R.drawable.ic_menu_repeat_all, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        repeat.performClick();
        assertEquals(R.drawable.ic_menu_repeat_one, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        // The first activity is closed while showing repeat-one.
        first.pause().stop().destroy();

        ActivityController<VideoPlayerActivity> second = open(path);
        repeat = second.get().findViewById(R.id.button_repeat);
        // A new activity on the same file starts in repeat-one, so the mode outlives the activity.
        assertEquals(R.drawable.ic_menu_repeat_one, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        repeat.performClick();
        assertEquals(R.drawable.ic_menu_repeat_shuffle, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        repeat.performClick();
        // Four clicks in all bring the mode back to the order icon: order, all, one, shuffle,
        // order.
        assertEquals(R.drawable.ic_menu_repeat_order, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        second.pause().stop().destroy();
    }

    @Test
    public void viewIntentWithAudioMimeTypeReachesTheAudioPlayer() throws Exception {
        // The audio fragment binds the playback service, so the service is created and its binder
        // registered first.
        ServiceController<AudioPlaybackService> service = Robolectric.buildService(AudioPlaybackService.class).create();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioPlaybackService.class), service.get().onBind(null));
        // A file with no extension, so only the intent's MIME type can route it.
        File song = folder.newFile("song");
        Intent intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(song), "audio/mpeg");
        ActivityController<AllPlayerActivity> controller = Robolectric.buildActivity(AllPlayerActivity.class, intent).setup();

        // AllPlayerActivity places its chosen player under the tag "allplayer".
        Fragment shown = controller.get().getSupportFragmentManager().findFragmentByTag("allplayer");
        assertTrue(shown instanceof AudioPlayerFragment);
        controller.pause().stop().destroy();
        service.destroy();
    }
}
