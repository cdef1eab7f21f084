/*
 * Checks that PickActivity, opened for a video GET_CONTENT request, returns the chosen file. The
 * test writes a movie into external storage, scans its folder into the library and fetches the
 * video folder groups. It then opens the first group as a sub-page, clicks its first row and reads
 * the activity's result.
 */
package com.dalbefen.nxplayer.picker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static app.testing.TestSupport.scanWhileIdling;
import static app.testing.TestSupport.waitFor;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import androidx.recyclerview.widget.RecyclerView;

import app.category.ui.CategoryFragment;
import app.media.MediaType;
import app.media.model.MediaItem;
import app.media2.MediaDatabaseProxy;
import app.media2.StoreProvider;
import app.sorting.CategoryType;

import com.dalbefen.ffplayer.R;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PickActivityTest {

    /**
     * Returns null until the category page and its view exist, so waitFor can poll it without a
     * null pointer exception.
     */
    private static RecyclerView files(PickActivity activity) {
        CategoryFragment page = (CategoryFragment) activity.getSupportFragmentManager().findFragmentByTag("category");
        return page == null || page.getView() == null ? null : page.getView().findViewById(R.id.recycler_view);
    }

    @Test
    public void pickerReturnsThePickedFilesUri() throws Exception {
        // Legacy storage lets the scan read the folder on disk.
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        File folder = new File(Environment.getExternalStorageDirectory(), "Movies");
        folder.mkdirs();
        File movie = new File(folder, "holiday.mp4");
        Files.write(movie.toPath(), new byte[] {1});

        Intent request = new Intent(Intent.ACTION_GET_CONTENT).setType("video/*");
        PickActivity activity = Robolectric.buildActivity(PickActivity.class, request).setup().get();

        // Scan the folder into the library, then open its group as the classification page does.
        MediaDatabaseProxy store = StoreProvider.getStore(activity);
        // Scans while idling, so the library write finishes before the groups are fetched.
        scanWhileIdling(store, folder.getPath());
        List<MediaItem> groups = new ArrayList<>();
        store.fetchMediaAsync(MediaType.VIDEO, CategoryType.FOLDER, items -> groups.addAll(items));
        // The callback fills the list asynchronously, so the test waits until a group has arrived.
        waitFor(() -> !groups.isEmpty());
        activity.showCategory(groups.get(0));

        // Waits until the first row is laid out and has a view holder that can be clicked.
        waitFor(() -> files(activity) != null && files(activity).findViewHolderForAdapterPosition(0) != null);
        files(activity).findViewHolderForAdapterPosition(0).itemView.performClick();

        // One click on the row finishes the picker with RESULT_OK.
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The result URI's path is the movie's file path.
        assertEquals(movie.getPath(), shadowOf(activity).getResultIntent().getData().getPath());
    }
}
