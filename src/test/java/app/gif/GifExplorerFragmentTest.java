/*
 * Drives GifExplorerFragment under Robolectric over GIF files that each test writes into a
 * temporary folder. setUp points the giphy.folder system property at that folder, and tearDown
 * clears it. launch hosts the fragment in a plain activity, and page looks it up again by tag, so
 * it also finds the instance made after a recreate. Helpers read the adapter's items, the tag
 * bar's texts and the keyword field, and a local waitFor advances the main looper between checks.
 * The tests cover paging, search, tap-to-play, slideshow, saved tags and downloads.
 */
package app.gif;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static app.testing.TestSupport.findView;

import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.dalbefen.ffplayer.R;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * The GIF page over the GIPHY stand-in, which answers from the GIF files of a test folder.
 */
@RunWith(RobolectricTestRunner.class)
public class GifExplorerFragmentTest {
    // A 1x1 GIF.
    private static final byte[] GIF = {0x47, 0x49, 0x46, 0x38, 0x39, 0x61, 1, 0, 1, 0,
            (byte) 0x80, 0, 0, 0, 0, 0, (byte) 0xff, (byte) 0xff, (byte) 0xff, 0x21, (byte) 0xf9, 4,
            1, 0, 0, 0, 0, 0x2c, 0, 0, 0, 0, 1, 0, 1, 0, 0, 2, 2, 0x44, 1, 0, 0x3b};

    /**
     * JUnit creates this folder before each test and deletes it afterwards, so files never carry
     * over from one test to the next.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private File folder;
    private ActivityController<AppCompatActivity> controller;

    @Before
    public void setUp() throws Exception {
        folder = temp.newFolder("giphy");
        // This must be set before launch; tearDown clears it so later tests start without it.
        System.setProperty("giphy.folder", folder.getAbsolutePath());
    }

    @After
    public void tearDown() {
        System.clearProperty("giphy.folder");
    }

    private File gif(String name) throws Exception {
        File file = new File(folder, name);
        // Every file gets the same bytes, which the download test compares against.
        Files.write(file.toPath(), GIF);
        return file;
    }

    private Fragment launch() {
        // commitNow creates the fragment's view at once, so tests can look up its views right
        // after launch.
        controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        controller.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, GifExplorerFragment.Companion.newInstance(), "gif")
                .commitNow();
        return page();
    }

    private Fragment page() {
        // The fragment is looked up each time rather than kept, because controller.recreate()
        // replaces the fragment instance.
        return controller.get().getSupportFragmentManager().findFragmentByTag("gif");
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // The loop runs at most 300 rounds, each advancing the main looper clock by 20 ms and
        // sleeping 10 ms of real time. That allows about 6 s of looper time before the final
        // assertion fails the test.
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private static GifExplorerFragment.GifAdapter adapter(Fragment page) {
        RecyclerView list = page.getView().findViewById(R.id.recycler_view);
        return (GifExplorerFragment.GifAdapter) list.getAdapter();
    }

    private static List<String> titles(Fragment page) {
        List<String> titles = new ArrayList<>();
        // Titles drop the .gif extension; for example, clip01.gif lists as clip01.
        for (GifItem item : adapter(page).getItems()) titles.add(item.getTitle());
        return titles;
    }

    private static void texts(View view, List<String> out) {
        // Walks the tree depth-first, collecting the text of every TextView, including those
        // inside nested groups.
        if (view instanceof TextView) out.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) texts(group.getChildAt(i), out);
        }
    }

    private static List<String> tags(Fragment page) {
        List<String> out = new ArrayList<>();
        texts(page.getView().findViewById(R.id.toolbar_tags), out);
        return out;
    }

    /**
     * Only fills the field; the search or add-to-tag button must be clicked to act on it.
     */
    private static void type(Fragment page, String keyword) {
        ((EditText) page.getView().findViewById(R.id.text_keyword)).setText(keyword);
    }

    @Test
    public void trendingListsTheFolderThirtyToAPage() throws Exception {
        // The names are zero-padded so that their order by name matches their number, clip01 to
        // clip35.
        for (int i = 1; i <= 35; i++) gif(String.format("clip%02d.gif", i));
        Fragment page = launch();
        waitFor(() -> adapter(page).getItemCount() > 0);
        // Running the looper for a further 300 ms checks that nothing loads past the first page of
        // 30 until the list is scrolled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        assertEquals(30, adapter(page).getItemCount());
        assertEquals("clip01", titles(page).get(0));
        assertEquals("clip30", titles(page).get(29));

        // Reaching the last row loads the rest.
        RecyclerView list = page.getView().findViewById(R.id.recycler_view);
        // Scrolling to position 29, the last row of the first page, brings in the remaining 5
        // items.
        list.scrollToPosition(29);
        waitFor(() -> adapter(page).getItemCount() == 35);
        assertEquals("clip35", titles(page).get(34));
    }

