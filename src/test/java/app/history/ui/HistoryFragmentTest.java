/*
 * Robolectric tests that record resume points through HistoryStore, then host HistoryFragment in a
 * bare AppCompatActivity and check its Recent list and what tapping a row starts. Each test
 * records its entries before adding the fragment, so they exist when the page is created. It then
 * commits the fragment with commitNow and drains the main looper before looking up view holders.
 * The first test checks newest-first order and the resume intent. The second opens a row's
 * overflow menu and checks the share chooser it launches.
 */
package app.history.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.media.HistoryStore;
import app.media.MediaType;
import app.media.ResumePoint;
import app.testing.TestSupport;
import com.dalbefen.ffplayer.R;
import com.dalbefen.nxplayer.player.video.VideoPlayerActivity;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The Recent page over the history a player records.
 */
@RunWith(RobolectricTestRunner.class)
public class HistoryFragmentTest {

    /**
     * Gives each test real files in a fresh folder, so the recorded paths name files that exist;
     * the folder is deleted after the test.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    @Test
    public void recentListsRecordedEntriesNewestFirstAndResumesAtThePosition() throws Exception {
        // setup() takes the activity through to resumed, which lets the fragment transaction below
        // commit at once.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        String movie = temp.newFile("movie.mp4").getPath();
        String song = temp.newFile("song.mp4").getPath();
        // As the video player records them: position, then duration.
        HistoryStore.recordHistory(activity, new ResumePoint(MediaType.VIDEO, movie, 65000, 120000));
        // Recorded after the movie, so with newest-first ordering this entry is expected at
        // position 0.
        HistoryStore.recordHistory(activity, new ResumePoint(MediaType.VIDEO, song, 1000, 5000));

        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, HistoryFragment.newInstance(), "recent").commitNow();
        // Runs the work queued on the main looper so the rows are laid out;
        // findViewHolderForAdapterPosition returns null for a row that is not bound.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        // Two recordings of two different paths give two rows.
        assertEquals(2, list.getAdapter().getItemCount());
        RecyclerView.ViewHolder first = list.findViewHolderForAdapterPosition(0);
        // The title shows only the file name, not the temporary folder path.
        assertEquals("song.mp4", ((TextView) first.itemView.findViewById(R.id.text_title)).getText().toString());

        // Position 1 is the movie, the older of the two entries.
        list.findViewHolderForAdapterPosition(1).itemView.performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        // Expected extra for the movie: its path plus nxext=1 and the recorded position of 65000
        // ms; the 120000 ms duration does not appear in it.
        assertEquals(movie + "?nxext=1&position=65000", intent.getStringExtra("fileName"));
    }

    @Test
    public void shareIsOfferedForAFileRecordedWithItsPlayParameters() throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // A separate file, so that recording it as AUDIO with parameters can be checked against
        // the shared stream.
        String song = temp.newFile("song.mp3").getPath();
        // As the audio player records it: the play string, with its parameters.
        HistoryStore.recordHistory(activity, new ResumePoint(MediaType.AUDIO, song + "?nxext=1&title=Song", 1000, 5000));
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, HistoryFragment.newInstance(), "recent").commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = activity.findViewById(R.id.recycler_view);
        list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.button_more).performClick();
        // Picks the share item from the popup menu that the more button opened.
        TestSupport.clickPopupItem(R.id.action_shareto);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // The started activity is a chooser, and the SEND intent is carried inside it as
        // EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/*", send.getType());
        // The stream ends with song.mp3, so the recorded parameters are not part of the shared
        // file address.
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM).toString().endsWith("song.mp3"));
    }
}
