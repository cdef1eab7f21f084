/*
 * Declares the media store's contract: synchronous lookups and edits of media items, fetches that
 * report through the nested callback interfaces, and playlist and history operations with
 * progress, move and change listeners. Two MediaItem types meet here: app.media.MediaItem for
 * lookups, and app.media.model.MediaItem for playlists and category listings. PlaylistEntry here
 * comes from app.playlist, not app.media.
 */
package app.media2;

import android.database.Cursor;

import app.media.MediaItem;
import app.media.MediaType;
import app.media.ResumePoint;
import app.media.model.MediaFilter;
import app.playlist.PlaylistEntry;
import app.sorting.CategoryType;

import java.util.List;

public interface MediaDatabase extends MediaListeners {

    void insertMedia(MediaItem mediaItem);

    List<app.media.model.MediaItem> listItems(MediaType mediaType, CategoryType categoryType);

    /**
     * Receives a raw List, so callers cast the elements themselves.
     */
    interface ResultCallback {
        void onResult(List items);
    }

    interface ItemsCallback {
        void onItemsLoaded(List<PlaylistEntry> entries);
    }

    interface TypesCallback {
        void onTypes(List<MediaFilter> types);
    }

    /**
     * Delivers the results to callback instead of returning them.
     */
    void fetchMediaAsync(MediaType mediaType, CategoryType categoryType, ResultCallback callback);

    void fetchItemsAsync(String title, boolean directoriesOnly, ItemsCallback callback);

    void fetchAllAsync(TypesCallback callback);

    interface ProgressListener {
        void onProgress(int current, int total);
    }

    /**
     * Reports changes by index: either a move from one index to another, or a removal at one
     * index.
     */
    interface MoveListener {
        void onMoved(int from, int to);

        void onRemoved(int where);
    }

    List<MediaItem> findMediaByName(String name);

    MediaItem findMediaByPath(String path);

    void removeMedia(MediaItem item);

    void deleteItem(String path);

    void updateMediaType(String name, MediaType type, MediaType subtype, boolean changeType);

    /**
     * Takes a ProgressListener that is handed the current and total counts.
     */
    void reorderItems(List<PlaylistEntry> items, String filterTitle, ProgressListener listener);

    interface Listener {
        void onStart();

        void onStop();

        void onChange(int count);
    }

    void setListener(Listener listener);

    void addPlaybackListener(PlaybackListener listener);

    void removePlaybackListener(PlaybackListener listener);

    void insertPlaylist(app.media.model.MediaItem playlist);

    void deletePlaylist(app.media.model.MediaItem playlist);

    void updateBackup(String name, MediaType type, boolean isBackup);

    void renamePlaylist(String oldName, String newName, String tag, MoveListener moveListener);

    Cursor queryPlaylistCursor(app.media.model.MediaItem playlist, String tag, boolean save);

    List<MediaItem> listPlaylistItems(app.media.model.MediaItem playlist);

    void insertHistory(HistoryListener listener);

    void updateHistory(HistoryListener listener);

    void save(ResumePoint resumePoint);

    MediaItem findMediaByTitle(String title);

    List<MediaItem> findMediaListByKey(String key);

    List<String> getNamesFor(String path);

    void deleteItems(List<String> titles, MediaType type, boolean directoriesOnly, HistoryListener listener);

    void savePlaylistItems(String name, MediaType type, boolean isBackup, List<PlaylistEntry> entries);

    int countItems(List<MediaItem> items);

    List<String> listNamesByType(MediaType type);

    List<MediaItem> listMediaByType(String name, MediaType type);

    Boolean isBusy();
}
