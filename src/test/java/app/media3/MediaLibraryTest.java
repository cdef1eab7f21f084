package app.media3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static app.testing.TestSupport.resetLibrary;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;

import app.media.HistoryStore;
import app.media.MediaItem;
import app.media.MediaType;
import app.media.PlaylistStore;
import app.media.ResumePoint;
import app.media2.MediaDatabase;
import app.media2.MediaDatabaseProxy;
import app.media2.MediaListeners;
import app.media2.StoreProvider;
import app.playlist.PlaylistEntry;
import app.sorting.CategoryType;
import app.testing.TestSupport;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * The media library as the app reaches it, through StoreProvider's MediaDatabaseProxy.
 */
@RunWith(RobolectricTestRunner.class)
public class MediaLibraryTest {

    private Context context;
    private MediaDatabaseProxy store;
    private File root;

    @Before
    public void setUp() throws Exception {
        // Legacy external storage: the path scan runs (it does nothing under scoped storage).
        ShadowEnvironment.setIsExternalStorageLegacy(true);
        // The library and its proxy are process singletons; each test starts with new ones.
        resetLibrary();
        context = RuntimeEnvironment.getApplication();
        store = StoreProvider.getStore(context);
        root = Environment.getExternalStorageDirectory();
    }

    private File makeFile(String path) throws Exception {
        File file = new File(root, path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{1, 2, 3});
        }
        return file;
    }

    private void scan(String... folders) throws Exception {
        List<String> paths = new ArrayList<>();
        for (String folder : folders) {
            paths.add(new File(root, folder).getCanonicalPath());
        }
        TestSupport.scan(store, paths);
    }

    private Map<String, Integer> groups(MediaType type, CategoryType category) {
        Map<String, Integer> counts = new HashMap<>();
        store.fetchMediaAsync(type, category, items -> {
            for (Object item : items) {
                app.media.model.MediaItem group = (app.media.model.MediaItem) item;
                counts.put(group.getPath(), group.getMediaId());
            }
        });
        return counts;
    }

    private String canonical(String path) throws Exception {
        return new File(root, path).getCanonicalPath();
    }

    @Test
    public void scanGroupsFilesByFolderAndFiletype() throws Exception {
        makeFile("Music/one.mp3");
        makeFile("Music/two.mp3");
        makeFile("Music/Live/three.ogg");
        makeFile("Music/cover.jpg");
        makeFile("Music/notes.txt");
        makeFile("Music/.hidden/four.mp3");
        makeFile("Movies/clip.mp4");
        scan("Music", "Movies");

        Map<String, Integer> audioFolders = groups(MediaType.AUDIO, CategoryType.FOLDER);
        assertEquals(1, audioFolders.size());
        assertEquals(Integer.valueOf(2), audioFolders.get(canonical("Music")));
        assertEquals(Integer.valueOf(1), groups(MediaType.IMAGE, CategoryType.FOLDER).get(canonical("Music")));
        assertEquals(Integer.valueOf(1), groups(MediaType.VIDEO, CategoryType.FOLDER).get(canonical("Movies")));

        Map<String, Integer> audioTypes = groups(MediaType.AUDIO, CategoryType.FILETYPE);
        assertEquals(1, audioTypes.size());
        assertEquals(Integer.valueOf(2), audioTypes.get("mp3"));

        // A group's files come back through queryPlaylistCursor and MediaCursor.
        List<app.media.model.MediaItem> found = new ArrayList<>();
        store.fetchMediaAsync(MediaType.AUDIO, CategoryType.FOLDER, items -> found.addAll(items));
        List<String> files = new ArrayList<>();
        for (MediaItem item : store.listPlaylistItems(found.get(0))) {
            files.add(item.getFileName());
        }
        assertEquals(Arrays.asList(canonical("Music/one.mp3"), canonical("Music/two.mp3")), files);
    }

    @Test
    public void scanReadsTagsIntoArtistAndGenreGroups() throws Exception {
        for (String name : new String[]{"one", "two"}) {
            String path = makeFile("Music/" + name + ".mp3").getCanonicalPath();
            ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
        }
        // An ID3 genre code and its name make one group.
        ShadowMediaMetadataRetriever.addMetadata(canonical("Music/one.mp3"), MediaMetadataRetriever.METADATA_KEY_GENRE, "(17)");
        ShadowMediaMetadataRetriever.addMetadata(canonical("Music/two.mp3"), MediaMetadataRetriever.METADATA_KEY_GENRE, "Rock");
        scan("Music");

        assertEquals(Integer.valueOf(2), groups(MediaType.AUDIO, CategoryType.ARTIST).get("Band"));
        Map<String, Integer> genres = groups(MediaType.AUDIO, CategoryType.GENRE);
        assertEquals(1, genres.size());
        assertEquals(Integer.valueOf(2), genres.get("Rock"));
    }

    @Test
    public void libraryRescanOfKnownFoldersAddsNewAndDropsGoneFiles() throws Exception {
        makeFile("Music/one.mp3");
        File gone = makeFile("Music/two.mp3");
        scan("Music");
        assertTrue(gone.delete());
        makeFile("Music/three.mp3");
        makeFile("Music/four.mp3");

        CountDownLatch done = new CountDownLatch(1);
        store.insertHistory(new MediaListeners.HistoryListener() {
            @Override
            public void onHistoryStart() {
                done.countDown();
            }
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));

        assertEquals(Integer.valueOf(3), groups(MediaType.AUDIO, CategoryType.FOLDER).get(canonical("Music")));
        assertTrue(store.listMediaByType("two", MediaType.ANY).isEmpty());
    }

    /**
     * The device's media store: external audio, video and image rows for the files the test made.
     */
    public static class FakeMediaStore extends ContentProvider {
        static final Map<String, List<String>> rows = new HashMap<>();

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[]{"_data", "_id", "relative_path", "_size",
                    "date_modified", "width", "height", "duration", "title", "_display_name", "artist", "album"});
            List<String> paths = rows.get(uri.getPath());
            for (int i = 0; paths != null && i < paths.size(); i++) {
                String path = paths.get(i);
                cursor.addRow(new Object[]{path, i + 1, "Media/", 3, 0, 640, 480, 1000,
                        new File(path).getName(), new File(path).getName(), "Band", "Album"});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void mediaStoreImportCountsEachTypeApart() throws Exception {
        FakeMediaStore.rows.clear();
        FakeMediaStore.rows.put("/external/audio/media",
                Arrays.asList(canonical("Media/a.mp3"), canonical("Media/b.mp3")));
        FakeMediaStore.rows.put("/external/video/media", Arrays.asList(canonical("Media/c.mp4")));
        FakeMediaStore.rows.put("/external/images/media", Arrays.asList(canonical("Media/gone.jpg")));
        makeFile("Media/a.mp3");
        makeFile("Media/b.mp3");
        makeFile("Media/c.mp4");
        Robolectric.setupContentProvider(FakeMediaStore.class, "media");

        Map<MediaType, Integer> reported = new HashMap<>();
        CountDownLatch done = new CountDownLatch(1);
        store.updateHistory(new MediaListeners.HistoryListener() {
            @Override
            public void onHistoryItem(MediaType mediaType, int index) {
                reported.put(mediaType, index);
            }

            @Override
            public void onHistoryStart() {
                done.countDown();
            }
        });
        assertTrue(done.await(20, TimeUnit.SECONDS));

        assertEquals(Integer.valueOf(2), reported.get(MediaType.AUDIO));
        assertEquals(Integer.valueOf(1), reported.get(MediaType.VIDEO));
        assertEquals(Integer.valueOf(0), reported.get(MediaType.IMAGE));
        assertEquals(Integer.valueOf(2), groups(MediaType.AUDIO, CategoryType.ARTIST).get("Band"));
        assertEquals(Integer.valueOf(1), groups(MediaType.VIDEO, CategoryType.FOLDER).get(canonical("Media")));
    }

    @Test
    public void searchByNameFindsMatchingFilesOfEveryType() throws Exception {
        makeFile("Music/song_one.mp3");
        makeFile("Movies/song_two.mp4");
        makeFile("Music/other.mp3");
        scan("Music", "Movies");

        List<String> names = new ArrayList<>();
        for (MediaItem item : store.listMediaByType("song", MediaType.ANY)) {
            names.add(item.getFile().getName());
        }
        assertEquals(Arrays.asList("song_one.mp3", "song_two.mp4"), names);
        assertTrue(store.listMediaByType("nothing", MediaType.ANY).isEmpty());
    }

    @Test
    public void favouriteGroupTogglesAndNotifies() {
        List<app.media.model.MediaItem> changes = new ArrayList<>();
        MediaListeners.PlaybackListener listener = new MediaListeners.PlaybackListener() {
            @Override
            public void onPlaylistChanged(app.media.model.MediaItem playlist) {
                changes.add(playlist);
            }
        };
        store.addPlaybackListener(listener);
        app.media.model.MediaItem group = new app.media.model.MediaItem("Some Artist", 3,
                MediaType.AUDIO, MediaType.AUDIO, CategoryType.ARTIST, "/storage", null, null);

        group.selected = true;
        store.deletePlaylist(group);
        List<app.media.model.MediaItem> favourites = store.listItems(MediaType.AUDIO, CategoryType.ARTIST);
        assertEquals(1, favourites.size());
        assertEquals("Some Artist", favourites.get(0).getPath());
        assertTrue(store.listItems(MediaType.AUDIO, CategoryType.ALBUM).isEmpty());

        group.selected = false;
        store.deletePlaylist(group);
        assertTrue(store.listItems(MediaType.AUDIO, CategoryType.ARTIST).isEmpty());
        assertEquals(2, changes.size());

        // Once removed, the listener hears nothing more.
        store.removePlaybackListener(listener);
        group.selected = true;
        store.deletePlaylist(group);
        assertEquals(2, changes.size());
    }

    @Test
    public void favouriteThatCannotBeWrittenKeepsTheStoredOnes() {
        app.media.model.MediaItem kept = new app.media.model.MediaItem("Some Artist", 3,
                MediaType.AUDIO, MediaType.AUDIO, CategoryType.ARTIST, "/storage", null, null);
        kept.selected = true;
        store.deletePlaylist(kept);
        // A control character cannot be written as XML: the serializer throws partway.
        app.media.model.MediaItem odd = new app.media.model.MediaItem("Bad\u0001Artist", 1,
                MediaType.AUDIO, MediaType.AUDIO, CategoryType.ARTIST, "/storage", null, null);
        odd.selected = true;
        store.deletePlaylist(odd);

        List<app.media.model.MediaItem> favourites = store.listItems(MediaType.AUDIO, CategoryType.ARTIST);
        assertEquals(1, favourites.size());
        assertEquals("Some Artist", favourites.get(0).getPath());
    }

    @Test
    public void favouriteFoldersAreKeptPerMediaType() {
        store.updateBackup("/sdcard/Music", MediaType.AUDIO, true);
        store.updateBackup("/sdcard/Movies", MediaType.VIDEO, true);
        assertEquals(Arrays.asList("/sdcard/Music"), store.listNamesByType(MediaType.AUDIO));

        store.updateBackup("/sdcard/Music", MediaType.AUDIO, false);
        assertTrue(store.listNamesByType(MediaType.AUDIO).isEmpty());
        assertEquals(Arrays.asList("/sdcard/Movies"), store.listNamesByType(MediaType.VIDEO));
    }

    private List<PlaylistEntry> readPlaylist(String name, boolean backup) {
        List<PlaylistEntry> entries = new ArrayList<>();
        store.fetchItemsAsync(name, backup, entries::addAll);
        return entries;
    }

    @Test
    public void m3uPlaylistWrittenThenReadBack() throws Exception {
        String first = makeFile("Music/one.mp3").getCanonicalPath();
        String second = makeFile("Music/two.mp3").getCanonicalPath();
        PlaylistEntry entry = new PlaylistEntry(first);
        entry.setInfo(215000, "Album", "Song");
        store.updateMediaType("Road", MediaType.AUDIO, MediaType.AUDIO, false);
        store.savePlaylistItems("Road", MediaType.AUDIO, false, Arrays.asList(entry));
        // Appending skips paths already in the playlist.
        store.reorderItems(Arrays.asList(new PlaylistEntry(first), new PlaylistEntry(second)), "Road",
                (current, total) -> { });

        List<PlaylistEntry> entries = readPlaylist("Road", false);
        assertEquals(2, entries.size());
        assertEquals(first, entries.get(0).getPath());
        assertEquals(215000, entries.get(0).duration);
        assertEquals("Album - Song", entries.get(0).getFullTitle());
        assertEquals(second, entries.get(1).getPath());

        List<String> names = new ArrayList<>();
        List<Integer> counts = new ArrayList<>();
        store.fetchAllAsync(types -> {
            for (app.media.model.MediaFilter filter : types) {
                names.add(filter.getName());
                counts.add(filter.getItemCount());
            }
        });
        assertEquals(Arrays.asList("Road"), names);
        assertEquals(Arrays.asList(2), counts);

        store.deleteItem("Road");
        assertTrue(readPlaylist("Road", false).isEmpty());
        assertTrue(new File(first).exists());
    }

    @Test
    public void playlistFromBeforeDurationsWithAMissingFileIsListedOnce() throws Exception {
        // A version-0 registry entry has its durations filled in on the first listing.
        PlaylistStore.addPlaylists(Arrays.asList(
                new app.media.PlaylistEntry("Old", MediaType.AUDIO, MediaType.AUDIO, false, 0)));
        store.savePlaylistItems("Old", MediaType.AUDIO, false,
                Arrays.asList(new PlaylistEntry(canonical("Music/gone.mp3"))));

        List<List<String>> calls = new ArrayList<>();
        store.fetchAllAsync(types -> {
            List<String> names = new ArrayList<>();
            for (app.media.model.MediaFilter filter : types) {
                names.add(filter.getName());
            }
            calls.add(names);
        });
        assertEquals(Arrays.asList(Arrays.asList("Old")), calls);
    }

    @Test
    public void playlistBackupCopiesItsFiles() throws Exception {
        String first = makeFile("Music/one.mp3").getCanonicalPath();
        store.updateMediaType("Road", MediaType.AUDIO, MediaType.AUDIO, false);
        store.savePlaylistItems("Road", MediaType.AUDIO, false, Arrays.asList(new PlaylistEntry(first)));
        int[] result = {-1};
        store.renamePlaylist("Road", "Road copy", "Trip", new MediaDatabase.MoveListener() {
            @Override
            public void onMoved(int from, int to) {
            }

            @Override
            public void onRemoved(int where) {
                result[0] = where;
            }
        });

        assertEquals(0, result[0]);
        List<PlaylistEntry> entries = readPlaylist("Road copy", true);
        assertEquals(1, entries.size());
        assertEquals("one.mp3", entries.get(0).getPath());
        assertTrue(new File(app.playlist.M3uPlaylist.getFolderPath("Road copy", true), "one.mp3").isFile());
        assertTrue(new File(first).exists());
    }

    @Test
    public void historyKeepsTheNewestEntries() {
        for (int i = 0; i < 25; i++) {
            store.save(new ResumePoint(MediaType.VIDEO, "/sdcard/Movies/clip" + i + ".mp4", 1000, 60000));
        }
        // Playing an entry again moves it to the front without a duplicate.
        store.save(new ResumePoint(MediaType.VIDEO, "/sdcard/Movies/clip10.mp4", 59500, 60000));

        List<ResumePoint> history = HistoryStore.loadHistory(context);
        assertEquals(20, history.size());
        assertEquals("/sdcard/Movies/clip10.mp4", history.get(0).getName());
        // Within a second of the end, the position is reset.
        assertEquals(0, history.get(0).getPosition());
        assertEquals(60000, history.get(0).getDuration());
        assertEquals(MediaType.VIDEO, history.get(0).getType());
        assertEquals("/sdcard/Movies/clip24.mp4", history.get(1).getName());
        assertEquals("/sdcard/Movies/clip5.mp4", history.get(19).getName());
    }
}
