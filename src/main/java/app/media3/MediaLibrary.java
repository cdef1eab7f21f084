/*
 * Keeps a SQLite index of local media files and folders and ties it to m3u playlist files.
 * BatchWriter writes database rows in batches. The long jobs (library rescans, path rescans,
 * MediaStore import and migration from files_prev) run on background threads that lock this
 * instance, so they never overlap. Per-item metadata loading and cleanup of vanished files go
 * through the MessageWorker looper thread. Playlist membership is mirrored in each file row's
 * playlist column as concatenated "[name]" tags, resynced from the playlist files whenever one is
 * saved or deleted, and registered PlaybackListeners hear of changes through the notify methods.
 */
package app.media3;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteFullException;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;

import app.media.FavoriteStore;
import app.media.FolderStore;
import app.media.HistoryStore;
import app.media.MediaItem;
import app.media.MediaType;
import app.media.MediaUtils;
import app.media.PlaylistEntry;
import app.media.PlaylistStore;
import app.media.PrefUtils;
import app.media.ResumePoint;
import app.media.TimeUtils;
import app.media.model.MediaFilter;
import app.media2.MediaCursor;
import app.media2.MediaDatabase;
import app.playlist.M3uPlaylist;
import app.sorting.CategoryType;

import com.dalbefen.ffplayer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Local media database implementation with playlist import/export support.
 */
public class MediaLibrary implements MediaDatabase {
    /**
     * Single instance, created lazily by getInstance.
     */
    private static MediaLibrary instance;

    /**
     * Application context; the scan threads in this package also read it for MediaScanner and
     * storage lookups.
     */
    Context context;
    private MediaDatabaseHelper dbHelper;
    /**
     * Looper thread that handles the messages posted by insertMedia, removeMedia and
     * insertPlaylist.
     */
    private MessageWorker worker;
    /**
     * Copy-on-write, so each notify loop iterates a snapshot, and adding or removing a listener
     * from another thread does not disturb it.
     */
    private List<PlaybackListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Message codes for MessageWorker; handleMessage dispatches on them, and cancelPending removes
     * queued messages by code.
     */
    private int addWhat = 1;
    private int queueWhat = 2;
    private int flushWhat = 3;
    private int refreshWhat = 4;
    /**
     * Per-type file counts for the running scan; the scan threads reset them and their callbacks
     * increment them.
     */
    int audioCount = 0, videoCount = 0, imageCount = 0;
    /**
     * When true, scans skip .ogg audio and its stored rows are deleted. deleteItems and
     * updateHistory refresh it from preferences, while insertHistory uses whatever value was last
     * set, starting from false.
     */
    static boolean ignoreOgg = false;
    /**
     * Batch threshold shared by BatchWriter, the scan callbacks, scanUri and migratePreviousFiles.
     */
    static int batchSize = 500;
    /**
     * Set before a background job starts and cleared when it finishes; isBusy reports it.
     */
    boolean busy = false;

    /**
     * Creates the media store.
     *
     * @param context The application context.
     */
    private MediaLibrary(Context context) {
        this.context = context;
        dbHelper = new MediaDatabaseHelper(context);
        // The worker's handler exists only once its run has started, so enqueue silently drops
        // anything posted before that.
        worker = new MessageWorker();
        worker.setPriority(Thread.MIN_PRIORITY);
        worker.start();
    }

