/*
 * Drives ThumbnailLoader through real Glide requests inside Robolectric. showInFragment builds an
 * activity and attaches the given fragment so that Glide can tie the request to its lifecycle. It
 * also lays out a 64 x 64 ImageView in a 200 x 200 content root. After each load, awaitDone polls
 * the request stored on the view until it stops running. Two tests check what ends up in the view,
 * either a cropped image or the audio placeholder, and the third calls the blocking decodeBitmap
 * from a worker thread.
 */
package com.dalbefen.nxplayer.thumbnail;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;

import app.media.MediaType;
import com.bumptech.glide.request.Request;
import com.bumptech.glide.request.target.DrawableImageViewTarget;
import com.dalbefen.ffplayer.R;

import java.awt.image.BufferedImage;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import javax.imageio.ImageIO;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * ThumbnailLoader through Glide with the app's module, as the list pages and the HTTP server call it.
 */
@RunWith(RobolectricTestRunner.class)
public class ThumbnailLoaderTest {

    /**
     * A fresh folder for each test, deleted afterwards; the files written into it are the only
     * inputs.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private File writeImage(String name, int width, int height) throws Exception {
        File file = temp.newFile(name);
        // The image is all black, because a new BufferedImage starts zero-filled; only its size
        // matters to the tests.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return file;
    }

    private ImageView showInFragment(Fragment fragment) {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // commitNow attaches the fragment synchronously, so it is already added when
        // ThumbnailLoader receives it.
        activity.getSupportFragmentManager().beginTransaction().add(fragment, "list").commitNow();
        ImageView view = new ImageView(activity);
        FrameLayout root = new FrameLayout(activity);
        root.addView(view, new FrameLayout.LayoutParams(64, 64));
        activity.setContentView(root, new ViewGroup.LayoutParams(200, 200));
        // Idling runs the pending layout, so the ImageView has its 64 x 64 size, which Glide waits
        // for before it sizes the request.
        shadowOf(Looper.getMainLooper()).idle();
        return view;
    }

    // The request starts once Glide's lifecycle fragment has started (on the main looper); Glide
    // then decodes on its own threads and delivers on the main looper.
    private Request awaitDone(ImageView view) throws InterruptedException {
        // A new target on the same view only reads the request Glide stored on the view; it does
        // not start another load.
        Request request = new DrawableImageViewTarget(view).getRequest();
        shadowOf(Looper.getMainLooper()).idle();
        // Polls at most 500 times at 20 ms, about 10 s in all, idling the main looper each time so
        // Glide's delivery can run; on timeout the request comes back still running and the
        // caller's assertion fails.
        for (int i = 0; i < 500 && request.isRunning(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return request;
    }

    @Test
    public void imageFileThumbnailReachesTheImageViewCenterCropped() throws Exception {
        File image = writeImage("photo.png", 40, 30);
        Fragment fragment = new Fragment();
        ImageView view = showInFragment(fragment);

        ThumbnailLoader.loadCenterCrop(fragment, Uri.parse(image.getPath()), MediaType.IMAGE, view);

        assertTrue(awaitDone(view).isComplete());
        Drawable drawable = view.getDrawable();
        assertTrue(drawable instanceof BitmapDrawable);
        // Cropped to the view's 64 x 64, not the 48 px placeholder.
        assertEquals(64, ((BitmapDrawable) drawable).getBitmap().getWidth());
        assertEquals(64, ((BitmapDrawable) drawable).getBitmap().getHeight());
        assertEquals(ImageView.ScaleType.CENTER_CROP, view.getScaleType());
    }

    @Test
    public void audioWithoutCoverKeepsTheAudioPlaceholder() throws Exception {
        // A track that gives no cover and no decodable image (Robolectric would decode any
        // stream it can open, so the file is not there).
        File song = new File(temp.getRoot(), "song.mp3");
        Fragment fragment = new Fragment();
        ImageView view = showInFragment(fragment);

        ThumbnailLoader.loadCenterCrop(fragment, Uri.parse(song.getPath()), MediaType.AUDIO, view);

        Request request = awaitDone(view);
        // Not running and not complete means the request failed, not that awaitDone gave up
        // waiting.
        assertFalse(request.isRunning());
        assertFalse(request.isComplete());
        // getCreatedFromResId shows that the drawable is the audio placeholder resource itself,
        // and the view keeps ImageView's default FIT_CENTER, so center-crop is applied only once
        // an image loads.
        assertEquals(R.drawable.placeholderaudio, shadowOf(view.getDrawable()).getCreatedFromResId());
        assertEquals(ImageView.ScaleType.FIT_CENTER, view.getScaleType());
    }

    @Test
    public void decodeBitmapOffTheMainThreadGivesTheImageAtItsSize() throws Exception {
        File image = writeImage("big.png", 120, 80);
        AtomicReference<Bitmap> result = new AtomicReference<>();
        // As the HTTP server calls it: blocking, on a worker thread.
        Thread worker = new Thread(() -> result.set(
                ThumbnailLoader.decodeBitmap(RuntimeEnvironment.getApplication(), Uri.parse(image.getPath()))));
        worker.start();
        // join waits at most 10 s; if decodeBitmap has not returned by then, result stays null and
        // assertNotNull fails instead of the test hanging.
        worker.join(10000);

        assertNotNull(result.get());
        // The bitmap keeps the file's own 120 x 80, with no scaling to thumbnail size.
        assertEquals(120, result.get().getWidth());
        assertEquals(80, result.get().getHeight());
    }

}
