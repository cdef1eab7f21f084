/*
 * Drives the Files page inside FileExplorerActivity over a temporary folder holding two media
 * files, a text file and a subfolder. launch() opens the activity on one folder and lets the
 * delayed load run. waitFor() then advances the main looper until a condition holds, because
 * loading finishes on other threads. The tests cover listing and filtering, walking back to the
 * parent and to the root, starring a folder, deleting a file after the list reloads, and a banner
 * whose timer must not fire after destroy.
 */
package com.dalbefen.nxplayer.fileexplorer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static app.testing.TestSupport.clickPopupItem;
import static app.testing.TestSupport.findView;
import static app.testing.TestSupport.resetLibrary;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;


import app.media.PrefUtils;
import com.dalbefen.ffplayer.R;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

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

/**
 * The Files page as FileExplorerActivity hosts it for one folder.
 */
@RunWith(RobolectricTestRunner.class)
public class FileExplorerFragmentTest {

    /**
     * Gives each test a fresh directory that JUnit deletes afterwards.
     */
    @Rule
    public TemporaryFolder temp = new TemporaryFolder();
    private File folder;

    @Before
    public void setUp() throws Exception {
        // The library and its proxy are process singletons; each test starts with new ones.
        resetLibrary();
        // Without scoped storage the page lists the file system itself.
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        // Every file is one byte long, so it is not empty. notes.txt is not a media file, so it
        // should not appear in the listing.
        folder = temp.newFolder("media");
        Files.write(new File(folder, "song.mp3").toPath(), new byte[] {1});
        Files.write(new File(folder, "clip.mp4").toPath(), new byte[] {1});
        Files.write(new File(folder, "notes.txt").toPath(), new byte[] {1});
        new File(folder, "Holiday").mkdir();
    }

    private FileExplorerFragment launch(File dir) {
        // With these extras the activity opens directly on the given path.
        Intent intent = new Intent().putExtra("isSpecificFolder", true).putExtra("fileName", dir.getPath());
        AppCompatActivity activity = Robolectric.buildActivity(FileExplorerActivity.class, intent).setup().get();
        // The folder loads 100 ms after the page starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // The page is looked up by the fragment tag that the activity gives it.
        return (FileExplorerFragment) activity.getSupportFragmentManager().findFragmentByTag("fileexplorer");
    }

