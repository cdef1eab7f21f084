/*
 * Wraps another MediaDatabase behind one process-wide instance and forwards every call to it
 * unchanged, returning the delegate's results and letting its exceptions pass through. getInstance
 * creates the wrapper on the first call, and later calls return that same wrapper and ignore the
 * delegate they pass. Several parameters carry names that differ from the interface's, but the
 * arguments go through in the same order, so their meaning is the interface's.
 */
package app.media2;

import android.database.Cursor;

import app.media.MediaItem;
import app.media.MediaType;
import app.media.ResumePoint;
import app.playlist.PlaylistEntry;
import app.sorting.CategoryType;

import java.util.List;

public class MediaDatabaseProxy implements MediaDatabase {

    /**
     * Set once by the constructor, and no method replaces it.
     */
    private MediaDatabase delegate;
    private static MediaDatabaseProxy instance;

    private MediaDatabaseProxy(MediaDatabase delegate) {
        this.delegate = delegate;
    }

    public static MediaDatabaseProxy getInstance(MediaDatabase delegate) {
        // Only the first delegate given is kept, so a later call with a different delegate has no
        // effect.
        if (instance == null) {
            instance = new MediaDatabaseProxy(delegate);
        }
        return instance;
    }

    /**
     * name fills the interface's path argument.
     */
    @Override
    public void deleteItem(String name) {
        delegate.deleteItem(name);
    }

    @Override
    public void setListener(MediaDatabase.Listener listener) {
        delegate.setListener(listener);
    }

    @Override
    public void addPlaybackListener(PlaybackListener listener) {
        delegate.addPlaybackListener(listener);
    }

    @Override
    public void removePlaybackListener(PlaybackListener listener) {
        delegate.removePlaybackListener(listener);
    }

    /**
     * directoriesOnly is passed in the interface's isBackup position.
     */
    @Override
    public void savePlaylistItems(String playlist,
                                  MediaType type, boolean directoriesOnly,
                                  List<PlaylistEntry> items) {
        delegate.savePlaylistItems(playlist, type, directoriesOnly, items);
    }

    /**
     * Passes the callback through as is, so results reach it on whatever thread the delegate uses.
     */
    @Override
    public void fetchMediaAsync(MediaType type, CategoryType category, ResultCallback callback) {
        delegate.fetchMediaAsync(type, category, callback);
    }

    @Override
    public List<MediaItem> listPlaylistItems(app.media.model.MediaItem playlist) {
        return delegate.listPlaylistItems(playlist);
    }

    @Override
    public void removeMedia(MediaItem item) {
        delegate.removeMedia(item);
    }

    @Override
    public List<String> listNamesByType(MediaType type) {
        return delegate.listNamesByType(type);
    }

    @Override
    public List<MediaItem> findMediaByName(String name) {
        return delegate.findMediaByName(name);
    }

    @Override
    public MediaItem findMediaByPath(String path) {
        return delegate.findMediaByPath(path);
    }

    /**
     * Returns the delegate's boxed Boolean without unboxing it, so a null result reaches the
     * caller as null.
     */
    @Override
    public Boolean isBusy() {
        return delegate.isBusy();
    }

    @Override
    public void insertHistory(HistoryListener listener) {
        delegate.insertHistory(listener);
    }

    @Override
    public void updateHistory(HistoryListener listener) {
        delegate.updateHistory(listener);
    }

    @Override
    public void save(ResumePoint info) {
        delegate.save(info);
    }

    @Override
    public void insertPlaylist(app.media.model.MediaItem playlist) {
        delegate.insertPlaylist(playlist);
    }

    @Override
    public MediaItem findMediaByTitle(String title) {
        return delegate.findMediaByTitle(title);
    }

    /**
     * name fills the interface's key argument.
     */
    @Override
    public List<MediaItem> findMediaListByKey(String name) {
        return delegate.findMediaListByKey(name);
    }

    /**
     * title fills the interface's name argument.
     */
    @Override
    public List<MediaItem> listMediaByType(String title, MediaType type) {
        return delegate.listMediaByType(title, type);
    }

    @Override
    public List<String> getNamesFor(String path) {
        return delegate.getNamesFor(path);
    }

    @Override
    public void deleteItems(List<String> list,
                            MediaType type, boolean directoriesOnly, HistoryListener listener) {
        delegate.deleteItems(list, type, directoriesOnly, listener);
    }

    @Override
    public void deletePlaylist(app.media.model.MediaItem playlist) {
        delegate.deletePlaylist(playlist);
    }

    @Override
    public int countItems(List<MediaItem> list) {
        return delegate.countItems(list);
    }

    /**
     * after fills the interface's filterTitle argument.
     */
    @Override
    public void reorderItems(List<PlaylistEntry> list, String after,
                             ProgressListener listener) {
        delegate.reorderItems(list, after, listener);
    }

    /**
     * records fills the interface's directoriesOnly argument.
     */
    @Override
    public void fetchItemsAsync(String filterTitle, boolean records, ItemsCallback callback) {
        delegate.fetchItemsAsync(filterTitle, records, callback);
    }

    /**
     * filterTitle and records fill the interface's tag and save arguments.
     */
    @Override
    public Cursor queryPlaylistCursor(app.media.model.MediaItem playlist, String filterTitle, boolean records) {
        return delegate.queryPlaylistCursor(playlist, filterTitle, records);
    }

    /**
     * item is the old name, and activeTitle fills the interface's tag argument.
     */
    @Override
    public void renamePlaylist(String item, String newName, String activeTitle, MoveListener listener) {
        delegate.renamePlaylist(item, newName, activeTitle, listener);
    }

    @Override
    public void fetchAllAsync(TypesCallback callback) {
        delegate.fetchAllAsync(callback);
    }

    @Override
    public void insertMedia(MediaItem mediaItem) {
        delegate.insertMedia(mediaItem);
    }

    @Override
    public List<app.media.model.MediaItem> listItems(MediaType type, CategoryType category) {
        return delegate.listItems(type, category);
    }

    /**
     * main fills the interface's type argument.
     */
    @Override
    public void updateBackup(String name, MediaType main, boolean backup) {
        delegate.updateBackup(name, main, backup);
    }

    /**
     * newBackup fills the interface's changeType argument, not a backup flag.
     */
    @Override
    public void updateMediaType(String name, MediaType newMedia,
                                MediaType newSubtype, boolean newBackup) {
        delegate.updateMediaType(name, newMedia, newSubtype, newBackup);
    }
}