    @Test
    public void searchNarrowsByName() throws Exception {
        gif("cat-sleeping.gif");
        gif("dog-running.gif");
        gif("dog-jumping.gif");
        Fragment page = launch();
        waitFor(() -> adapter(page).getItemCount() == 3);

        type(page, "dog");
        page.getView().findViewById(R.id.button_search).performClick();
        waitFor(() -> adapter(page).getItemCount() == 2);
        // Both matches are listed in name order, jumping before running.
        assertEquals(List.of("dog-jumping", "dog-running"), titles(page));

        type(page, "dog cat");
        page.getView().findViewById(R.id.button_search).performClick();
        // No file matches "dog cat", so the list empties and the notification view is shown
        // instead.
        waitFor(() -> adapter(page).getItemCount() == 0);
        TextView notification = page.getView().findViewById(R.id.text_notification);
        assertEquals(View.VISIBLE, notification.getVisibility());
    }

    @Test
    public void tapPlaysTheMp4Looped() throws Exception {
        gif("wave.gif");
        // An mp4 with the same base name sits beside the GIF, and the tap is expected to play that
        // file.
        Files.write(new File(folder, "wave.mp4").toPath(), new byte[] {0});
        Fragment page = launch();
        waitFor(() -> adapter(page).getItemCount() == 1);
        RecyclerView list = page.getView().findViewById(R.id.recycler_view);
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);

        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertTrue(intent.getStringExtra("fileName").contains(new File(folder, "wave.mp4").getPath()));
        // The player is told to loop the clip.
        assertTrue(intent.getBooleanExtra("player.forceToLoop", false));
    }

    @Test
    public void slideshowPlaysATempPlaylistWithRefreshExtras() throws Exception {
        gif("a.gif");
        gif("b.gif");
        Fragment page = launch();
        waitFor(() -> adapter(page).getItemCount() == 2);

        page.getView().findViewById(R.id.button_slideshow).performClick();
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        // The slideshow writes the listed GIFs into this temporary playlist in the cache directory
        // and passes that file to the player.
        File m3u = new File(controller.get().getExternalCacheDir(), "_tempplaylist.m3u");
        assertEquals(m3u.getAbsolutePath(), intent.getStringExtra("fileName"));
        List<app.playlist.PlaylistEntry> entries = app.playlist.M3uPlaylist.readEntriesFromFile(m3u);
        assertEquals(2, entries.size());
        // The entries keep the list's order, so the second one is b.gif.
        assertTrue(entries.get(1).getPath().endsWith("b.gif"));
        assertTrue(intent.getBooleanExtra("player.autoRefreshSource", false));
        assertEquals("", intent.getStringExtra("player.autoRefreshSource.tag"));
        // The refresh extras go along with the playlist: refresh is on, the tag is empty, and the
        // offset is 2 for this two-item listing.
        assertEquals(2, intent.getIntExtra("player.autoRefreshSource.offset", -1));
    }

    @Test
    public void savedTagSurvivesARestart() throws Exception {
        gif("dog-running.gif");
        Fragment page = launch();
        waitFor(() -> adapter(page).getItemCount() == 1);
        // The Trending tag is shown from the start.
        assertTrue(tags(page).contains("Trending"));

        type(page, "dog");
        page.getView().findViewById(R.id.button_addtotag).performClick();
        // Adding the keyword "dog" as a tag shows it capitalized as "Dog".
        assertTrue(tags(page).contains("Dog"));

        // recreate destroys the activity and its fragment and builds new ones, so the tag can only
        // come from saved state or storage.
        controller.recreate();
        // The new fragment and its view appear after recreation, so the test waits for them
        // through page().
        waitFor(() -> page() != null && page().getView() != null);
        assertTrue(tags(page()).contains("Dog"));
    }

    @Test
    public void downloadLandsInDownloadsAndAsksBeforeReplacing() throws Exception {
        // Legacy storage lets the test create and read the public Downloads folder directly.
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        downloads.mkdirs();
        gif("sunset.gif");
        Fragment page = launch();
        waitFor(() -> adapter(page).getItemCount() == 1);
        RecyclerView list = page.getView().findViewById(R.id.recycler_view);
        waitFor(() -> list.findViewHolderForAdapterPosition(0) != null);
        View more = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.button_more);

        chooseFromItemMenu(more, R.id.action_download);
        File saved = new File(downloads, "sunset.gif");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(page.getString(R.string.downloadsuccess_msg, "sunset.gif", downloads.getAbsolutePath()),
                ShadowToast.getTextOfLatestToast());
        // The saved file holds exactly the GIF bytes that were written into the test folder.
        assertArrayEquals(GIF, Files.readAllBytes(saved.toPath()));

        // The file is there now, so a second download, once the bar is hidden, asks first.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        chooseFromItemMenu(more, R.id.action_download);
        Dialog prompt = ShadowDialog.getLatestDialog();
        assertTrue(prompt instanceof androidx.appcompat.app.AlertDialog && prompt.isShowing());
    }

    private void chooseFromItemMenu(View anchor, int itemId) {
        anchor.performClick();
        // Idling shows the popup, so it can be found as the latest popup window.
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView menu = findView(popup.getContentView(), ListView.class);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            if (((android.view.MenuItem) menu.getAdapter().getItem(i)).getItemId() == itemId) {
                // Only the first item with the given id is clicked.
                menu.performItemClick(null, i, menu.getAdapter().getItemId(i));
                break;
            }
        }
        // Runs whatever the chosen menu item posted to the main thread before the caller checks
        // the results.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