    /**
     * Runs at most 200 rounds. Each round moves the main looper 50 ms of simulated time ahead and
     * sleeps 5 ms of real time, so background work can post results. The final assertion fails the
     * test if the condition never became true.
     */
    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(5);
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * Collects the file names in adapter order, so tests can check both membership and position.
     */
    private static List<String> names(FileExplorerFragment page) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < page.adapter.getItemCount(); i++) names.add(page.adapter.getItem(i).getFile().getName());
        return names;
    }

    @Test
    public void folderListsItsMediaFilesAndSubfoldersOnly() throws Exception {
        FileExplorerFragment page = launch(folder);
        waitFor(() -> page.adapter.getItemCount() > 0);
        List<String> names = names(page);
        // Three entries are expected: Holiday, song.mp3 and clip.mp4. The text file is filtered
        // out.
        assertEquals(3, names.size());
        // Folders come first.
        assertEquals("Holiday", names.get(0));
        assertTrue(names.containsAll(List.of("song.mp3", "clip.mp4")));
    }

    @Test
    public void backFromASubfolderReturnsToItsParent() throws Exception {
        FileExplorerFragment page = launch(new File(folder, "Holiday"));
        // currentPath is set asynchronously, so it may still be null before the load.
        waitFor(() -> page.currentPath != null && page.currentPath.endsWith("Holiday"));

        // isActive() acts as the page's back step here. It must return true, meaning it handled
        // the step itself, and the path then moves to the parent folder.
        assertTrue(page.isActive());
        waitFor(() -> folder.getPath().equals(page.currentPath));
        waitFor(() -> names(page).contains("song.mp3"));
    }

    @Test
    public void starredFolderIsListedInTheRoot() throws Exception {
        FileExplorerFragment page = launch(folder);
        waitFor(() -> folder.getPath().equals(page.currentPath));

        // Stars the current folder before climbing, so the root listing includes it as a
        // favourite.
        page.getView().findViewById(R.id.button_favorite).performClick();
        // Back climbs to the file system root, which lists the storage and favourite folders.
        while (!FileExplorerContract.ROOT_PATH.equals(page.currentPath)) {
            // Each back step must change the path. Otherwise waitFor fails instead of the loop
            // spinning forever.
            String before = page.currentPath;
            assertTrue(page.isActive());
            waitFor(() -> !before.equals(page.currentPath));
        }
        waitFor(() -> names(page).contains("media"));
        // The favourite entry is compared by canonical path, so a temporary folder reached through
        // a symbolic link still matches.
        String canonical = folder.getCanonicalPath();
        boolean listed = false;
        for (int i = 0; i < page.adapter.getItemCount(); i++) {
            listed |= page.adapter.getItem(i).getFile().getPath().equals(canonical);
        }
        assertTrue(listed);
    }

    @Test
    public void deleteConfirmedAfterTheFolderReloadsDeletesTheChosenFile() throws Exception {
        FileExplorerFragment page = launch(folder);
        waitFor(() -> names(page).contains("song.mp3"));
        RecyclerView list = findView(page.getView(), RecyclerView.class);
        // The row is found by name, because the order of files after the folders is not fixed.
        int chosen = names(page).indexOf("song.mp3");
        list.findViewHolderForAdapterPosition(chosen).itemView.findViewById(R.id.button_more).performClick();
        clickPopupItem(R.id.action_delete);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();

        // The folder reloads in another order while the dialog is open, as after a library scan.
        int count = page.adapter.getItemCount();
        List<FileItem> reloaded = new ArrayList<>();
        // Builds a rotated copy of the list. With three items, i = 1, 2, 3 takes positions 1, 2
        // and 0, so every item moves one place. The position first chosen now points at another
        // file, and the dialog has to delete the file that was chosen, not whatever sits at that
        // position.
        for (int i = 1; i <= count; i++) reloaded.add(new FileItem(page.adapter.getItem(i % count).getFile()));
        page.showItems(reloaded);
        // Lets the adapter apply the new list before the dialog is confirmed.
        shadowOf(Looper.getMainLooper()).idle();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Only song.mp3 may vanish. The other file and the folder must stay.
        waitFor(() -> !new File(folder, "song.mp3").exists());
        assertTrue(new File(folder, "clip.mp4").exists());
        assertTrue(new File(folder, "Holiday").exists());
    }

    @Test
    public void bannerSetupPendingAtDestroyNeverRuns() throws Exception {
        // The ad-free period ends 300 ms from now, so the banner waits on its timer to set up.
        PrefUtils.putString(RuntimeEnvironment.getApplication(), "noad.start_time",
                String.valueOf(System.currentTimeMillis() - 300_000 + 300));
        Intent intent = new Intent().putExtra("isSpecificFolder", true).putExtra("fileName", folder.getPath());
        ActivityController<FileExplorerActivity> controller = Robolectric.buildActivity(FileExplorerActivity.class, intent).setup();
        // The activity's private banner object is read by reflection, so its layout field can be
        // checked after destroy.
        Field widget = FileExplorerActivity.class.getDeclaredField("widget");
        widget.setAccessible(true);
        Object banner = widget.get(controller.get());
        // The activity is destroyed while the banner's timer is still pending.
        controller.pause().stop().destroy();

        // Waits 600 ms of real time, past the 300 ms deadline, then runs any tasks posted to the
        // main looper.
        Thread.sleep(600);
        shadowOf(Looper.getMainLooper()).idle();
        Field adLayout = banner.getClass().getDeclaredField("adLayout");
        adLayout.setAccessible(true);
        // A null adLayout shows that the banner setup never ran after destroy.
        assertNull(adLayout.get(banner));
    }
}