    /**
     * Deletes rows for known absolute paths in bulk.
     *
     * @param paths The file paths to remove.
     */
    final int deleteAbsolutePaths(HashSet<String> paths) {
        int deleted = 0;
        if (paths != null && paths.size() > 0) {
            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                // Issues one delete per path outside a transaction and sums the affected rows; an
                // exception ends the loop, and the count reached so far is returned.
                for (String p : paths) {
                    int changed = db.delete(
                            "files",
                            "absolutename =?",
                            new String[]{p});
                    deleted += changed;
                }
            } catch (Exception e) {
            }
        }
        return deleted;
    }

    /**
     * Returns only the items whose delete matched at least one row, matching absolutename against
     * each item's getFileName; countItems uses this list to decide what else to clean up.
     */
    private List<MediaItem> deleteRecords(List<MediaItem> items) {
        List<MediaItem> removed = new ArrayList<MediaItem>();
        if (items != null && items.size() > 0) {
            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                for (MediaItem item : items) {
                    int deleted = db.delete(
                            "files",
                            "absolutename =?",
                            new String[]{item.getFileName()});
                    if (deleted > 0) {
                        removed.add(item);
                    }
                }
            } catch (Exception e) {
            }
        }
        return removed;
    }

    /**
     * Strips the given items from every playlist they are tagged in and returns how many distinct
     * tag names were found, which can exceed the number of playlists actually rewritten. For each
     * name it reads the playlist file and removes entries whose path equals the file name of an
     * item tagged "[name]". It then rewrites the playlist, or deletes it through deleteItem when
     * no entries remain.
     */
    private int removeFromPlaylists(List<MediaItem> items) {
        HashSet<String> names = new HashSet<String>();
        if (items != null && items.size() > 0) {
            for (MediaItem item : items) {
                names.addAll(item.getTagList());
            }
            if (names.size() > 0) {
                for (String name : names) {
                    List<app.playlist.PlaylistEntry> rows = M3uPlaylist.readEntriesFromFile(M3uPlaylist.getPlaylistFile(name, false));
                    MediaType type = MediaType.ANY;
                    List<String> paths = new ArrayList<String>();
                    List<app.playlist.PlaylistEntry> toRemove = new ArrayList<app.playlist.PlaylistEntry>();
                    for (MediaItem item : items) {
                        if (item.getTags().contains("[" + name + "]")) {
                            paths.add(item.getFileName());
                            // The playlist is saved with the type of the last matching item; if no
                            // item matched, toRemove stays empty and the file is left alone.
                            type = item.getType();
                        }
                    }
                    for (app.playlist.PlaylistEntry entry : rows) {
                        if (paths.contains(entry.path)) {
                            toRemove.add(entry);
                        }
                    }
                    if (toRemove.size() > 0) {
                        rows.removeAll(toRemove);
                        if (rows.size() > 0) {
                            savePlaylistItems(name, type, false, rows);
                        } else {
                            deleteItem(name);
                        }
                    }
                }
            }
        }
        return names.size();
    }

    /**
     * With subdirs, the path is matched as a LIKE prefix so rows in nested folders go too; without
     * it, only rows whose path equals the argument are deleted. A type other than ANY adds a type
     * filter, and args is rebuilt so the path stays the first argument.
     */
    private void deleteByPath(String path, MediaType type, boolean subdirs) {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String where = "path LIKE ?";
            String[] args = new String[]{path + "%"};
            if (!subdirs) {
                where = "path =?";
                args = new String[]{path};
            }
            if (type != MediaType.ANY) {
                where += " AND type=?";
                args = new String[]{args[0], type.getName()};
            }
            db.delete("files", where, args);
        } catch (Exception e) {
        }
    }

    /**
     * Deletes rows by filename suffix.
     *
     * @param suffix The suffix to match.
     */
    final int deleteByNameSuffix(String suffix) {
        int deleted = 0;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // SQLite's LIKE is case-insensitive for ASCII by default, so "%.ogg" also removes
            // names ending in .OGG. Returns the deleted row count, or 0 if the delete throws.
            deleted = db.delete(
                    "files",
                    "absolutename LIKE?",
                    new String[]{"%" + suffix});
        } catch (Exception e) {
        }
        return deleted;
    }

    private void dropPreviousTable() {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            // IF EXISTS makes repeated calls harmless once the table is gone.
            db.execSQL("DROP TABLE IF EXISTS files_prev");
        } catch (Exception e) {
        }
    }

    /**
     * Stores known absolute paths in bulk.
     *
     * @param paths The file paths to store.
     */
    final void insertPaths(HashSet<String> paths) {
        if (paths != null && paths.size() > 0) {
            BatchWriter writer = new BatchWriter(null);
            writer.clear();
            // Each non-null path becomes a row typed by getPathMediaType. add commits every
            // batchSize rows and the final flush commits the rest, so 1200 paths with batchSize
            // 500 are committed as 500, 500 and 200.
            for (String p : paths) {
                if (p != null) {
                    writer.add(new File(p), MediaUtils.getPathMediaType(p));
                }
            }
            writer.flush();
        }
    }

    private void insertItems(List<MediaValues> input) {
        if (input != null && input.size() > 0) {
            // The whole input lands in a single transaction: addAll commits it when the list
            // reaches batchSize, and otherwise the explicit flush does.
            BatchWriter writer = new BatchWriter(null);
            writer.clear();
            writer.addAll(input);
            writer.flush();
        }
    }

    /**
     * Writes freshly loaded metadata back to the row matching the file's absolute path, and does
     * nothing for items that are not loaded. Dimensions and durations are clamped at 0. An artist
     * of "<unknown>" and an album equal to the containing folder's name are left out, so those
     * columns keep their stored values. If nothing was collected, no update runs.
     */
    private void updateMetadata(MediaItem item) {
        if (item != null && item.isLoaded()) {
            ContentValues values = new ContentValues();
            switch (item.getType()) {
                case AUDIO:
                    values.put("duration", item.getDuration() > 0 ? item.getDuration() : 0L);
                    break;
                case VIDEO:
                    values.put("duration", item.getDuration() > 0 ? item.getDuration() : 0L);
                    values.put("width", item.getWidth() > 0 ? item.getWidth() : 0);
                    values.put("height", item.getHeight() > 0 ? item.getHeight() : 0);
                    break;
                case IMAGE:
                    values.put("width", item.getWidth() > 0 ? item.getWidth() : 0);
                    values.put("height", item.getHeight() > 0 ? item.getHeight() : 0);
                    break;
                default:
                    break;
            }
            String artist = item.getArtist();
            if (artist != null && !artist.isEmpty() && !artist.equals("<unknown>")) {
                values.put("artist", artist);
            }
            String album = item.getAlbum();
            if (album != null && !album.isEmpty() && !album.equals(item.getFile().getParentFile().getName())) {
                values.put("album", album);
            }
            String[] whereArgs = new String[]{item.getFile().getAbsolutePath()};
            try {
                if (values.size() > 0) {
                    SQLiteDatabase db = dbHelper.getWritableDatabase();
                    db.update("files", values, "absolutename =?", whereArgs);
                }
            } catch (Exception e) {
                Log.d("err", e.toString());
            }
        }
    }

    /**
     * Overwrites the playlist column for each path key with its tag string; paths not in the map
     * keep their column, which is why rebuildPlaylists clears first.
     */
    private void updatePlaylists(HashMap<String, String> entries) {
        if (entries != null && entries.size() > 0) {
            try {
                SQLiteDatabase db = dbHelper.getWritableDatabase();
                for (String path : entries.keySet()) {
                    String playlist = entries.get(path);
                    ContentValues values = new ContentValues();
                    values.put("playlist", playlist);
                    db.update("files", values, "absolutename =?", new String[]{path});
                }
            } catch (Exception e) {
            }
        }
    }

    /**
     * With a specific type, the term is matched anywhere in absolutename; with ANY, it is matched
     * only against name. Rows whose file no longer exists are dropped, and an exception returns
     * what was collected so far.
     */
    private List<MediaItem> queryByName(String query, MediaType type) {
        List<MediaItem> items = new ArrayList<MediaItem>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String selection;
            String[] selectionArgs;
            if (type != MediaType.ANY) {
                selection = "absolutename LIKE? AND type=?";
                selectionArgs = new String[]{"%" + query + "%", type.getName()};
            } else {
                selection = "name LIKE ?";
                selectionArgs = new String[]{"%" + query + "%"};
            }
            String order = "name ASC, date_modified ASC";
            cursor = db.query(
                    "files",
                    null,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    order
            );
            if (cursor != null && cursor.getCount() > 0) {
                MediaCursor reader = new MediaCursor(cursor);
                for (int i = 0; i < reader.getCount(); i++) {
                    if (MediaUtils.existsSafe(reader.readItem(i).getFile())) {
                        items.add(reader.readItem(i));
                    }
                }
                reader.close();
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return items;
    }

    /**
     * Rebuilds all playlists from legacy playlist files.
     */
    final void rebuildPlaylists() {
        // Clears every tag first because updatePlaylists only touches paths that appear in a
        // playlist; a path dropped from all playlists would otherwise keep stale tags.
        clearPlaylists(MediaType.ANY);
        rebuildPlaylistType(MediaType.AUDIO);
        rebuildPlaylistType(MediaType.VIDEO);
        rebuildPlaylistType(MediaType.IMAGE);
    }

    /**
     * Adds or removes one "[playlist]" tag in the row for path. Adding "c" to "[a][b]" gives
     * "[a][b][c]", adding a tag already present changes nothing, and removing "a" from "[a][b]"
     * gives "[b]". A null column becomes "[playlist]" when adding and is left alone when removing;
     * if no row exists, the update matches nothing.
     */
    private void updatePlaylistEntry(String path, String playlist, boolean exists) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String selection = "absolutename =?";
            String[] selectionArgs = new String[]{path};
            cursor = db.query(
                    "files",
                    new String[]{"playlist"},
                    selection,
                    selectionArgs,
                    null,
                    null,
                    null
            );
            String playlistnames = "";
            if (cursor != null && cursor.getCount() > 0) {
                cursor.moveToFirst();
                playlistnames = cursor.getString(cursor.getColumnIndex("playlist"));
            }
            if (cursor != null) {
                cursor.close();
            }
            // Nulling the closed cursor stops the finally block from closing it a second time.
            cursor = null;
            boolean isUpdated = true;
            if (exists) {
                if (playlistnames == null) {
                    playlistnames = "[" + playlist + "]";
                } else if (!playlistnames.contains("[" + playlist + "]")) {
                    playlistnames += "[" + playlist + "]";
                } else {
                    isUpdated = false;
                }
                if (isUpdated) {
                    ContentValues values = new ContentValues();
                    values.put("playlist", playlistnames);
                    db.update("files", values, selection, selectionArgs);
                }
            } else if (playlistnames != null) {
                if (playlistnames.contains("[" + playlist + "]")) {
                    playlistnames = playlistnames.replace("[" + playlist + "]", "");
                    ContentValues values = new ContentValues();
                    values.put("playlist", playlistnames);
                    db.update("files", values, selection, selectionArgs);
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Reads every playlist named by PlaylistStore.getBackupPlaylistNames for the type and maps
     * each path to its concatenated tags, so a path in playlists x and y maps to "[x][y]". The
     * whole map is then written by updatePlaylists.
     */
    private void rebuildPlaylistType(MediaType type) {
        List<String> names = PlaylistStore.getBackupPlaylistNames(type, MediaType.ANY, false);
        HashMap<String, String> playlists = new HashMap<>();
        for (String name : names) {
            File playlist = M3uPlaylist.getPlaylistFile(name, false);
            HashSet<String> paths = M3uPlaylist.readPathSet(playlist);
            if (paths != null && paths.size() > 0) {
                for (String path : paths) {
                    if (playlists.containsKey(path)) {
                        playlists.put(path, playlists.get(path) + "[" + name + "]");
                    } else {
                        playlists.put(path, "[" + name + "]");
                    }
                }
            }
        }
        if (playlists.size() > 0) {
            updatePlaylists(playlists);
        }
    }

    /**
     * Syncs the tags of one non-backup playlist of a concrete type with its file. Database paths
     * tagged with the name but absent from the file lose the tag, and file paths not yet tagged
     * gain it. Backup playlists and the ANY and STREAM types are left untouched.
     */
    private void updatePlaylistFor(String name, MediaType type, boolean isBackup) {
        if (!isBackup && type != MediaType.ANY && type != MediaType.STREAM) {
            List<String> dbpaths = queryPlaylistPaths(name);
            List<String> delpaths = new ArrayList<String>();
            HashSet<String> newpaths = M3uPlaylist.readPathSet(M3uPlaylist.getPlaylistFile(name, isBackup));
            if (dbpaths != null && dbpaths.size() > 0) {
                for (String path : dbpaths) {
                    if (!newpaths.contains(path)) {
                        delpaths.add(path);
                    } else {
                        // Removing already-tagged paths leaves newpaths holding only the paths
                        // that still need the tag.
                        newpaths.remove(path);
                    }
                }
            }
            if (delpaths.size() > 0) {
                for (String path : delpaths) {
                    updatePlaylistEntry(path, name, false);
                }
            }
            if (newpaths.size() > 0) {
                for (String path : newpaths) {
                    updatePlaylistEntry(path, name, true);
                }
            }
        }
    }

    /**
     * Copies into files every absolutename from files_prev whose file still exists. It inserts
     * whenever more than batchSize are pending and once more at the last row. Progress is reported
     * in whole percent: with 200 rows, onChange(1) fires at row 2, onChange(2) at row 4, and so
     * on. If files_prev cannot be queried, the exception is swallowed and nothing is migrated.
     */
    private void migratePreviousFiles(Listener listener) {
        HashSet<String> paths = new HashSet<String>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.query(
                    "files_prev",
                    new String[]{"absolutename"},
                    null,
                    null,
                    null,
                    null,
                    null
            );
            if (cursor != null && cursor.getCount() > 0) {
                int count = cursor.getCount();
                int i = 0;
                int perc = 0;
                while (cursor.moveToNext()) {
                    String path = cursor.getString(cursor.getColumnIndex("absolutename"));
                    if (MediaUtils.existsSafe(new File(path))) {
                        paths.add(path);
                    }
                    i++;
                    if (paths.size() > batchSize || i >= count) {
                        insertPaths(paths);
                        paths.clear();
                    }
                    // perc is recomputed from i rather than incremented, so with fewer than 100
                    // rows it jumps: with 50 rows the calls are onChange(2), onChange(4),
                    // onChange(6) and so on.
                    if (listener != null && i >= ((perc + 1) * count) / 100) {
                        perc = (100 * i) / count;
                        listener.onChange(perc);
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Fills durations in an audio or video playlist from the database or from the files, then
     * rewrites the playlist. Returns false only when the playlist file is not writable, so
     * fetchAllAsync leaves the entry's version below 1 and retries next time. Other types return
     * true without doing any work. fetchItemsAsync runs the callback before returning, so the
     * rewrite is done by the time this returns.
     */
    private boolean scanPendingItem(PlaylistEntry entry) {
        // fill in the durations of audio and video playlist items
        if (entry.getType() == MediaType.AUDIO || entry.getType() == MediaType.VIDEO) {
            File file = M3uPlaylist.getPlaylistFile(entry.getName(), entry.isBackup());
            if (!MediaUtils.canWriteSafe(file)) {
                return false;
            }
            fetchItemsAsync(entry.getName(), entry.isBackup(), new ItemsCallback() {
                @Override
                public void onItemsLoaded(List<app.playlist.PlaylistEntry> items) {
                    boolean isModified = false;
                    if (items != null && items.size() > 0) {
                        for (app.playlist.PlaylistEntry item : items) {
                            String path = M3uPlaylist.resolveEntryPath(item.path, entry.getName(), entry.isBackup());
                            MediaItem media = findMediaByPath(path);
                            if (media != null) {
                                item.duration = media.getDurationMs();
                            }
                            // Set for every entry, matched or not, so any non-empty playlist is
                            // rewritten.
                            isModified = true;
                        }
                    }
                    if (isModified) {
                        savePlaylistItems(entry.getName(), entry.getType(), entry.isBackup(), items);
                    }
                }
            });
        }
        return true;
    }

    /**
     * Clears stored playlist associations.
     *
     * @param type The media type scope to clear.
     */
    final void clearPlaylists(MediaType type) {
        ContentValues values = new ContentValues();
        values.put("playlist", "");
        // A null where with null args updates every row; a concrete type limits the update to rows
        // of that type.
        String where = null;
        String[] args = null;
        if (type != MediaType.ANY) {
            args = new String[]{type.getName()};
            where = "type =?";
        }
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.update("files", values, where, args);
        } catch (Exception e) {
        }
    }

    /**
     * Copies the files of a playlist into a new folder under the app directory and registers a
     * backup playlist for them. listener.onRemoved receives 0 on success or when the playlist is
     * empty. It receives 2 when free space does not exceed the total size plus 10 MiB, and 3 when
     * copying fails, after the partial folder has been removed. Entries of a backup source are
     * stored relative to its folder and are resolved against it first.
     */
    private void exportPlaylist(PlaylistEntry source, String newname, String group, boolean isExport, MoveListener listener) {
        File playlistfile = M3uPlaylist.getPlaylistFile(source.getName(), source.isBackup());
        List<app.playlist.PlaylistEntry> items = new ArrayList<app.playlist.PlaylistEntry>();
        List<app.playlist.PlaylistEntry> values = M3uPlaylist.readEntriesFromFile(playlistfile);
        items.addAll(values);
        for (int i = 0; i < items.size(); i++) {
            items.get(i).group = group;
        }
        if (items.size() == 0 && listener != null) {
            listener.onRemoved(0);
            return;
        }
        int error = 0;
        if (isExport) {
            List<String> paths = new ArrayList<String>();
            for (int i = 0; i < items.size(); i++) {
                app.playlist.PlaylistEntry item = items.get(i);
                if (source.isBackup()) {
                    paths.add(new File(M3uPlaylist.getFolderPath(source.getName(), source.isBackup()), item.getPath()).getAbsolutePath());
                } else {
                    paths.add(item.getPath());
                }
            }
            String dirpath = MediaUtils.getAppDirectory();
            File directory = new File(dirpath);
            String destpath = dirpath + "/" + newname;
            long free = directory.getFreeSpace();
            long space = MediaUtils.getTotalSize(paths);
            // For example, 100 MiB of files needs more than 110 MiB free on the app directory's
            // volume.
            if (free > space + 10 * 1024 * 1024) { // extra 10MB
                // copy files to export directory
                if (MediaUtils.copyFilesToDirectory(paths, destpath, listener, true)) {
                    List<PlaylistEntry> datalist = new ArrayList<PlaylistEntry>();
                    for (int i = 0; i < items.size(); i++) {
                        File file = new File(paths.get(i));
                        // Entries are rewritten to bare file names, which a backup playlist
                        // resolves against its folder as shown above for backup sources.
                        items.get(i).path = file.getName();
                    }
                    // The new entry is a backup playlist with version 1, so fetchAllAsync will not
                    // pass it to scanPendingItem.
                    PlaylistEntry entry = new PlaylistEntry(newname, source.getType(), source.getSubtype(), true, 1);
                    datalist.add(entry);
                    PlaylistStore.addPlaylists(datalist);
                    M3uPlaylist.writePlaylist(M3uPlaylist.getPlaylistFile(newname, true), items);
                } else {
                    MediaUtils.deleteRecursive(destpath);
                    error = 3;
                }
            } else {
                error = 2;
            }
        }
        if (listener != null) {
            listener.onRemoved(error);
        }
    }

    /**
     * Returns an open cursor, or null when the query throws; the caller must close it.
     */
    private Cursor queryByPath(String path) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.query(
                    "files",
                    null,
                    "absolutename =?",
                    new String[]{path},
                    null,
                    null,
                    null
            );
        } catch (Exception e) {
            Log.d("err", e.toString());
        }
        return cursor;
    }

    /**
     * Returns the shared media store instance.
     *
     * @param context A context from the current app.
     * @return The media store instance.
     */
    public static MediaLibrary getInstance(Context context) {
        // The first call creates the instance from the application context; later calls ignore
        // their argument.
        if (instance == null) {
            instance = new MediaLibrary(context.getApplicationContext());
        }
        return instance;
    }

    private void notifyChanged(String name, MediaType type, boolean isBackup) {
        // Tags are resynced before listeners are told, so onPlay handlers already see the updated
        // rows.
        updatePlaylistFor(name, type, isBackup);
        notifyRefresh();
    }

    private void notifyGroupAdded(app.media.model.MediaItem group) {
        // MessageWorker calls this every 100 newly loaded items of a group and once for the
        // remainder.
        for (PlaybackListener listener : listeners) {
            listener.onItemChanged(group);
        }
    }

    private void notifyItemChanged(String title) {
        // Receives the file name of an item whose metadata was just stored.
        for (PlaybackListener listener : listeners) {
            listener.onError(title);
        }
    }

    private void notifyRefresh() {
        for (PlaybackListener listener : listeners) {
            listener.onPlay();
        }
    }

    final void notifyScanDone(boolean isShuffle) {
        // Called at the end of every background job with its foundOgg flag (always true after
        // migration), and by countItems with true.
        for (PlaybackListener listener : listeners) {
            listener.onShuffleChanged(isShuffle);
        }
    }

    /**
     * Returns the set of every stored absolutename, or whatever was read before a query failure.
     * If any path occurs in more than one row, the table is emptied and refilled through
     * insertPaths with one row per distinct path.
     */
    final HashSet<String> queryAllPaths() {
        Cursor cursor = null;
        HashSet<String> paths = new HashSet<String>();
        String[] projection = new String[]{"absolutename"};
        boolean isDupe = false;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.query(
                    "files",
                    projection,
                    null,
                    null,
                    null,
                    null,
                    null
            );
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(cursor.getColumnIndex("absolutename"));
                    if (!paths.add(path)) {
                        isDupe = true;
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (isDupe) {
            // duplicate rows found: rebuild them from the unique paths
            deleteAll();
            insertPaths(paths);
        }
        return paths;
    }

    /**
     * Applies the same duplicate repair as queryAllPaths, limited to rows under dbpath. isBackup
     * chooses a prefix match that covers nested folders over an exact folder match, and a type
     * other than ANY narrows both the query and the repair. PathScanCallback passes its recursive
     * flag as isBackup.
     */
    final HashSet<String> queryPathSet(String dbpath, MediaType type, boolean isBackup) {
        Cursor cursor = null;
        HashSet<String> paths = new HashSet<String>();
        String sortOrder = null;
        String[] projection = new String[]{"absolutename"};
        boolean isDupe = false;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String selection = "path LIKE ?";
            String[] selectionArgs = new String[]{dbpath + "%"};
            if (!isBackup) {
                selection = "path =?";
                selectionArgs = new String[]{dbpath};
            }
            if (type != MediaType.ANY) {
                selection += " AND type=?";
                selectionArgs = new String[]{selectionArgs[0], type.getName()};
            }
            cursor = db.query(
                    "files",
                    projection,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    sortOrder
            );
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(cursor.getColumnIndex("absolutename"));
                    if (!paths.add(path)) {
                        isDupe = true;
                    }
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (isDupe) {
            // duplicate rows found: rebuild them from the unique paths
            deleteByPath(dbpath, type, isBackup);
            insertPaths(paths);
        }
        return paths;
    }

    private List<String> queryPlaylistPaths(String name) {
        Cursor cursor = null;
        List<String> paths = new ArrayList<>();
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.query(
                    "files",
                    new String[]{"absolutename"},
                    "playlist LIKE ?",
                    new String[]{"%[" + name + "]%"},
                    null,
                    null,
                    null
            );
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(cursor.getColumnIndex("absolutename"));
                    paths.add(path);
                }
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return paths;
    }

    private void deleteAll() {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            db.delete("files", null, null);
        } catch (Exception e) {
        }
    }

    /**
     * Runs on the calling thread and calls back before returning; a missing playlist file yields
     * an empty list rather than an error.
     */
    @Override
    public void fetchItemsAsync(String name, boolean isBackup, ItemsCallback callback) {
        List<app.playlist.PlaylistEntry> rows;
        File file = M3uPlaylist.getPlaylistFile(name, isBackup);
        if (MediaUtils.existsSafe(file)) {
            rows = M3uPlaylist.readEntriesFromFile(file);
        } else {
            rows = new ArrayList<>();
        }
        callback.onItemsLoaded(rows);
    }

    @Override
    public void fetchAllAsync(TypesCallback callback) {
        List<MediaFilter> filters = new ArrayList<MediaFilter>();
        try {
            List<PlaylistEntry> groups = PlaylistStore.loadPlaylists();
            if (groups != null && groups.size() > 0) {
                for (PlaylistEntry entry : groups) {
                    if (entry.getVersion() < 1) {
                        if (scanPendingItem(entry)) {
                            // update version on success
                            entry.setVersion(1);
                            // Saving the whole list after each success keeps the stored versions
                            // current even if a later entry throws.
                            PlaylistStore.savePlaylists(groups);
                        }
                    }
                    List<app.playlist.PlaylistEntry> rows = M3uPlaylist.readEntriesFromFile(M3uPlaylist.getPlaylistFile(entry.getName(), entry.isBackup()));
                    filters.add(new MediaFilter(entry.getName(), rows.size(), entry.isBackup(), entry.getType(), entry.getSubtype()));
                }
            }
        } catch (Exception e) {
            Log.d("err", e.toString());
        }
        callback.onTypes(filters);
    }

    /**
     * Appends the entries to the non-backup playlist, types it from the first entry (STREAM for a
     * remote URL), and reports full progress. With empty input nothing is written and the type
     * stays ANY, so notifyChanged only notifies listeners.
     */
    @Override
    public void reorderItems(List<app.playlist.PlaylistEntry> input, String name, ProgressListener listener) {
        MediaType type = MediaType.ANY;
        if (input.size() > 0) {
            if (MediaUtils.isRemoteUrl(input.get(0).getPath())) {
                type = MediaType.STREAM;
            } else {
                type = MediaUtils.getPathMediaType(input.get(0).getPath());
            }
            File file = M3uPlaylist.getPlaylistFile(name, false);
            M3uPlaylist.appendEntries(file, input);
            listener.onProgress(input.size(), input.size());
        }
        notifyChanged(name, type, false);
    }

    @Override
    public void insertMedia(MediaItem item) {
        // Posts a metadata load for the item to MessageWorker; a null item cancels queued loads
        // instead.
        if (worker != null) {
            if (item != null) {
                worker.enqueue(item, addWhat);
            } else {
                worker.cancelPending(addWhat);
            }
        }
    }

    /**
     * Lists grouping rows for one media type from the table chosen by category, most populated
     * first. FOLDER and any category not listed use the folders table keyed by path. A subtype
     * column that maps to ANY falls back to the requested type. The callback runs on the calling
     * thread before return, and after an error it receives the rows read so far.
     */
    @Override
    public void fetchMediaAsync(MediaType mediatype, CategoryType categoryType, ResultCallback callback) {
        Cursor cursor = null;
        List<app.media.model.MediaItem> list = new ArrayList<app.media.model.MediaItem>();
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String table = "folders";
            String column = "path";
            String selection = "type =?";
            String[] selectionArgs = new String[]{mediatype.getName()};
            String order = "count DESC";

            switch (categoryType) {
                case ARTIST:
                    table = "artists";
                    column = "artist";
                    break;
                case ALBUM:
                    table = "albums";
                    column = "album";
                    break;
                case GENRE:
                    table = "genres";
                    column = "genre";
                    break;
                case FILETYPE:
                    table = "filetypes";
                    column = "extension";
                    break;
                default:
                    break;
            }

            String[] columns = new String[]{
                    column,
                    "storage",
                    "absolutename",
                    "contenturi",
                    "count",
                    "subtype"
            };

            cursor = db.query(
                    table,
                    columns,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    order
            );
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String name = cursor.getString(cursor.getColumnIndex(column));
                    int count = cursor.getInt(cursor.getColumnIndex("count"));
                    String path = cursor.getString(cursor.getColumnIndex("storage"));
                    String title = cursor.getString(cursor.getColumnIndex("absolutename"));
                    String thumbUri = cursor.getString(cursor.getColumnIndex("contenturi"));
                    String code = cursor.getString(cursor.getColumnIndex("subtype"));
                    MediaType subtype = MediaType.Companion.fromName(code);
                    if (subtype == MediaType.ANY) {
                        subtype = mediatype;
                    }
                    list.add(new app.media.model.MediaItem(
                            name,
                            count,
                            mediatype,
                            subtype,
                            categoryType,
                            path,
                            title,
                            thumbUri
                    ));
                }
            }
        } catch (Exception e) {
            Log.d("err", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        callback.onResult(list);
    }

    @Override
    public List<app.media.model.MediaItem> listItems(MediaType mediatype, CategoryType categoryType) {
        return FavoriteStore.getFavorites(context, mediatype, categoryType);
    }

    @Override
    public List<MediaItem> findMediaByName(String name) {
        return listMediaByType(name, MediaType.ANY);
    }

    /**
     * Does nothing under scoped storage; otherwise it marks the library busy and starts a
     * LibraryScanThread, whose listener must not be null.
     */
    @Override
    public void insertHistory(HistoryListener listener) {
        if (TimeUtils.isScopedStorage()) {
            return;
        }
        busy = true;
        LibraryScanThread runner = new LibraryScanThread(this, listener);
        runner.start();
    }

    /**
     * Prefers the stored row and otherwise builds an item from the file if it is visible; either
     * way, missing metadata is loaded on the calling thread. Returns null when there is neither a
     * row nor a visible file.
     */
    @Override
    public MediaItem findMediaByPath(String title) {
        MediaItem media = findMediaByTitle(title);
        if (media == null && MediaUtils.isVisibleFile(new File(title))) {
            media = new MediaItem();
            media.assignFile(new File(title));
        }
        if (media != null && !media.isLoaded()) {
            media.loadMetadata();
        }
        return media;
    }

    /**
     * Returns the distinct immediate child folders of output among the stored folder paths, in no
     * set order. For output "/a" and rows "/a/b/c", "/a/b" and "/a/d", the result is "/a/b" and
     * "/a/d". The LIKE only narrows the candidates; the startsWith check does the real filtering.
     */
    @Override
    public List<String> getNamesFor(String output) {
        List<String> names = new ArrayList<String>();
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String selection = "path LIKE ?";
            String[] selectionArgs = new String[]{"%" + output + "%"};
            cursor = db.query(
                    "folders",
                    new String[]{"path"},
                    selection,
                    selectionArgs,
                    null,
                    null,
                    null
            );
            HashSet<String> subdirs = new HashSet<>();
            if (cursor != null && cursor.getCount() > 0) {
                while (cursor.moveToNext()) {
                    String path = cursor.getString(cursor.getColumnIndex("path"));
                    // The "/" suffix keeps "/ab" from counting as a child of "/a", and a path
                    // equal to output itself is skipped.
                    if (path.startsWith(output + "/") && !output.equals(path)) {
                        String subdir = path.substring(output.length() + 1);
                        if (subdir.contains("/")) {
                            subdir = subdir.substring(0, subdir.indexOf("/"));
                        }
                        subdirs.add(output + "/" + subdir);
                    }
                }
            }
            names.addAll(subdirs);
            subdirs.clear();
        } catch (Exception e) {
            Log.d("err", e.toString());
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return names;
    }

    @Override
    public MediaItem findMediaByTitle(String title) {
        // Treats title as an absolute path and reads only the first matching row; returns null
        // when nothing matches or the query failed.
        MediaItem item = null;
        Cursor cursor = queryByPath(title);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                MediaCursor reader = new MediaCursor(cursor);
                item = reader.readItem(0);
            }
            cursor.close();
        }
        return item;
    }

    /**
     * Starts a thread that, under the library lock, migrates surviving files_prev rows with
     * progress reported to the listener, rebuilds all playlist tags, and drops files_prev. The
     * table is dropped only after its rows have been copied. Listeners then get
     * notifyScanDone(true).
     */
    @Override
    public void setListener(Listener listener) {
        Thread runner = new Thread() {
            @Override
            public void run() {
                synchronized (MediaLibrary.this) {
                    busy = true;
                    if (listener != null) {
                        listener.onStop();
                    }
                    migratePreviousFiles(listener);
                    rebuildPlaylists();
                    dropPreviousTable();
                    busy = false;
                    if (listener != null) {
                        listener.onStart();
                    }
                    notifyScanDone(true);
                }
            }
        };
        runner.start();
    }

    /**
     * Returns the stored files located directly in folder title (exact path match, no subfolders)
     * whose files still exist.
     */
    @Override
    public List<MediaItem> findMediaListByKey(String title) {
        Cursor cursor = null;
        List<MediaItem> items = new ArrayList<MediaItem>();
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            cursor = db.query(
                    "files",
                    null,
                    "path =?",
                    new String[]{title},
                    null,
                    null,
                    null
            );

            if (cursor != null && cursor.getCount() > 0) {
                MediaCursor reader = new MediaCursor(cursor);
                for (int i = 0; i < reader.getCount(); i++) {
                    if (MediaUtils.existsSafe(reader.readItem(i).getFile())) {
                        items.add(reader.readItem(i));
                    }
                }
                reader.close();
            }
        } catch (Exception e) {
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return items;
    }

    @Override
    public void updateMediaType(String name, MediaType type, MediaType subtype, boolean isBackup) {
        // Registers a playlist entry with version 1 through PlaylistStore.addPlaylists.
        List<PlaylistEntry> items = new ArrayList<PlaylistEntry>();
        items.add(new PlaylistEntry(name, type, subtype, isBackup, 1));
        PlaylistStore.addPlaylists(items);
    }

    @Override
    public Boolean isBusy() {
        return busy;
    }

    /**
     * Finds the first stored playlist with this name. A backup playlist loses its whole folder,
     * while a normal one loses only its playlist file. The entry is then removed from the store
     * and the tags are resynced; an unknown name does nothing.
     */
    @Override
    public void deleteItem(String playlistPath) {
        PlaylistEntry found = null;
        List<PlaylistEntry> items = PlaylistStore.loadPlaylists();
        if (items != null && items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getName().equals(playlistPath)) {
                    found = items.get(i);
                    break;
                }
            }
            if (found != null) {
                if (found.isBackup()) {
                    // delete entire folder
                    MediaUtils.deleteRecursive(M3uPlaylist.getFolderPath(found.getName(), found.isBackup()));
                } else {
                    // delete playlist only
                    MediaUtils.deleteRecursive(M3uPlaylist.buildPlaylistPath(found.getName(), found.isBackup()));
                }
                items.remove(found);
                PlaylistStore.savePlaylists(items);
                notifyChanged(playlistPath, found.getType(), found.isBackup());
            }
        }
    }

    @Override
    public void save(ResumePoint item) {
        try {
            HistoryStore.recordHistory(context, item);
        } catch (Exception e) {
        }
        // Listeners get onComplete even when recording the history fails.
        for (PlaybackListener listener : listeners) {
            listener.onComplete();
        }
    }

    /**
     * Does nothing under scoped storage. Otherwise it refreshes ignoreOgg from preferences
     * (default true) and rescans the given paths on a PathScanThread, passing isBackup as its
     * recursive flag.
     */
    @Override
    public void deleteItems(List<String> input, MediaType mediatype, boolean isBackup, HistoryListener listener) {
        if (TimeUtils.isScopedStorage()) {
            return;
        }
        busy = true;
        ignoreOgg = (PrefUtils.getBoolean2(context, context.getString(R.string.pref_key_general_ignoreoggfiles), true));
        PathScanThread runner = new PathScanThread(this, listener, input, mediatype, isBackup);
        runner.start();
    }

    @Override
    public void removeMedia(MediaItem item) {
        // Posts the item to MessageWorker for the missing-file check; a null item cancels queued
        // checks.
        if (worker != null) {
            if (item != null) {
                worker.enqueue(item, queueWhat);
            } else {
                worker.cancelPending(queueWhat);
            }
        }
    }

    /**
     * isBackup chooses between adding and removing the path as a stored folder of the type's kind;
     * listeners hear onRequest only when the store reports a change.
     */
    @Override
    public void updateBackup(String path, MediaType mediatype, boolean isBackup) {
        boolean isUpdated = false;
        List<String> paths = new ArrayList<String>();
        paths.add(path);
        if (isBackup) {
            isUpdated = FolderStore.addFolders(
                    context, paths, FolderStore.folderKindFor(mediatype));
        } else {
            isUpdated = FolderStore.removeFolders(
                    context, paths, FolderStore.folderKindFor(mediatype));
        }
        if (isUpdated) {
            for (PlaybackListener listener : listeners) {
                listener.onRequest(path, mediatype, isBackup);
            }
        }
    }

    @Override
    public void insertPlaylist(app.media.model.MediaItem item) {
        // Posts a metadata load for every item of a group; enqueue drops a group equal to the last
        // one accepted, and a null item cancels queued refreshes.
        if (worker != null) {
            if (item != null) {
                worker.enqueue(item, refreshWhat);
            } else {
                worker.cancelPending(refreshWhat);
            }
        }
    }

    @Override
    public List<MediaItem> listMediaByType(String name, MediaType mediatype) {
        return queryByName(name, mediatype);
    }

    /**
     * item.selected decides whether the item is added to or removed from favorites; listeners get
     * onPlaylistChanged only if the store changed.
     */
    @Override
    public void deletePlaylist(app.media.model.MediaItem item) {
        List<app.media.model.MediaItem> items = new ArrayList<app.media.model.MediaItem>();
        items.add(item);
        boolean isDeleted = false;
        if (item.selected) {
            isDeleted = FavoriteStore.addFavorites(context, items);
        } else {
            isDeleted = FavoriteStore.removeFavorites(context, items);
        }
        if (isDeleted) {
            for (PlaybackListener listener : listeners) {
                listener.onPlaylistChanged(item);
            }
        }
    }

    /**
     * Selects the files of one group by matching the group's path against the column for its group
     * type, plus type and subtype; every case except FOLDER also matches storage. The caller owns
     * the returned cursor, which is null on error.
     */
    @Override
    public Cursor queryPlaylistCursor(app.media.model.MediaItem group, String order, boolean asc) {
        Cursor cursor = null;
        try {
            SQLiteDatabase db = dbHelper.getReadableDatabase();
            String selection = "";
            String[] selectionArgs = null;
            switch (group.getGroupType()) {
                case ARTIST:
                    selection = "artist =? AND type =? AND subtype =? AND storage =? ";
                    selectionArgs = new String[]{
                            group.getPath(), group.getType().getName(), group.getCategory().getName(), group.getFilePath()};
                    break;
                case ALBUM:
                    selection = "album =? AND type =? AND subtype =? AND storage =? ";
                    selectionArgs = new String[]{
                            group.getPath(), group.getType().getName(), group.getCategory().getName(), group.getFilePath()};
                    break;
                case GENRE:
                    selection = "genre =? AND type =? AND subtype =? AND storage =? ";
                    selectionArgs = new String[]{
                            group.getPath(), group.getType().getName(), group.getCategory().getName(), group.getFilePath()};
                    break;
                case FOLDER:
                    selection = "path =? AND type =? AND subtype =?";
                    selectionArgs = new String[]{
                            group.getPath(), group.getType().getName(), group.getCategory().getName()};
                    break;
                default:
                    selection = "extension =? AND type =? AND subtype =? AND storage =? ";
                    selectionArgs = new String[]{
                            group.getPath(), group.getType().getName(), group.getCategory().getName(), group.getFilePath()};
                    break;
            }
            // Title is the tiebreaker unless it is already the sort key: order "date_modified"
            // gives "date_modified ASC, title ASC", or "date_modified DESC, title DESC" with asc
            // false.
            String orderBy = order + " ASC";
            if (!"title".equals(order)) {
                orderBy += ", title ASC";
            }
            if (!asc) {
                orderBy = order + " DESC";
                if (!"title".equals(order)) {
                    orderBy += ", title DESC";
                }
            }
            cursor = db.query(
                    "files",
                    null,
                    selection,
                    selectionArgs,
                    null,
                    null,
                    orderBy
            );
        } catch (Exception e) {
            Log.d("err", e.toString());
        }
        return cursor;
    }

    @Override
    public List<MediaItem> listPlaylistItems(app.media.model.MediaItem group) {
        // Returns every row of the group sorted by title, without checking whether the files
        // exist.
        List<MediaItem> items = new ArrayList<MediaItem>();
        Cursor cursor = queryPlaylistCursor(group, "title", true);
        if (cursor != null) {
            if (cursor.getCount() > 0) {
                MediaCursor reader = new MediaCursor(cursor);
                for (int i = 0; i < reader.getCount(); i++) {
                    items.add(reader.readItem(i));
                }
            }
            cursor.close();
        }
        return items;
    }

    @Override
    public void updateHistory(HistoryListener listener) {
        // Imports files from the Android MediaStore on a background thread instead of walking
        // folders. Rows are filtered by file existence and by ignored .ogg, compared against the
        // stored paths, and new ones are inserted in batches. The running counts go to the
        // listener as each volume finishes.
        busy = true;
        ignoreOgg = (PrefUtils.getBoolean2(context, context.getString(R.string.pref_key_general_ignoreoggfiles), true));
        Thread runner = new Thread() {
            // Set when .ogg rows are deleted or leftover new rows are inserted; it decides whether
            // playlist tags are rebuilt.
            boolean foundOgg = false;

            // Queries internal then external volumes for audio, video and images. Each type's
            // count is a running total over its two volumes: 30 internal and 200 external audio
            // files give AUDIO 30 and then 230, and VIDEO starts again from 0.
            private void scanMediaStore(HistoryListener listener) {
                HashSet<String> paths = queryAllPaths();
                List<MediaValues> rows = new ArrayList<MediaValues>();
                int count = scanUri(paths, rows, MediaStore.Audio.Media.INTERNAL_CONTENT_URI, MediaType.AUDIO);
                if (listener != null) {
                    listener.onHistoryItem(MediaType.AUDIO, count);
                }
                count += scanUri(paths, rows, MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaType.AUDIO);
                if (listener != null) {
                    listener.onHistoryItem(MediaType.AUDIO, count);
                }
                count = scanUri(paths, rows, MediaStore.Video.Media.INTERNAL_CONTENT_URI, MediaType.VIDEO);
                if (listener != null) {
                    listener.onHistoryItem(MediaType.VIDEO, count);
                }
                count += scanUri(paths, rows, MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaType.VIDEO);
                if (listener != null) {
                    listener.onHistoryItem(MediaType.VIDEO, count);
                }
                count = scanUri(paths, rows, MediaStore.Images.Media.INTERNAL_CONTENT_URI, MediaType.IMAGE);
                if (listener != null) {
                    listener.onHistoryItem(MediaType.IMAGE, count);
                }
                count += scanUri(paths, rows, MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaType.IMAGE);
                if (listener != null) {
                    listener.onHistoryItem(MediaType.IMAGE, count);
                }
                if (rows.size() > 0) {
                    foundOgg = true;
                    insertItems(rows);
                    rows.clear();
                }
            }

            // Returns how many rows passed the filters, including rows already stored: 10 rows
            // with 2 missing files give 8. New rows are appended to rows and their paths to paths,
            // so a file seen on both volumes is added once, and rows are inserted once more than
            // batchSize have piled up. An exception ends the scan with count at the total minus
            // the rows skipped before it.
            private int scanUri(HashSet<String> paths, List<MediaValues> rows, Uri uri, MediaType type) {
                int count = 0;
                Cursor cursor = null;
                try {
                    cursor = context.getContentResolver().query(uri, null, null, null, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        count = (cursor).getCount();
                        cursor.moveToFirst();
                        do {
                            String path = cursor.getString(cursor.getColumnIndexOrThrow("_data"));
                            if ((!ignoreOgg || !path.toLowerCase().endsWith(".ogg")) && MediaUtils.existsSafe(new File(path))) {
                                if (!paths.contains(path)) {
                                    final MediaValues object = MediaValues.Companion.create(
                                            context,
                                            uri,
                                            cursor,
                                            type);
                                    rows.add(object);
                                    paths.add(path);
                                    if (rows.size() > batchSize) {
                                        insertItems(rows);
                                        rows.clear();
                                    }
                                }
                            } else {
                                count--;
                            }
                        } while (cursor.moveToNext());
                    }
                } catch (Exception e) {
                } finally {
                    if (cursor != null) {
                        cursor.close();
                    }
                }
                return count;
            }

            @Override
            public void run() {
                synchronized (MediaLibrary.this) {
                    // Runs under the library lock like the other jobs; stored .ogg rows are
                    // removed before importing, so ignored files do not linger.
                    if (ignoreOgg) {
                        if (deleteByNameSuffix(".ogg") > 0) {
                            foundOgg = true;
                        }
                    }
                    if (listener != null) {
                        listener.onHistoryStop();
                    }
                    scanMediaStore(listener);
                    if (foundOgg) {
                        // revalidate any stored playlist entry
                        clearPlaylists(MediaType.ANY);
                        rebuildPlaylists();
                    }
                    busy = false;
                    if (listener != null) {
                        listener.onHistoryStart();
                    }
                    notifyScanDone(foundOgg);
                }
            }

        };
        runner.start();
    }

    @Override
    public void addPlaybackListener(PlaybackListener listener) {
        // Ignores a listener that is already registered.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    /**
     * Deletes the rows of the given items and returns how many were deleted. If any were,
     * listeners get notifyScanDone(true), the deleted items are stripped from the playlists they
     * are tagged in, and listeners get onPlay when any tag names were found.
     */
    @Override
    public int countItems(List<MediaItem> items) {
        List<MediaItem> favs = deleteRecords(items);
        if (favs.size() > 0) {
            notifyScanDone(true);
            int remove = removeFromPlaylists(favs);
            if (remove > 0) {
                notifyRefresh();
            }
        }
        return favs.size();
    }

    @Override
    public void removePlaybackListener(PlaybackListener listener) {
        listeners.remove(listener);
    }

    @Override
    public List<String> listNamesByType(MediaType mediatype) {
        return FolderStore.loadFolders(context, FolderStore.folderKindFor(mediatype));
    }

    /**
     * Delegates to exportPlaylist with isExport true; an unknown name returns without calling the
     * listener.
     */
    @Override
    public void renamePlaylist(String path, String newname, String group, MoveListener listener) {
        PlaylistEntry found = null;
        List<PlaylistEntry> items = PlaylistStore.loadPlaylists();
        if (items != null && items.size() > 0) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getName().equals(path)) {
                    found = items.get(i);
                    break;
                }
            }
            if (found != null) {
                exportPlaylist(found, newname, group, true, listener);
            }
        }
    }

    @Override
    public void savePlaylistItems(String name, MediaType type, boolean isBackup, List<app.playlist.PlaylistEntry> input) {
        File file = M3uPlaylist.getPlaylistFile(name, isBackup);
        // The file is written first so that notifyChanged resyncs the tags from the new contents.
        M3uPlaylist.writePlaylist(file, input);
        notifyChanged(name, type, isBackup);
    }

    /**
     * Buffers MediaValues rows and inserts them in one transaction per flush. The buffer is
     * emptied after every flush, so a failed batch is dropped, not retried. On a full disk,
     * listener hears onHistoryChange(-1) when set; insertPaths and insertItems create the writer
     * with a null listener.
     */
    private class BatchWriter {

        HistoryListener listener;
        List<MediaValues> items = new ArrayList<>();

        BatchWriter(HistoryListener listener) {
            super();
            this.listener = listener;
        }

        private void insertRow(MediaValues row, SQLiteDatabase db) {
            db.insert(
                    "files",
                    null,
                    row.getValues()
            );
        }

        void add(File file, MediaType type) {
            items.add(new MediaValues(context, file, type));
            // With batchSize 500, the 500th add triggers a flush, which bounds the buffer.
            if (items.size() >= batchSize) {
                flush();
                clear();
            }
        }

        void addAll(List<MediaValues> input) {
            items.addAll(input);
            if (items.size() >= batchSize) {
                flush();
                clear();
            }
        }

        void flush() {
            SQLiteDatabase db = null;
            try {
                db = dbHelper.getWritableDatabase();
                db.beginTransaction();
                if (items.size() > 0) {
                    for (MediaValues item : items) {
                        insertRow(item, db);
                    }
                }
                db.setTransactionSuccessful();
            } catch (SQLiteFullException e) {
                if (listener != null) {
                    // storage is full
                    listener.onHistoryChange(-1);
                }
                e.printStackTrace();
            } catch (Exception e) {
            }
            if (db != null) {
                try {
                    // endTransaction commits when setTransactionSuccessful was reached and rolls
                    // back otherwise.
                    db.endTransaction();
                } catch (Exception e) {
                }
            }
            items.clear();
        }

        void clear() {
            items.clear();
        }
    }

    /**
     * Looper thread that loads metadata for single items and whole groups and removes rows whose
     * files have vanished. enqueue and cancelPending do nothing until run has created the handler.
     * Messages and delayed runnables all execute on this thread, one at a time, so pendingItems is
     * only touched here.
     */
    private class MessageWorker extends Thread {
        private Handler handler;
        private List<MediaItem> pendingItems = new ArrayList<MediaItem>();
        /**
         * Last group accepted for refresh; enqueue drops an equal group, so requesting the same
         * group twice in a row loads it once.
         */
        private app.media.model.MediaItem lastGroup = null;
        /**
         * Set by every enqueue and cleared when a refresh starts, so a running refresh can stop
         * early once new work arrives.
         */
        private Boolean hasPending = false;
        /**
         * True while a delayed flush is scheduled.
         */
        private boolean flushQueued = false;

        void cancelPending(int code) {
            if (handler != null) {
                // Removes only messages not yet handled; a message already being handled runs to
                // the end.
                handler.removeMessages(code);
            }
        }

        @Override
        protected void finalize() throws Throwable {
            handler.getLooper().quit();
            super.finalize();
        }

        void enqueue(Object item, int code) {
            if (handler != null) {
                boolean queued = true;
                // Only refresh messages are filtered; the other codes are always posted.
                if (code == refreshWhat) {
                    if (item instanceof app.media.model.MediaItem) {
                        app.media.model.MediaItem group = (app.media.model.MediaItem) item;
                        if (!group.equals(lastGroup)) {
                            lastGroup = group;
                        } else {
                            queued = false;
                        }
                    } else {
                        queued = false;
                    }
                }
                if (queued) {
                    hasPending = true;
                    Message obj = new Message();
                    obj.what = code;
                    obj.obj = item;
                    handler.sendMessage(obj);
                }
            }
        }

        @Override
        public void run() {
            Looper.prepare();
            handler = new Handler(Looper.myLooper()) {
                @Override
                public void handleMessage(Message message) {
                    if (message.what == addWhat) {
                        if (message.obj instanceof MediaItem) {
                            MediaItem media = (MediaItem) message.obj;
                            // Only items that are not yet loaded and whose file exists are loaded,
                            // stored and announced.
                            if (!media.isLoaded() && MediaUtils.existsSafe(media.getFile())) {
                                // load the metadata and store it
                                media.loadMetadata();
                                updateMetadata(media);
                                notifyItemChanged(media.getFileName());
                            }
                        }
                    } else if (message.what == refreshWhat) {
                        if (message.obj instanceof app.media.model.MediaItem) {
                            int count = 0;
                            app.media.model.MediaItem group = (app.media.model.MediaItem) message.obj;
                            List<MediaItem> items = listPlaylistItems(group);
                            hasPending = false;
                            if (items.size() > 0) {
                                for (MediaItem item : items) {
                                    if (!item.isLoaded() && MediaUtils.existsSafe(item.getFile())) {
                                        item.loadMetadata();
                                        updateMetadata(item);
                                        count++;
                                        // With 250 items loaded, listeners are told at 100, at
                                        // 200, and then once more after the loop for the remaining
                                        // 50.
                                        if (count == 100) {
                                            notifyGroupAdded(group);
                                            count = 0;
                                        }
                                    }
                                    // hasPending is tested after every item, loaded or not, so a
                                    // new request stops the loop at the next item.
                                    if (hasPending) {
                                        // stop when events are enqueued
                                        break;
                                    }
                                }
                            }
                            if (count > 0) {
                                notifyGroupAdded(group);
                            }
                        }
                    } else if (message.what == queueWhat) {
                        if (message.obj instanceof MediaItem) {
                            MediaItem item = (MediaItem) message.obj;
                            // Queues an item whose file is gone but whose label names an existing
                            // file, then asks for a flush.
                            if (!MediaUtils.existsSafe(item.getFile()) && MediaUtils.existsSafe(new File(item.getLabel()))) {
                                pendingItems.add(item);
                                handler.sendEmptyMessage(flushWhat);
                            }
                        }
                    } else if (message.what == flushWhat) {
                        // While a delayed flush is scheduled, further flush requests do nothing,
                        // even above 10 pending: three items arriving together are all handled by
                        // that single delayed flush.
                        if (pendingItems.size() > 10) {
                            if (!flushQueued) {
                                // flush once more than 10 items are pending
                                countItems(pendingItems);
                                pendingItems.clear();
                            }
                        } else {
                            if (!flushQueued) {
                                flushQueued = true;
                                postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        // otherwise flush after a delay
                                        countItems(pendingItems);
                                        pendingItems.clear();
                                        flushQueued = false;
                                    }
                                }, 1000);
                            }
                        }
                    } else {
                        super.handleMessage(message);
                    }
                }
            };
            Looper.loop();
        }
    }
}
