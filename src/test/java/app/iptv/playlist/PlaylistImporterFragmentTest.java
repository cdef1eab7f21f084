/*
 * Robolectric tests for PlaylistImporterFragment. Each test supplies the M3U text as a file, a
 * content address or a loopback HTTP response, opens the page with that link through open(), and
 * waits until the expected number of group rows is bound. Streams that share a tvg-id are expected
 * to show as one group row. Other tests drive the page after it has loaded: the group-title filter
 * dialog, opening an empty list, and adding a group to a new stream playlist. Those tests reach
 * the fragment through the page field that open() sets.
 */
package app.iptv.playlist;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static app.testing.TestSupport.findView;
import static app.testing.TestSupport.waitFor;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.media.MediaType;
import app.media.PlaylistStore;
import app.playlist.M3uPlaylist;
import app.playlist.PlaylistEntry;
import com.dalbefen.ffplayer.R;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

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
 * The IPTV page imports an M3U list and groups its channels.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistImporterFragmentTest {

    /** Three channels: two streams of one News channel (same tvg-id) and a Movies channel. */
    private static final String LIST = "#EXTM3U\n"
            + "#EXTINF:-1 tvg-id=\"news\" tvg-name=\"News HD\" group-title=\"Info\",News HD\n"
            + "http://127.0.0.1:9/news_hd\n"
            + "#EXTINF:-1 tvg-id=\"news\" tvg-name=\"News SD\" group-title=\"Info\",News SD\n"
            + "http://127.0.0.1:9/news_sd\n"
            + "#EXTINF:-1 tvg-id=\"movies\" tvg-name=\"Movies\" group-title=\"Film\",Movies\n"
            + "http://127.0.0.1:9/movies\n";

    /**
     * Set by open(); the tests that call page methods afterwards depend on open() having run
     * first.
     */
    private PlaylistImporterFragment page;

    @Before
    public void setUp() {
        // Each test runs with legacy external storage, and the lists it writes go under
        // Environment.getExternalStorageDirectory() and are opened by path.
        ShadowEnvironment.setIsExternalStorageLegacy(true);
    }

    /**
     * Loading is asynchronous, so asserting right after commitNow would race. waitFor polls until
     * the adapter reports the expected count and the last row is bound. The expected count must be
     * at least 1, since the check looks up position expected - 1.
     */
    private RecyclerView open(String link, int expected) throws Exception {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, PlaylistImporterFragment.newInstance(link), "iptv").commitNow();
        // The fragment is looked up by its tag so later steps can call openFile and
        // onOptionsItemSelected on it.
        page = (PlaylistImporterFragment) activity.getSupportFragmentManager().findFragmentByTag("iptv");
        RecyclerView list = page.getView().findViewById(R.id.recycler_view);
        // Checking the last row, not just the count, makes sure title() finds every row it reads
        // already bound.
        waitFor(() -> list.getAdapter().getItemCount() == expected
                && list.findViewHolderForAdapterPosition(expected - 1) != null);
        return list;
    }

    private RecyclerView openLocalList(int expected) throws Exception {
        // Each call overwrites the same tv.m3u, so tests do not see another test's list.
        File file = new File(Environment.getExternalStorageDirectory(), "tv.m3u");
        Files.write(file.toPath(), LIST.getBytes(StandardCharsets.UTF_8));
        return open(file.getPath(), expected);
    }

    /**
     * Reads the title text of a bound row; an unbound position would throw on the null view
     * holder, which is why callers wait first.
     */
    private static String title(RecyclerView list, int position) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView
                .findViewById(R.id.text_title)).getText().toString();
    }

    @Test
    public void threeChannelsOfALocalListShowAsTwoGroups() throws Exception {
        // Three channels give two rows: both News streams carry tvg-id "news".
        RecyclerView list = openLocalList(2);
        // The merged row is titled "News", not the name of either of its streams.
        assertEquals("News", title(list, 0));
        assertEquals("Movies", title(list, 1));
    }

    @Test
    public void anEmptyListOpenedLaterKeepsTheSavedIptvList() throws Exception {
        openLocalList(2);
        // The saved IPTV list holds all three channels, not the two groups.
        assertEquals(3, IptvPlaylists.readIptvPlaylist().size());
        File empty = new File(Environment.getExternalStorageDirectory(), "empty.m3u");
        Files.write(empty.toPath(), "#EXTM3U\n".getBytes(StandardCharsets.UTF_8));
        // Opens a list with only a header and no channels on the already loaded page.
        page.openFile(empty.getPath());
        // The load runs 200 ms after openFile.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // The empty list does not replace the three channels saved earlier.
        assertEquals(3, IptvPlaylists.readIptvPlaylist().size());
    }

    @Test
    public void anUnquotedAttributeDoesNotDropTheRestOfTheList() throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), "tv.m3u");
        // The first entry's attribute values have no quotes and it has no group-title; both
        // entries must still parse.
        Files.write(file.toPath(), ("#EXTM3U\n"
                + "#EXTINF:-1 tvg-id=news tvg-name=News,News\n"
                + "http://127.0.0.1:9/news\n"
                + "#EXTINF:-1 tvg-id=\"movies\" tvg-name=\"Movies\" group-title=\"Film\",Movies\n"
                + "http://127.0.0.1:9/movies\n").getBytes(StandardCharsets.UTF_8));
        // Two rows means the quoted entry after the unquoted one was not dropped.
        RecyclerView list = open(file.getPath(), 2);
        assertEquals("News", title(list, 0));
        assertEquals("Movies", title(list, 1));
    }

    @Test
    public void aListPickedWithTheSystemPickerLoadsFromItsContentAddress() throws Exception {
        // A content address, so the page reads the list through the ContentResolver; the shadow
        // resolver hands back LIST for it.
        Uri picked = Uri.parse("content://com.android.externalstorage.documents/document/primary%3Atv.m3u");
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerInputStream(picked, new ByteArrayInputStream(LIST.getBytes(StandardCharsets.UTF_8)));
        RecyclerView list = open(picked.toString(), 2);
        assertEquals("News", title(list, 0));
    }

    @Test
    public void theGroupTitleFilterNarrowsTheGroups() throws Exception {
        RecyclerView list = openLocalList(2);
        // The filter button opens a dialog listing the group titles.
        page.getView().findViewById(R.id.button_filter).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Index 0 is "All groups", then the group titles in list order: Info, Film.
        dialog.getListView().performItemClick(null, 2, 2);

        // After picking Film, only the Movies group remains, so the list shrinks to one row.
        waitFor(() -> list.getAdapter().getItemCount() == 1 && list.findViewHolderForAdapterPosition(0) != null);
        assertEquals("Movies", title(list, 0));
    }

    @Test
    public void aGroupAddedToANewStreamPlaylistWritesItsEntries() throws Exception {
        RecyclerView list = openLocalList(2);
        // Long-clicking the News row first makes it the group that the add-to-playlist action then
        // writes.
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        page.onOptionsItemSelected(new RoboMenuItem(R.id.action_addtoplaylist));

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Types the new playlist's name into the dialog's text field.
        findView(dialog.getWindow().getDecorView(), EditText.class).setText("Favourites");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        File playlist = M3uPlaylist.getPlaylistFile("Favourites", false);
        // The playlist is written in the background, so the test polls until both entries are read
        // back.
        waitFor(() -> M3uPlaylist.readEntriesFromFile(playlist).size() == 2);
        List<String> paths = new ArrayList<>();
        for (PlaylistEntry entry : M3uPlaylist.readEntriesFromFile(playlist)) paths.add(entry.getPath());
        // Both streams of the News group, in list order: HD before SD.
        assertEquals("[http://127.0.0.1:9/news_hd, http://127.0.0.1:9/news_sd]", paths.toString());
        // The new playlist is also registered by name as a STREAM playlist.
        assertTrue(PlaylistStore.getBackupPlaylistNames(MediaType.STREAM, MediaType.STREAM, false).contains("Favourites"));
    }

    @Test
    public void aListServedOverHttpFromLoopbackLoads() throws Exception {
        // Port 0 lets the system choose a free port, which is then read back with
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/tv.m3u", exchange -> {
            byte[] body = LIST.getBytes(StandardCharsets.UTF_8);
            // The fixed length sent here must equal the bytes written below.
            exchange.sendResponseHeaders(200, body.length);
            // Closing the body stream ends the response, so the page's read completes.
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        try {
            RecyclerView list = open("http://127.0.0.1:" + server.getAddress().getPort() + "/tv.m3u", 2);
            assertEquals("News", title(list, 0));
        } finally {
            // Stopping in finally frees the port even when the assertion fails.
            server.stop(0);
        }
    }
}
