/*
 * Runs this app's HTTP file service on the loopback interface and points the Remote page at it, so
 * the page browses the same library the test has just filled. setUp drops the library singletons,
 * writes two MP3 files into My_Music, scans that folder, chooses a free port, starts the service
 * and stores host and port in the remote.ip preference. The page is always opened through
 * MainActivity's navigation. Its first level lists audio folders; clicking one opens that folder's
 * M3U as a list of files. Tests cover that listing, the download action from a row's popup menu,
 * and the player controller shown under the television qualifier. tearDown stops the service.
 */
package app.remote;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static app.testing.TestSupport.findView;
import static app.testing.TestSupport.resetLibrary;
import static app.testing.TestSupport.scan;
import static app.testing.TestSupport.waitFor;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.media.MediaType;
import app.media.PrefUtils;
import app.media2.StoreProvider;
import app.playlist.PlaylistGroup;
import com.dalbefen.ffplayer.R;
import com.dalbefen.nxplayer.mainui.MainActivity;
import com.dalbefen.nxplayer.network.httpserver.HttpFileService;
import com.dalbefen.nxplayer.network.httpserver.LoopbackSharing;
import com.dalbefen.nxplayer.network.httpserver.ServerConfig;
import com.dalbefen.nxplayer.network.httpserver.ShadowServerConfigCompanion;
import com.dalbefen.nxplayer.player.audio.AudioPlaybackService;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The Remote page browsing, downloading from and controlling a server of this app that runs on
 * this machine (127.0.0.1).
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServerConfigCompanion.class)
public class RemoteExplorerFragmentTest {

    private Context context;
    private File song;
    /**
     * Controller of the service started in setUp and destroyed in tearDown, so each test runs its
     * own server.
     */
    private ServiceController<HttpFileService> sharing;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        // Starting from new singletons keeps earlier tests' files out of the library, so the first
        // level shows only My_Music.
        resetLibrary();
        context = RuntimeEnvironment.getApplication();
        File folder = new File(Environment.getExternalStorageDirectory(), "My_Music");
        folder.mkdirs();
        song = new File(folder, "one.mp3");
        // Four bytes, the length the download test polls for before comparing contents.
        Files.write(song.toPath(), new byte[] {1, 2, 3, 4});
        // The second file makes the folder count 2 and the opened folder list two rows.
        Files.write(new File(folder, "two.mp3").toPath(), new byte[] {5});

        // The canonical path is used here and in the file URLs the page is expected to show; scan
        // blocks without running the main looper.
        scan(StoreProvider.getStore(context), Collections.singletonList(folder.getCanonicalPath()));

