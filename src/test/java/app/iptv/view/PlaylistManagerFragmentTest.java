/*
 * Robolectric tests for PlaylistManagerFragment. setUp registers a VIDEO playlist named Trip with
 * two entries through StoreProvider's MediaDatabaseProxy, then hosts the page. The page loads its
 * rows asynchronously, so row() polls until a position is bound. itemMenuAction runs the private
 * onItemMenuAction by reflection on row 0, which reaches the info and delete actions without
 * opening the popup menu.
 */
package app.iptv.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static app.testing.TestSupport.waitFor;

import android.content.Context;
import android.content.DialogInterface;
import android.view.MenuItem;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.media.MediaType;
import app.media.PlaylistStore;
import app.media2.MediaDatabaseProxy;
import app.media2.StoreProvider;
import app.playlist.M3uPlaylist;
import app.playlist.PlaylistEntry;
import com.dalbefen.ffplayer.R;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.GregorianCalendar;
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
 * The Playlists page lists the playlists registered through the data layer.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerFragmentTest {

    private PlaylistManagerFragment page;

    @Before
    public void setUp() throws Exception {
        // Legacy external storage, under which the playlist file lives at the path
        // M3uPlaylist.getPlaylistFile returns.
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        Context context = RuntimeEnvironment.getApplication();
        MediaDatabaseProxy store = StoreProvider.getStore(context);
        List<PlaylistEntry> entries = new ArrayList<>();
        entries.add(new PlaylistEntry("/sdcard/Clips/a.mp4"));
        entries.add(new PlaylistEntry("/sdcard/Clips/b.mp4"));
        // Registers the name and media type first; savePlaylistItems then writes the two entries
        // that the row's count reflects.
        store.updateMediaType("Trip", MediaType.VIDEO, MediaType.VIDEO, false);
        store.savePlaylistItems("Trip", MediaType.VIDEO, false, entries);

        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, PlaylistManagerFragment.newInstance(), "playlists").commitNow();
        // Kept so tests can read its view and context and invoke its private menu handler.
        page = (PlaylistManagerFragment) activity.getSupportFragmentManager().findFragmentByTag("playlists");
    }

    private RecyclerView list() {
        return page.getView().findViewById(R.id.recycler_view);
    }

    /**
     * Polls until the row is bound, then looks it up again; waitFor does not return the holder.
     */
    private RecyclerView.ViewHolder row(int position) throws Exception {
        waitFor(() -> list().findViewHolderForAdapterPosition(position) != null);
        return list().findViewHolderForAdapterPosition(position);
    }

    @Test
    public void aSavedPlaylistShowsWithItsItemCount() throws Exception {
        RecyclerView.ViewHolder row = row(0);
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("Trip", ((TextView) row.itemView.findViewById(R.id.text_title)).getText().toString());
        // The expected text is the count followed by the VIDEO count label for 2, in square
        // brackets.
        String count = "[2 " + MediaType.VIDEO.getCountLabel(page.getContext(), 2) + "]";
        assertEquals(count, ((TextView) row.itemView.findViewById(R.id.text_desc)).getText().toString());
    }

    private void itemMenuAction(int id) throws Exception {
        row(0);
        // The lookup needs the exact parameter types (MenuItem, int); any other signature throws
        // NoSuchMethodException.
        Method action = PlaylistManagerFragment.class.getDeclaredMethod("onItemMenuAction", MenuItem.class, int.class);
        action.setAccessible(true);
        // The int argument 0 is the adapter position of the Trip row.
        action.invoke(page, new RoboMenuItem(id), 0);
    }

    @Test
    public void infoShowsTheCreationTimeOnA24HourClock() throws Exception {
        // GregorianCalendar months start at 0, so 0 is January; hour 16 is chosen to tell a
        // 24-hour clock apart from a 12-hour one.
        M3uPlaylist.getPlaylistFile("Trip", false).setLastModified(new GregorianCalendar(2026, 0, 2, 16, 48, 5).getTimeInMillis());
        itemMenuAction(R.id.action_info);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        String message = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Passing the message as the assertion text shows the whole dialog text when the check
        // fails.
        assertTrue(message, message.contains("2026-01-02 16:48:05"));
    }

    @Test
    public void deleteAfterConfirmationRemovesThePlaylist() throws Exception {
        itemMenuAction(R.id.action_delete);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The positive button confirms the delete.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

        // Deletion runs asynchronously; the test waits for the list to empty before checking the
        // store.
        waitFor(() -> list().getAdapter().getItemCount() == 0);
        assertFalse(PlaylistStore.getPlaylistNameSet().contains("Trip"));
        // The playlist's file is removed as well as its registry entry.
        assertFalse(M3uPlaylist.getPlaylistFile("Trip", false).exists());
    }
}
