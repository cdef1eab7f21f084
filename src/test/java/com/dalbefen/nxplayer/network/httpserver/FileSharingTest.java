/*
 * Tests media sharing over HTTP. Each test writes files under external storage, scans chosen
 * folders into the media library and starts HttpFileService through LoopbackSharing, with the
 * server bound to loopback on a free port. It then sends GET requests. The tests check the start
 * switch, byte ranges, 403 refusals for files that are not shared or were deleted, the root and
 * per-item playlists, the app id command, types switched off in the settings, malformed item
 * names, and playlist thumbnails.
 */
package com.dalbefen.nxplayer.network.httpserver;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static app.testing.TestSupport.resetLibrary;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.widget.Switch;

import androidx.appcompat.app.AppCompatActivity;

import app.media.MediaType;
import app.media.PrefUtils;
import app.media2.MediaDatabaseProxy;
import app.media2.StoreProvider;
import app.sorting.CategoryType;
import app.testing.TestSupport;
import com.dalbefen.nxplayer.network.httpserver.command.MediaCategoryManager;
import com.dalbefen.ffplayer.R;
import com.dalbefen.nxplayer.widget.NetworkSharingDialog;

import java.io.File;
import java.io.InputStream;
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
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * File sharing: the sheet's switch starts the service, and its server answers over HTTP on
 * loopback.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowServerConfigCompanion.class)
public class FileSharingTest {

    /**
     * The application context, used for preferences, strings and the media store.
     */
    private Context context;
    private File root;
    /**
     * Kept so tearDown can destroy whatever service a test started.
     */
    private ServiceController<HttpFileService> service;

    @Before
    public void setUp() throws Exception {
        // Legacy storage makes the library read the file system directly.
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        resetLibrary();
        context = RuntimeEnvironment.getApplication();
        root = Environment.getExternalStorageDirectory();
        // A free port is chosen before each test, and url() builds requests from the port stored
        // here.
        ServerConfig.Companion.findFreePort();
    }

    @After
    public void tearDown() {
        // Tests that never start sharing leave the field null.
        if (service != null) service.destroy();
    }

    private File makeFile(String path, byte[] data) throws Exception {
        File file = new File(root, path);
        // Creates missing parent folders, so nested paths such as Music/one.mp3 work on an empty
        // root.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), data);
        return file;
    }

    private void scan(String... folders) throws Exception {
        List<String> paths = new ArrayList<>();
        // Folders are passed in canonical form, so the stored paths match the canonical paths the
        // tests request.
        for (String folder : folders) paths.add(new File(root, folder).getCanonicalPath());
        TestSupport.scan(StoreProvider.getStore(context), paths);
    }

    private void startSharing() throws Exception {
        Intent start = new Intent(context, HttpFileService.class).setAction(HttpFileService.ACTION_START);
        service = LoopbackSharing.start(start);
    }

    @Test
    public void sharingSwitchStartsTheServerWhoseHomeIsTheAudioFolderPage() throws Exception {
        // The sheet is shown over a plain activity. The NoActionBar theme is set before the sheet
        // inflates its views.
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        activity.setTheme(R.style.AppTheme_NoActionBar);
        NetworkSharingDialog sheet = new NetworkSharingDialog(activity, null);
        sheet.show();
        Switch sharing = sheet.getDialog().findViewById(R.id.switch_networksharing);
        assertFalse(sharing.isChecked());
        sharing.performClick();

        // The switch only asks the system to start the service. Robolectric records that request,
        // and the test builds the service from the recorded intent.
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(HttpFileService.ACTION_START, started.getAction());
        service = LoopbackSharing.start(started);
        // Turning sharing on also saves the enable-server preference as true.
        assertTrue(PrefUtils.getBoolean2(context, context.getString(R.string.pref_key_networksharing_enableserver), false));

        LoopbackSharing.Reply home = LoopbackSharing.get("/");
        assertEquals(200, home.status);
        // The home page marks the audio folder link as active.
        assertTrue(home.text().contains("<a class=\"active\" href=\"/audio/folder\">"));
    }

    @Test
    public void rangeRequestForASharedFileAnswersThoseBytes() throws Exception {
        byte[] data = new byte[100];
        // Each byte holds its own index, so the range 10-19 must return the values 10 to 19.
        for (int i = 0; i < data.length; i++) data[i] = (byte) i;
        File song = makeFile("Music/one.mp3", data);
        scan("Music");
        startSharing();

        LoopbackSharing.Reply part = LoopbackSharing.get(song.getCanonicalPath(), "Range", "bytes=10-19");
        assertEquals(206, part.status);
        // The Content-Range header has the form first-last/total: 10 to 19 out of 100 bytes.
        assertEquals("bytes 10-19/100", part.headers.get("Content-Range").get(0));
        byte[] expected = new byte[10];
        System.arraycopy(data, 10, expected, 0, 10);
        assertArrayEquals(expected, part.body);

        // Byte 100 lies past the last byte, 99, so the range cannot be satisfied and the server
        // answers 416.
        assertEquals(416, LoopbackSharing.get(song.getCanonicalPath(), "Range", "bytes=100-").status);
        // notes.txt is written after the scan and is not a media file, so it is refused.
        assertEquals(403, LoopbackSharing.get(makeFile("Music/notes.txt", data).getCanonicalPath()).status);
        // A media file outside the library was never shared.
        assertEquals(403, LoopbackSharing.get(makeFile("Other/two.mp3", data).getCanonicalPath()).status);
        // A shared file deleted since is refused, not answered with an empty page.
        song.delete();
        // Deleting the file after the scan makes the same path answer 403.
        assertEquals(403, LoopbackSharing.get(song.getCanonicalPath()).status);
    }

