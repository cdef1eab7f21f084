/*
 * Drives CategoryFragment under Robolectric against a real scan of three small video files. setUp
 * puts a Clips folder holding a.mp4, b.mp4 and c.mp4 on legacy external storage. openClips scans
 * the folder into the library, finds its folder group, hosts the fragment for that group and waits
 * until all three rows are listed. The tests then tap rows or their menus and check the started
 * intent, the temporary playlist or the delete report.
 */
package app.category.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static app.testing.TestSupport.clickPopupItem;
import static app.testing.TestSupport.resetLibrary;
import static app.testing.TestSupport.scanWhileIdling;
import static app.testing.TestSupport.waitFor;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.media.MediaType;
import app.media.model.MediaItem;
import app.media2.MediaDatabaseProxy;
import app.media2.StoreProvider;
import app.playlist.M3uPlaylist;
import app.sorting.CategoryType;
import com.dalbefen.ffplayer.R;
import com.dalbefen.nxplayer.player.video.VideoPlayerActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * A folder group's files, scanned into the library and shown by CategoryFragment.
 */
@RunWith(RobolectricTestRunner.class)
public class CategoryFragmentTest {

    private File clips;
    /**
     * Holds the host activity so tests can read the intents it was asked to start.
     */
    private ActivityController<AppCompatActivity> controller;

    @Before
    public void setUp() throws Exception {
        // The library and its proxy are process singletons; each test starts with new ones.
        resetLibrary();
        // With legacy external storage, the test writes straight into the external storage
        // directory that the scan reads.
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        clips = new File(Environment.getExternalStorageDirectory(), "Clips");
        clips.mkdirs();
        for (String name : new String[] {"a.mp4", "b.mp4", "c.mp4"}) {
            // Each file holds a single byte, so nothing here depends on real video content.
            Files.write(new File(clips, name).toPath(), new byte[] {1});
        }
    }

    private CategoryFragment openClips() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MediaDatabaseProxy store = StoreProvider.getStore(context);
        scanWhileIdling(store, clips.getPath());
        List<MediaItem> groups = new ArrayList<>();
        store.fetchMediaAsync(MediaType.VIDEO, CategoryType.FOLDER, items -> groups.addAll(items));
        MediaItem group = null;
        // The group is picked by its localized title; if several groups match, the last one wins.
        for (MediaItem item : groups) if (item.getLocalizedTitle(context).equals("Clips")) group = item;

        controller = Robolectric.buildActivity(AppCompatActivity.class).setup();
        controller.get().getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, CategoryFragment.newInstance(group), "clips").commitNow();
        CategoryFragment page = (CategoryFragment) controller.get().getSupportFragmentManager().findFragmentByTag("clips");
        // Waiting for a count of 3 ensures every file is listed before any test touches a row.
        waitFor(() -> list(page).getAdapter().getItemCount() == 3);
        return page;
    }

    private static RecyclerView list(CategoryFragment page) {
        return page.getView().findViewById(R.id.recycler_view);
    }

    private static RecyclerView.ViewHolder row(CategoryFragment page, int position) throws Exception {
        // A view holder exists only once the list has laid out that position, so the helper waits
        // for it before returning it.
        waitFor(() -> list(page).findViewHolderForAdapterPosition(position) != null);
        return list(page).findViewHolderForAdapterPosition(position);
    }

    @Test
    public void tappingAFilePlaysItInTheVideoPlayer() throws Exception {
        CategoryFragment page = openClips();
        // Position 1 is expected to be b.mp4, which the fileName check below confirms.
        row(page, 1).itemView.performClick();
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), intent.getComponent().getClassName());
        // The player receives the file path followed by a query part starting with nxext=1 and a
        // title, so only the prefix is compared.
        assertTrue(intent.getStringExtra("fileName").startsWith(new File(clips, "b.mp4").getPath() + "?nxext=1&title="));
    }

    @Test
    public void playAllFromARowStartsAtThatRow() throws Exception {
        CategoryFragment page = openClips();
        row(page, 2).itemView.findViewById(R.id.button_more).performClick();
        clickPopupItem(R.id.action_playall);
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        File m3u = new File(controller.get().getExternalCacheDir(), "_tempplaylist.m3u");
        // Starting from row 2 shows up as index=2 on the temporary playlist's path, while the
        // playlist itself still lists all three files.
        assertEquals(m3u.getAbsolutePath() + "?nxext=1&index=2", intent.getStringExtra("fileName"));
        assertEquals(3, M3uPlaylist.readEntriesFromFile(m3u).size());
    }

    @Test
    public void editFromARowHandsTheFileToAnEditor() throws Exception {
        CategoryFragment page = openClips();
        row(page, 1).itemView.findViewById(R.id.button_more).performClick();
        clickPopupItem(R.id.action_edit);
        Intent intent = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, intent.getAction());
        assertEquals("video/mp4", intent.getType());
        // The file is passed as a content URI from the app's provider, with write permission
        // granted, rather than as a raw path.
        assertEquals("com.dalbefen.ffplayer.provider", intent.getData().getAuthority());
        assertTrue((intent.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0);
    }

    @Test
    public void deletingTwoOfThreeFilesReportsTwoOfThree() throws Exception {
        CategoryFragment page = openClips();
        // c.mp4 becomes a folder that is not empty, so it cannot be deleted.
        File c = new File(clips, "c.mp4");
        c.delete();
        new File(c, "inner").mkdirs();

        // A long press starts selection mode, select-all marks all three rows, and the delete
        // action asks for confirmation in a dialog.
        row(page, 0).itemView.performLongClick();
        page.getView().findViewById(R.id.button_selectall).performClick();
        page.onOptionsItemSelected(new RoboMenuItem(R.id.action_deletefiles));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // With a.mp4 and b.mp4 deleted and the folder refused, the report string is filled with 2
        // and 3.
        String expected = String.format(page.getString(R.string.deletepartoffilesreport), 2, 3);
        waitFor(() -> expected.equals(ShadowToast.getTextOfLatestToast()));
        // The two plain files must really be gone from disk, not just from the list.
        assertTrue(!new File(clips, "a.mp4").exists() && !new File(clips, "b.mp4").exists());
    }
}
