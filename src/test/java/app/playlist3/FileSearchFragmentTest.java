/*
 * Writes four small files into a Clips folder on external storage and scans that folder into the
 * shared library before each test, then deletes them afterwards. Each test stores a keyword and a
 * media type in preferences and only then opens the search fragment, which runs that search as it
 * starts. It waits until the expected number of rows is bound and compares their titles. The last
 * test selects two results with long clicks, sends the add-to-playlist menu action, names a new
 * playlist in the dialog that appears, and checks the M3U file written for it.
 */
package app.playlist3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static app.testing.TestSupport.findView;
import static app.testing.TestSupport.scanWhileIdling;
import static app.testing.TestSupport.waitFor;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.media.MediaType;
import app.media.PlaylistStore;
import app.media.PrefUtils;
import app.media2.MediaDatabaseProxy;
import app.media2.StoreProvider;
import app.playlist.M3uPlaylist;
import app.playlist.PlaylistEntry;
import com.dalbefen.ffplayer.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The Search page finds scanned library files by name and type.
 */
@RunWith(RobolectricTestRunner.class)
public class FileSearchFragmentTest {

    /**
     * Shared by setUp, tearDown and the path checks of the playlist test.
     */
    private File clips;
    /**
     * Set by search; the playlist test sends its menu action to this fragment directly.
     */
    private FileSearchFragment page;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        clips = new File(Environment.getExternalStorageDirectory(), "Clips");
        clips.mkdirs();
        // Three names contain "sunny" and two of those are .mp4, which gives 3 results for ANY and
        // 2 for VIDEO.
        for (String name : new String[] {"sunny_day.mp4", "sunny_night.mp4", "sunny_song.mp3", "rainy.mp4"}) {
            Files.write(new File(clips, name).toPath(), new byte[] {1});
        }
        Context context = RuntimeEnvironment.getApplication();
        MediaDatabaseProxy store = StoreProvider.getStore(context);
        // Unlike scan, scanWhileIdling keeps running the main looper while it waits for the scan.
        scanWhileIdling(store, clips.getPath());
    }

    /** The library is one instance for the whole run, so the files leave with their test. */
    @After
    public void tearDown() {
        for (File file : clips.listFiles()) file.delete();
    }

    /** Opens the page with the kept keyword and type, which it searches for at once. */
    private RecyclerView search(String keyword, MediaType type, int expected) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Both values must be stored before the fragment is added, because it searches for them as
        // soon as it opens.
        PrefUtils.putString(context, "search.keyword", keyword);
        PrefUtils.putString(context, "search.mediatype", type.getName());
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, FileSearchFragment.newInstance(), "search").commitNow();
        page = (FileSearchFragment) activity.getSupportFragmentManager().findFragmentByTag("search");
        RecyclerView list = page.getView().findViewById(R.id.recycler_view);
        // The bound-holder check needs expected to be at least 1; with 0 it asks for position -1,
        // gets null and the wait fails.
        waitFor(() -> list.getAdapter().getItemCount() == expected
                && list.findViewHolderForAdapterPosition(expected - 1) != null);
        return list;
    }

    /**
     * Assumes each row has a bound view, as the short lists here do once search returns.
     */
    private static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) list.findViewHolderForAdapterPosition(i).itemView
                    .findViewById(R.id.text_title)).getText().toString());
        }
        return titles;
    }

    @Test
    public void aKeywordFindsOnlyTheFilesNamedWithIt() throws Exception {
        RecyclerView list = search("sunny", MediaType.ANY, 3);
        // Titles are the file names without extension, and rainy.mp4 is left out.
        assertEquals("[sunny_day, sunny_night, sunny_song]", titles(list).toString());
    }

    @Test
    public void theTypeNarrowsTheResults() throws Exception {
        RecyclerView list = search("sunny", MediaType.VIDEO, 2);
        // VIDEO drops sunny_song.mp3, the only audio match.
        assertEquals("[sunny_day, sunny_night]", titles(list).toString());
    }

    @Test
    public void twoResultsAddedToANewPlaylistAreWritten() throws Exception {
        RecyclerView list = search("sunny", MediaType.VIDEO, 2);
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        // Row 1 is looked up again after the first long click, waiting until it has a view.
        waitFor(() -> list.findViewHolderForAdapterPosition(1) != null);
        list.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        // The menu action is delivered through a fake item, without any toolbar.
        page.onOptionsItemSelected(new RoboMenuItem(R.id.action_addtoplaylist));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The first text field in the dialog takes the new playlist's name.
        findView(dialog.getWindow().getDecorView(), EditText.class).setText("Sunny");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        File playlist = M3uPlaylist.getPlaylistFile("Sunny", false);
        // The file is written after the click returns, so it is polled until it holds both
        // entries.
        waitFor(() -> M3uPlaylist.readEntriesFromFile(playlist).size() == 2);
        List<PlaylistEntry> entries = M3uPlaylist.readEntriesFromFile(playlist);
        // Entries keep the order the rows were selected in and store the full file paths.
        assertEquals(new File(clips, "sunny_day.mp4").getPath(), entries.get(0).getPath());
        assertEquals(new File(clips, "sunny_night.mp4").getPath(), entries.get(1).getPath());
        // The new name must also appear among the VIDEO backup playlist names.
        assertTrue(PlaylistStore.getBackupPlaylistNames(MediaType.VIDEO, MediaType.VIDEO, false).contains("Sunny"));
    }
}