    @Test
    public void rootPlaylistListsTheSharedSections() throws Exception {
        makeFile("Music/one.mp3", new byte[] {1});
        makeFile("Movies/clip.mp4", new byte[] {1});
        scan("Music", "Movies");
        startSharing();

        // Only audio and video files were scanned, so the root playlist links to those two
        // sections and not to images.
        String m3u = LoopbackSharing.get("/playlist.m3u").text();
        assertTrue(m3u.contains(LoopbackSharing.url("/audio/playlist.m3u")));
        assertTrue(m3u.contains(LoopbackSharing.url("/video/playlist.m3u")));
        assertFalse(m3u.contains("/image/playlist.m3u"));
    }

    @Test
    public void categoryPathForRemotePlayIsARouteOfTheServer() throws Exception {
        makeFile("Music/one.mp3", new byte[] {1});
        scan("Music");
        startSharing();

        List<app.media.model.MediaItem> folders = new ArrayList<>();
        MediaDatabaseProxy store = StoreProvider.getStore(context);
        store.fetchMediaAsync(MediaType.AUDIO, CategoryType.FOLDER, items -> folders.addAll(items));
        // Turns the first audio folder group into the server route that remote play would request.
        String path = new MediaCategoryManager(store).getCategoryPath(folders.get(0));
        // The route ends in a numbered segment, Music_1. The forbidden-name test relies on that
        // number.
        assertEquals("/audio/folder/Music_1/playlist.m3u", path);
        // The folder's playlist lists the scanned file by its canonical path.
        assertTrue(LoopbackSharing.get(path).text().contains(new File(root, "Music/one.mp3").getCanonicalPath()));
    }

    @Test
    public void appIdCommandAnswersTheAppType() throws Exception {
        startSharing();
        // The reply body is exactly the app_type string.
        assertEquals(context.getString(R.string.app_type), LoopbackSharing.get("/COMMAND/appid").text());
    }

    @Test
    public void switchedOffTypeAnswersNotAllowed() throws Exception {
        makeFile("Music/one.mp3", new byte[] {1});
        scan("Music");
        // Audio sharing is switched off before the service starts.
        PrefUtils.putBoolean(context, context.getString(R.string.pref_key_whattoshare_audio), false);
        startSharing();

        String page = LoopbackSharing.get("/audio/folder").text();
        // The section page still loads but shows the not-allowed message. Everything else in the
        // section answers 403.
        assertTrue(page.contains(context.getString(R.string.notallowedtoaccess)));
        assertEquals(403, LoopbackSharing.get("/audio/folder/playlist.m3u").status);
        // An item's own page and playlist are refused too.
        assertEquals(403, LoopbackSharing.get("/audio/folder/Music_1").status);
        assertEquals(403, LoopbackSharing.get("/audio/folder/Music_1/playlist.m3u").status);
        assertEquals(403, LoopbackSharing.get(new File(root, "Music/one.mp3").getCanonicalPath()).status);
    }

    @Test
    public void itemNameWithoutNumberAnswersForbidden() throws Exception {
        makeFile("Music/one.mp3", new byte[] {1});
        scan("Music");
        startSharing();

        // A name without the numbered suffix, or with a suffix that is not a number, is refused
        // instead of being looked up.
        assertEquals(403, LoopbackSharing.get("/audio/folder/Music/playlist.m3u").status);
        assertEquals(403, LoopbackSharing.get("/audio/folder/Music_x/playlist.m3u").status);
    }

    @Test
    public void thumbnailOfAPlaylistIsThePlaceholder() throws Exception {
        // The playlist file is not scanned. The thumbnail route takes the file's absolute path
        // after /thumbnail.
        File list = makeFile("Music/list.m3u", "#EXTM3U\n".getBytes());
        startSharing();

        LoopbackSharing.Reply thumb = LoopbackSharing.get("/thumbnail" + list.getCanonicalPath());
        assertEquals(200, thumb.status);
        try (InputStream asset = context.getAssets().open("placeholder.jpg")) {
            // A playlist's thumbnail must be byte for byte the bundled placeholder.jpg asset.
            assertArrayEquals(asset.readAllBytes(), thumb.body);
        }
    }
}
