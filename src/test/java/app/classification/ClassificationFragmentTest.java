/*
 * Drives MainActivity's Video page through a storage scan and through regrouping. setUp leaves a
 * Movies folder with two one-byte mp4 files on legacy external storage. openVideos switches the
 * main screen to the Video page and returns its fragment, found by the page title. One test starts
 * the scan from the page's dialog and follows the resulting folder group into its files. The other
 * scans first, changes the grouping from the toolbar popup, and checks that a new activity keeps
 * that grouping.
 */
package app.classification;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static app.testing.TestSupport.findView;
import static app.testing.TestSupport.resetLibrary;
import static app.testing.TestSupport.scanWhileIdling;
import static app.testing.TestSupport.waitFor;

import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.category.ui.CategoryFragment;
import app.media2.StoreProvider;
import com.dalbefen.ffplayer.R;
import com.dalbefen.nxplayer.mainui.MainActivity;

import java.io.File;
import java.nio.file.Files;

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
 * The Video page of the main screen: scanning a storage volume, its folder groups, and a group's
 * files.
 */
@RunWith(RobolectricTestRunner.class)
public class ClassificationFragmentTest {

    private File movies;

    @Before
    public void setUp() throws Exception {
        // The library and its proxy are process singletons; each test starts with new ones.
        resetLibrary();
        // Legacy storage lets the files be written straight under the external storage directory,
        // which the scan dialog offers as a volume.
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        movies = new File(Environment.getExternalStorageDirectory(), "Movies");
        movies.mkdirs();
        Files.write(new File(movies, "a.mp4").toPath(), new byte[] {1});
        Files.write(new File(movies, "b.mp4").toPath(), new byte[] {1});
    }

    private static RecyclerView list(Fragment page) {
        return page.getView().findViewById(R.id.recycler_view);
    }

    private static ClassificationFragment openVideos(MainActivity activity) {
        activity.onNavigationItemSelected(new RoboMenuItem(R.id.action_video));
        // Idling the main looper runs the fragment transaction that the navigation started, so the
        // tag lookup finds the page.
        shadowOf(Looper.getMainLooper()).idle();
        return (ClassificationFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(activity.getString(R.string.title_videos));
    }

    private static String firstTitle(Fragment page) throws Exception {
        // The first row's holder appears only after the list lays it out, so the helper waits
        // before reading its title.
        waitFor(() -> list(page).findViewHolderForAdapterPosition(0) != null);
        return ((TextView) list(page).findViewHolderForAdapterPosition(0).itemView
                .findViewById(R.id.text_title)).getText().toString();
    }

    @Test
    public void scannedFolderShowsAsAGroupThatOpensItsFiles() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ClassificationFragment page = openVideos(activity);

        // Scan media: choose the storage volume in the dialog and start.
        page.onOptionsItemSelected(new RoboMenuItem(R.id.action_scanmedia));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView choices = dialog.getListView();
        String volume = Environment.getExternalStorageDirectory().getPath();
        // The dialog lists volumes by path. The index stays -1 if the external storage path is not
        // among them, and the assertion below rejects that case.
        int index = -1;
        for (int i = 0; i < choices.getCount(); i++) {
            if (volume.equals(choices.getItemAtPosition(i).toString())) index = i;
        }
        assertTrue(index >= 0);
        // Clicking the item selects the volume, and the positive button then starts the scan.
        choices.performItemClick(choices.getChildAt(index), index, index);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // The scan's results arrive later: the first wait is for the group to reach the adapter,
        // the second for its row to be laid out.
        waitFor(() -> list(page).getAdapter().getItemCount() > 0);
        waitFor(() -> list(page).findViewHolderForAdapterPosition(0) != null);
        RecyclerView.ViewHolder row = list(page).findViewHolderForAdapterPosition(0);
        assertEquals("Movies", ((TextView) row.itemView.findViewById(R.id.text_title)).getText().toString());
        // Both files of the folder are counted in the group's description.
        assertEquals("[2 videos]", ((TextView) row.itemView.findViewById(R.id.text_desc)).getText().toString());

        // Tapping the group opens its files.
        row.itemView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The opened file list is found by the group's title as its fragment tag.
        Fragment files = activity.getSupportFragmentManager().findFragmentByTag("Movies");
        assertTrue(files instanceof CategoryFragment);
        waitFor(() -> list(files).getAdapter().getItemCount() == 2);
    }

    @Test
    public void groupingChosenFromTheToolbarRegroupsThePageAndIsKept() throws Exception {
        // This scan runs before the activity exists, so the page starts from a filled library
        // without using the dialog.
        scanWhileIdling(StoreProvider.getStore(RuntimeEnvironment.getApplication()), movies.getCanonicalPath());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ClassificationFragment page = openVideos(activity);
        assertEquals("Movies", firstTitle(page));

        page.getView().findViewById(R.id.button_category).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView menu = findView(popup.getContentView(), ListView.class);
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            // Menu items are matched by their shown title against the file-type string, and every
            // match is clicked.
            if (((MenuItem) menu.getAdapter().getItem(i)).getTitle().toString().equals(activity.getString(R.string.filetype))) {
                menu.performItemClick(null, i, menu.getAdapter().getItemId(i));
            }
        }
        // Waiting for the first title to change from "Movies" stops the check below from reading a
        // row of the old grouping.
        waitFor(() -> list(page).findViewHolderForAdapterPosition(0) != null && !"Movies".equals(
                ((TextView) list(page).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.text_title)).getText().toString()));
        assertEquals("mp4", firstTitle(page));

        // The Video page opens grouped by file type from then on.
        assertEquals("mp4", firstTitle(openVideos(Robolectric.buildActivity(MainActivity.class).setup().get())));
    }
}
