/*
 * Stores a stream playlist named Live with four entries, two sharing one channel id, saves the
 * name sort, then opens the editor fragment on that list in a bare activity. The shared opener
 * leaves the list bound with three rows, and the activity in a field for the play test. One test
 * reads the row titles in order. The other presses play all and reads back the temporary M3U file
 * the player is started with.
 */
package app.playlist2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static app.testing.TestSupport.waitFor;

import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.media.MediaType;
import app.media.model.MediaFilter;
import app.media2.MediaDatabaseProxy;
import app.media2.StoreProvider;
import app.playlist.M3uPlaylist;
import app.playlist.PlaylistEntry;
import app.sorting.PlaylistSort;
import com.dalbefen.ffplayer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The playlist editor shows a playlist's entries grouped by channel and sorted as chosen.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistEditorFragmentTest {

    /**
     * The URL is built from the title with spaces turned to underscores, so "Alpha HD" and "Alpha
     * SD" get distinct paths even though they share the channel id "a".
     */
    private static PlaylistEntry channel(String id, String title) {
        PlaylistEntry entry = new PlaylistEntry("http://127.0.0.1:9/" + title.replace(' ', '_'));
        entry.hasInfo = true;
        entry.tvgId = id;
        entry.title = title;
        entry.duration = -1;
        return entry;
    }

    /**
     * Set by openLiveSortedByName; the play test needs it to press the button and read the started
     * intent.
     */
    private AppCompatActivity activity;

    private RecyclerView openLiveSortedByName() throws Exception {
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        Context context = RuntimeEnvironment.getApplication();
        MediaDatabaseProxy store = StoreProvider.getStore(context);
        List<PlaylistEntry> entries = new ArrayList<>();
        entries.add(channel("z", "Zeta"));
        // This entry and the next share id "a", so the four saved entries are expected to show as
        // three rows.
        entries.add(channel("a", "Alpha HD"));
        entries.add(channel("a", "Alpha SD"));
        entries.add(channel("m", "Mid"));
        store.updateMediaType("Live", MediaType.STREAM, MediaType.STREAM, false);
        store.savePlaylistItems("Live", MediaType.STREAM, false, entries);
        // Saved before the fragment opens, since nothing later in the tests chooses a sort.
        PlaylistSort.Companion.save(context, PlaylistSort.NAME);

        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The filter names the same list and media types the entries were saved under, so the
        // editor loads exactly these entries.
        MediaFilter filter = new MediaFilter("Live", 4, false, MediaType.STREAM, MediaType.STREAM);
        activity.getSupportFragmentManager().beginTransaction()
                .add(android.R.id.content, PlaylistEditorFragment.newInstance(filter), "editor").commitNow();
        PlaylistEditorFragment page =
                (PlaylistEditorFragment) activity.getSupportFragmentManager().findFragmentByTag("editor");
        RecyclerView list = page.getView().findViewById(R.id.recycler_view);
        // Waiting for the holder at position 2 as well as the count makes sure every row has a
        // bound view before its title is read.
        waitFor(() -> list.getAdapter().getItemCount() == 3 && list.findViewHolderForAdapterPosition(2) != null);
        return list;
    }

    @Test
    public void entriesOfOneChannelAreGroupedAndGroupsSortByName() throws Exception {
        RecyclerView list = openLiveSortedByName();
        String[] titles = new String[3];
        for (int i = 0; i < 3; i++) {
            titles[i] = ((TextView) list.findViewHolderForAdapterPosition(i).itemView
                    .findViewById(R.id.text_title)).getText().toString();
        }
        // The two "a" entries collapse into one "Alpha" row, and the rows come out by name even
        // though Zeta was saved first.
        assertEquals("Alpha|Mid|Zeta", String.join("|", titles));
    }

    @Test
    public void playAllWithANameSortPlaysTheSortedList() throws Exception {
        openLiveSortedByName();
        activity.findViewById(R.id.button_playall).performClick();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        // The path is built the same way the fragment is expected to name its temporary playlist;
        // the extra only has to start with it.
        String temp = new File(activity.getExternalCacheDir(), "_tempplaylist.m3u").getAbsolutePath();
        assertTrue(intent.getStringExtra("fileName").startsWith(temp));
        List<PlaylistEntry> played = M3uPlaylist.readEntriesFromFile(new File(temp));
        // The first played entry comes from the Alpha group that the name sort put first, not from
        // Zeta, the first one saved.
        assertEquals("Alpha HD", played.get(0).title);
    }
}
