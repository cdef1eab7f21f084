/*
 * Tests the image player activity under Robolectric. It is opened with a "fileName" extra naming
 * one image, a content URI, or an M3U list of images. Setup creates the audio playback service and
 * registers its binder, because the fragment binds that service for background music. Images are
 * real PNG files written with javax.imageio into a temporary folder. The slideshow tests then
 * alternate real-time sleeps with main-looper idling, because the slider advances from a timer
 * thread that posts its steps back.
 */
package com.dalbefen.nxplayer.player.image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.Spinner;

import app.media.PrefUtils;
import com.dalbefen.ffplayer.R;
import com.dalbefen.nxplayer.player.audio.AudioPlaybackService;
import com.dalbefen.nxplayer.player.slider.ImageSliderView;
import com.dalbefen.nxplayer.widget.ImageSliderLayout;
import com.ortiz.touchview.TouchImageView;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileWriter;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * The image viewer and slideshow, opened the way the Images page opens them.
 */
@RunWith(RobolectricTestRunner.class)
public class ImagePlayerFragmentTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private Application app;

    @Before
    public void setUp() {
        // Each test gets a fresh application and a fresh service binder.
        app = RuntimeEnvironment.getApplication();
        // The fragment binds the audio service for background music: hand it the real binder.
        AudioPlaybackService service = Robolectric.buildService(AudioPlaybackService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioPlaybackService.class), service.onBind(new Intent()));
    }

    private String writeImage(String name) throws Exception {
        File file = temp.newFile(name);
        // A 40 by 30 RGB image; its pixels are left at their initial value, since only size and
        // format matter here.
        ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", file);
        return file.getPath();
    }

    private ImagePlayerActivity open(String fileName) {
        Intent intent = new Intent(app, ImagePlayerActivity.class).putExtra("fileName", fileName);
        // setup takes the activity through create, start and resume.
        ImagePlayerActivity activity = Robolectric.buildActivity(ImagePlayerActivity.class, intent).setup().get();
        // Runs whatever setup posted to the main looper before the caller inspects the views.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private String threeImagePlaylist() throws Exception {
        File list = temp.newFile("slides.m3u");
        try (FileWriter w = new FileWriter(list)) {
            w.write("#EXTM3U\n");
            for (String name : new String[] {"a.png", "b.png", "c.png"}) {
                // Each entry uses the image's absolute path, with its file name as the title.
                w.write("#EXTINF:-1," + name + "\n" + writeImage(name) + "\n");
            }
        }
        return list.getPath();
    }

    // The slideshow cycles on the library's timer thread, which posts to the main looper.
    private void waitMillis(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        // Sleeps in 20 ms steps and idles the main looper after each step, so steps posted from
        // the timer thread run soon after they arrive. The wait ends once the given real time has
        // passed.
        while (System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void oneImageOpensInTheZoomableView() throws Exception {
        ImagePlayerActivity activity = open(writeImage("photo.png"));

        TouchImageView image = activity.findViewById(R.id.touchimageview);
        assertEquals(View.VISIBLE, image.getVisibility());
        assertNotNull(image.getDrawable());
        // With a single image the slider is hidden and only the zoomable view is used.
        assertEquals(View.GONE, activity.findViewById(R.id.slider).getVisibility());
    }

    @Test
    public void aLargePhotoIsDecodedAtAtMost4096PixelsASide() throws Exception {
        File file = temp.newFile("large.png");
        // The width is 9000 pixels, far above the 4096 limit; the height of 2 keeps decoding
        // cheap.
        ImageIO.write(new BufferedImage(9000, 2, BufferedImage.TYPE_INT_RGB), "png", file);
        ImagePlayerActivity activity = open(file.getPath());

        TouchImageView image = activity.findViewById(R.id.touchimageview);
        // Halving 9000 gives 4500, still above 4096, and halving again gives 2250, within the
        // limit. The image is therefore decoded at a quarter of its width.
        assertEquals(2250, image.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void sharingAContentImageSendsItsOwnUri() throws Exception {
        // A content URI rather than a path on disk, so the shared stream cannot be rebuilt from a
        // file.
        String image = "content://media/external/images/media/7";
        ImagePlayerActivity activity = open(image);

        activity.findViewById(R.id.button_share).performClick();

        // The share button starts a chooser, and the chooser's EXTRA_INTENT holds the actual send
        // intent.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        // The stream is the same URI the viewer was opened with.
        assertEquals(Uri.parse(image), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void threeImagesPlayAsASlideshowThatMovesOn() throws Exception {
        ImagePlayerActivity activity = open(threeImagePlaylist());

        ImageSliderLayout slider = activity.findViewById(R.id.slider);
        assertEquals(View.VISIBLE, slider.getVisibility());
        // Three playlist entries give three slides, and the slideshow starts on the first.
        assertEquals(3, slider.count());
        assertTrue(slider.options(2) instanceof ImageSliderView);
        assertEquals(0, slider.getCurrentPosition());

        // 1 s transition + 2 s display by default.
        waitMillis(3400);
        assertEquals(1, slider.getCurrentPosition());
    }

    @Test
    public void aDisplayTimeChosenInTheSettingsIsAppliedAtOnce() throws Exception {
        // Stored settings, so that opening the dialog only re-selects them.
        String[][] settings = {
                {app.getString(R.string.pref_key_imageplayer_transition_animationtype), "0"},
                {app.getString(R.string.pref_key_imageplayer_transition_duration), "1"},
                {app.getString(R.string.pref_key_imageplayer_scaletype), "1"},
                {app.getString(R.string.pref_key_imageplayer_display_effecttype), "1"},
                {app.getString(R.string.pref_key_imageplayer_display_zoomfactor), "0"},
                {app.getString(R.string.pref_key_imageplayer_display_duration), "20"}};
        // Writes the values before the activity opens, so the settings dialog starts from these
        // choices.
        for (String[] setting : settings) {
            PrefUtils.putString(app, setting[0], setting[1]);
        }
        ImagePlayerActivity activity = open(threeImagePlaylist());
        ImageSliderLayout slider = activity.findViewById(R.id.slider);

        // The settings button opens the dialog that holds the spinners.
        activity.findViewById(R.id.button_settings).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Spinner display = ShadowDialog.getLatestDialog().findViewById(R.id.spinner_display_duration);
        display.setSelection(0); // 1 s
        shadowOf(Looper.getMainLooper()).idle();
        // The new display time is written to the preferences as soon as it is selected.
        assertEquals("1", PrefUtils.getString2(app, app.getString(R.string.pref_key_imageplayer_display_duration), ""));

        // With 20 s it would still show the first slide; with 1 s + 1 s transition it has moved
        // at once and then again after 2 s.
        waitMillis(2500);
        // 2500 ms ends after the second move at about 2 s and before another at about 4 s.
        assertEquals(2, slider.getCurrentPosition());
    }
}
