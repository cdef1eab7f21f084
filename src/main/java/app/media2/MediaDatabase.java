package app.media2;

import android.database.Cursor;

import app.media.MediaItem;
import app.media.MediaType;
import app.media.ResumePoint;
import app.media.model.MediaFilter;
import app.model.Playlist;
import app.playlist.PlaylistItem;
import app.sorting.CategoryType;

import java.util.List;

/**
 * Operations on the media library: media records, playlists, history and playback. The listener
 * interfaces carry the progress, reorder and playback events.
 */
public interface MediaDatabase {

    void insertMedia(MediaItem mediaItem);

    List<Playlist> listItems(MediaType mediaType, CategoryType categoryType);

    interface ResultCallback {
        /**
         * The list is raw, so element types are not checked by the compiler.
         */
        void onResult(List items);
    }

    interface ItemsCallback {
        void onItemsLoaded(List<PlaylistItem> entries);
    }

    interface TypesCallback {
        void onTypes(List<MediaFilter> types);
    }

    void fetchMediaAsync(MediaType mediaType, CategoryType categoryType, ResultCallback callback);

    void fetchItemsAsync(String title, boolean directoriesOnly, ItemsCallback callback);

    void fetchAllAsync(TypesCallback callback);

    interface ProgressListener {
        /**
         * Reports current out of total during a reorder.
         */
        void onProgress(int current, int total);
    }

    interface MoveListener {
        /**
         * Carries positions for an item that moved or was removed.
         */
        void onMoved(int from, int to);

        void onRemoved(int where);
    }

    MediaItem findMediaByName(String name);

    MediaItem findMediaByPath(String path);

    void removeMedia(MediaItem item);

    void deleteItem(String path);

    void updateMediaType(String name, MediaType type, MediaType subtype, boolean changeType);

    void reorderItems(List<PlaylistItem> items, String filterTitle, ProgressListener listener);

    interface HistoryListener {
        void onHistoryStart();

        void onHistoryStop();

        void onHistoryChange(int count);

        /**
         * Passes the media type and the index of a single history entry.
         */
        void onHistoryItem(MediaType mediaType, int index);
    }

    interface Listener {
        void onStart();

        void onStop();

        void onChange(int count);
    }

    void setListener(Listener listener);

    void addPlaybackListener(PlaybackListener listener);

    void removePlaybackListener(PlaybackListener listener);

    interface PlaybackListener {
        void onPlaylistChanged(Playlist playlist);

        void onShuffleChanged(boolean enabled);

        void onPlay();

        void onItemChanged(Playlist playlist);

        void onComplete();

        void onRequest(String path, MediaType type, boolean external);

        void onError(String detail);
    }

    void insertPlaylist(Playlist playlist);

    void deletePlaylist(Playlist playlist);

    void updateBackup(String name, MediaType type, boolean isBackup);

    void renamePlaylist(String oldName, String newName, String tag, MoveListener moveListener);

    Cursor queryPlaylistCursor(Playlist playlist, String tag, boolean save);

    List<MediaItem> listPlaylistItems(Playlist playlist);

    void insertHistory(ResumePoint resumePoint);

    void removeHistoryListener(HistoryListener listener);

    void addHistoryListener(HistoryListener listener);

    List<MediaItem> findMediaByTitle(String title);

    List<MediaItem> findMediaListByKey(String key);

    List<String> getNamesFor(String path);

    void deleteItems(List<String> titles, MediaType type, boolean directoriesOnly, HistoryListener listener);

    void savePlaylistItems(String name, MediaType type, boolean isBackup, List<PlaylistItem> entries);

    int countItems(List<MediaItem> items);

    List<String> listNamesByType(MediaType type);

    List<MediaItem> listMediaByType(String name, MediaType type);

    /**
     * Returns a boxed Boolean rather than a primitive boolean.
     */
    Boolean isReady();
}