        // Called before the service starts and before the port is read into the preference below.
        ServerConfig.Companion.findFreePort();
        sharing = LoopbackSharing.start(new Intent(context, HttpFileService.class).setAction(HttpFileService.ACTION_START));
        // The page connects to the host and port stored under this key.
        PrefUtils.putString(context, "remote.ip", "127.0.0.1:" + ServerConfig.Companion.getServerPort());
    }

    @After
    public void tearDown() {
        sharing.destroy();
    }

    private RemoteExplorerFragment openRemotePage() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Choosing the Remote navigation item adds the page; idling the looper lets that
        // transaction run before the lookup by tag.
        activity.onNavigationItemSelected(new RoboMenuItem(R.id.action_remote));
        shadowOf(Looper.getMainLooper()).idle();
        return (RemoteExplorerFragment) activity.getSupportFragmentManager()
                .findFragmentByTag(activity.getString(R.string.remote));
    }

    private static RecyclerView list(RemoteExplorerFragment page) {
        return page.getView().findViewById(R.id.recycler_view);
    }

    private static PlaylistGroup row(RemoteExplorerFragment page, int position) {
        return ((RemoteExplorerFragment.RemoteItemAdapter) list(page).getAdapter()).getItem(position);
    }

    private static RecyclerView.ViewHolder shownRow(RemoteExplorerFragment page, int position) throws Exception {
        // Waits until the row has a bound view, so callers can click it or read its views.
        waitFor(() -> list(page).findViewHolderForAdapterPosition(position) != null);
        return list(page).findViewHolderForAdapterPosition(position);
    }

    private RemoteExplorerFragment openFolderPage() throws Exception {
        RemoteExplorerFragment page = openRemotePage();
        // The first level holds the single My_Music folder; clicking it loads the folder's two
        // files.
        waitFor(() -> list(page).getAdapter().getItemCount() == 1);
        shownRow(page, 0).itemView.performClick();
        waitFor(() -> list(page).getAdapter().getItemCount() == 2);
        return page;
    }

    @Test
    public void remoteAudioFoldersAreListed() throws Exception {
        RemoteExplorerFragment page = openRemotePage();
        waitFor(() -> list(page).getAdapter().getItemCount() == 1);
        assertEquals("My_Music", row(page, 0).getTitle());
        // A folder row points at the server's playlist.m3u for that folder, not at a local path.
        assertEquals(LoopbackSharing.url("/audio/folder/My_Music_1/playlist.m3u"), row(page, 0).getFirstPath());
        // The description is the file count in brackets, using the audio count label for 2.
        assertEquals("[2 " + MediaType.AUDIO.getCountLabel(context, 2) + "]", ((TextView) shownRow(page, 0).itemView.findViewById(R.id.text_desc)).getText().toString());
    }

    @Test
    public void remoteM3uOpensAsAFolderAndBackReturns() throws Exception {
        RemoteExplorerFragment page = openFolderPage();
        // File rows point at the server URL of each file's canonical path.
        assertEquals(LoopbackSharing.url(song.getCanonicalPath()), row(page, 0).getFirstPath());

        // isActive() is asserted true, after which the list is expected to return to the single
        // folder row.
        assertTrue(page.isActive());
        waitFor(() -> list(page).getAdapter().getItemCount() == 1);
        assertEquals("My_Music", row(page, 0).getTitle());
    }

    @Test
    public void downloadLandsInDownloads() throws Exception {
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // The Downloads folder is created first, so the download has somewhere to land.
        downloads.mkdirs();
        RemoteExplorerFragment page = openFolderPage();

        ImageButton more = shownRow(page, 0).itemView.findViewById(R.id.button_more);
        more.performClick();
        // The row's menu offers Download for a file of the remote host; choose it.
        PopupWindow menu = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        ListView items = findView(menu.getContentView(), ListView.class);
        // index stays -1 if the menu has no Download entry, and the assertion below then fails.
        int index = -1;
        for (int i = 0; i < items.getAdapter().getCount(); i++) {
            if (((MenuItem) items.getAdapter().getItem(i)).getItemId() == R.id.action_download) index = i;
        }
        assertTrue(index >= 0);
        items.performItemClick(null, index, 0);

        File landed = new File(downloads, "one.mp3");
        // The copy is polled until it reaches the four bytes of one.mp3; only then are the
        // contents compared.
        waitFor(() -> landed.length() == 4);
        assertArrayEquals(Files.readAllBytes(song.toPath()), Files.readAllBytes(landed.toPath()));
    }

    @Test
    @Config(qualifiers = "television")
    public void remoteControllerShowsThePlayingPlayersState() throws Exception {
        // Every media source reports a 60000 ms duration and no preparation delay, so the player
        // can start on the dummy MP3.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // The service is only created, not started; the test drives it directly.
        ServiceController<AudioPlaybackService> audio = Robolectric.buildService(AudioPlaybackService.class).create();
        assertTrue(audio.get().selectTrack(song.getCanonicalPath()));
        waitFor(() -> audio.get().isPlaying());
        // The track title is read from the service, so the page can be checked against whatever
        // title it derived.
        String title = audio.get().getTrack().getTitle();

        RemoteExplorerFragment page = openRemotePage();
        TextView shownTitle = page.getView().findViewById(R.id.title);
        // The page shows the player's state through the server, so the title is polled until it
        // matches.
        waitFor(() -> title.equals(shownTitle.getText().toString()));
        ImageButton playPause = page.getView().findViewById(R.id.pauseplay);
        // While playing, the play/pause button shows the pause icon.
        assertEquals(android.R.drawable.ic_media_pause, shadowOf(playPause.getDrawable()).getCreatedFromResId());

        // The controller's pause reaches the player through playcontrol/pause.
        playPause.performClick();
        // Once the player stops, the audio service is destroyed so it does not outlive the test.
        waitFor(() -> !audio.get().isPlaying());
        audio.destroy();
    }
}
