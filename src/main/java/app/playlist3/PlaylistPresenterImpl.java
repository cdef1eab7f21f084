/*
 * Connects a PlaylistView to a MediaDatabaseProxy: it lists folders with tag-filtered items,
 * starts the player on a temporary M3U playlist, and runs export and filter work on AsyncTasks
 * whose results reach the view on the main thread. The constructor registers the presenter as a
 * playback listener and attaches the view. stop() undoes that registration and drops pending
 * handler messages, so the two must be paired. Export progress goes from the background thread
 * through messageHandler, which is bound to the main looper. Playback callbacks from the
 * repository are forwarded unchanged to PlaybackNotifierKt.
 */
package app.playlist3;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import app.media.MediaItem;
import app.media.MediaType;
import app.media.MediaUtils;
import app.media.UrlParams;
import app.media2.MediaDatabase;
import app.media2.MediaDatabaseProxy;
import app.media2.PlaybackNotifierKt;
import app.playlist.M3uPlaylist;
import app.playlist.PlaylistEntry;
import com.dalbefen.nxplayer.player.PlayerIntents;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class PlaylistPresenterImpl implements PlaylistPresenter, MediaDatabase.PlaybackListener {
    private Context context;

    private PlaylistView view;
    /**
     * Starts empty. setFilter stores the caller's list itself, so a later setFilter(null) clears
     * that same list object the caller still holds.
     */
    private List<String> filter = new ArrayList<>();
    private MediaDatabaseProxy repository;

    @Override
    public void onRequest(String folder, MediaType mediaType, boolean updateNested) {
        // Repository requests are passed straight to PlaybackNotifierKt, along with this
        // presenter.
        PlaybackNotifierKt.notifyRequest(this, folder, mediaType, updateNested);
    }

    /**
     * Builds its PlaylistEntry list in the constructor, on the calling thread, so later edits to
     * the source media list do not change what is exported. The view gets status 0 before the work
     * starts, status 1 with a progress text during it, and status 2 when it ends.
     */
    private class ExportTask extends AsyncTask {
        private List<PlaylistEntry> exportItems = new ArrayList<>();
        String playlistName;

        ExportTask(List<MediaItem> media, String filename) {
            // A null or empty media list gives no entries, but the task still runs and still
            // reports completion.
            if (media != null && media.size() > 0) {
                for (MediaItem mm : media) {

                    PlaylistEntry ie = new PlaylistEntry(mm.getFileName());
                    ie.setInfo(mm.getDuration(), mm.getAlbum(), mm.getTitleText());
                    exportItems.add(ie);
                }
            }
            playlistName = filename;

        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // Together with the sleep after the repository call, this makes every export take at
            // least about one second.
            SystemClock.sleep(500);
            repository.reorderItems(exportItems, playlistName, new MediaDatabase.ProgressListener() {
                @Override
                public void onProgress(int current, int total) {
                    // onProgress runs on the background thread, so the text is posted to the
                    // main-looper handler as what 2 rather than given to the view directly. For
                    // example, current 3 and total 10 produce "(3/10)".
                    Message msg = new Message();
                    msg.what = 2;
                    msg.obj = "(" + current + "/" + total +")";
                    messageHandler.sendMessage(msg);
                }
            });

            SystemClock.sleep(500);
            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            // Runs on the main thread. Unlike the handler, it calls the view without a null check.
            view.onExportDone();
            view.showExportStatus(2, null);
        }

        @Override
        protected void onPreExecute() {
            view.showExportStatus(0, null);
        }
    }

    /**
     * Delivers what 1 as onExportDone and what 2 as showExportStatus(1, text), skipping both when
     * view is null. Any other code goes to the default Handler behaviour.
     */
    private Handler messageHandler = new Handler(Looper.getMainLooper()) {

        @Override
        public void handleMessage(Message message) {
            switch(message.what) {
                case 1: // ExportDone
                    if (view != null) view.onExportDone();
                    break;
                case 2: // ExportStatus
                    if (view != null) view.showExportStatus(1, (String) message.obj);
                    break;
                default:
                    super.handleMessage(message);
                    break;
            }

        }
    };


    private class FilterTask extends AsyncTask {
        private List<MediaItem> items;
        /**
         * Holds the size of the list as it was before filtering, or 0 for a null list. This is
         * later reported next to the count of items kept.
         */
        private int totalCount = 0;

        FilterTask(List<MediaItem> mediaToFilter) {
            items = mediaToFilter;
            if (items != null) totalCount = items.size();
        }

        @Override
        protected Object doInBackground(Object[] objects) {
            // The result is a new list, so the caller's list is left unchanged. An item whose
            // check throws is silently left out.
            List<MediaItem> safeList = new ArrayList<>();

            if (items != null && items.size() > 0) {
                for (MediaItem item : items) {
                    try {
                        if (MediaUtils.deleteIfWritable(item.getFile())) {
                            safeList.add(item);
                        }
                    } catch (Exception ignored) {
                    }
                }
            }
            // countItems is called only when at least one item was kept.
            if (safeList.size() > 0) repository.countItems(safeList);
            // Replacing items lets onPostExecute report the kept list. For example, 10 items in
            // and 7 kept gives showFilterResult(list, 7, 10).
            items = safeList;

            return null;
        }

        @Override
        protected void onPostExecute(Object o) {
            view.showFilterResult(items, items.size(), totalCount);
        }

    }

    /**
     * Registers with the repository before attaching the view, so callbacks can arrive as soon as
     * construction ends. stop() removes this registration.
     */
    PlaylistPresenterImpl(MediaDatabaseProxy localRepository, PlaylistView playlistView, Context ctx) {
        this.repository = localRepository;
        this.repository.addPlaybackListener(this);

        context = ctx;
        view = playlistView;
        view.attach(this);
    }

    /**
     * Edits the list in place. For each filter tag it looks for "[" + tag + "]" in getTags(); for
     * example, tag "live" matches "[live]". An item matched by several tags is queued several
     * times, which removeAll tolerates. An empty filter removes nothing.
     */
    private void removeFiltered(List<MediaItem> items) {
        if (items == null || items.isEmpty()) return;
        List<MediaItem> toRemove = new ArrayList<>();
        for (String tag : filter) {
            for (MediaItem item : items) {
                if (item.getTags().contains("[" + tag + "]")) {
                    toRemove.add(item);
                }
            }
        }
        items.removeAll(toRemove);
    }


    private void loadFolder(String folder, MediaType queueMediaType) {
        List<MediaItem> mediaItems = repository.listMediaByType(folder, queueMediaType);
        deliverItems(mediaItems);
    }


    /**
     * A null list skips filtering and reaches showItems as null.
     */
    private void deliverItems(List<MediaItem> mediaItems) {
        if (mediaItems != null) mediaItems.size();
        removeFiltered(mediaItems);
        view.showItems(mediaItems);
    }


    // Tags whose items are removed when a folder is listed
    @Override
    public void setFilter(List<String> filter) {
        if (filter == null) this.filter.clear();
        else this.filter = filter;
    }

    @Override
    public void start() {

    }


    @Override
    public void onShuffleChanged(boolean enabled) {
        // Only enabling shuffle posts anything. Message 1 makes the handler call onExportDone.
        if (enabled) messageHandler.sendEmptyMessage(1);
    }

    @Override
    public void playFromList(final List<MediaItem> playables, final int selected) {
        if (playables == null || playables.isEmpty()) return;
        MediaItem selectedItem;

        // An out-of-range index falls back to the first item, and the playlist then starts at 0.
        if (selected < playables.size()) {
            selectedItem = playables.get(selected);
        } else {
            selectedItem = playables.get(0);
        }
        // The selected item's subtype decides both the player and which items go into the
        // temporary playlist. Only items of that subtype that pass isFileSafe are kept.
        MediaType queueMediaType = selectedItem.getSubType();

        File tempFolder = context.getExternalCacheDir();

        File backupFile = new File(tempFolder, "_tempplaylist.m3u");
        List<PlaylistEntry> newItems = new ArrayList<>();
        int oldSelected = 0;
        for (int i=0; i < playables.size(); i++) {
            MediaItem item = playables.get(i);
            if (item.getSubType() == queueMediaType && (MediaUtils.isFileSafe(item.getFile()))) {
                PlaylistEntry ie = new PlaylistEntry(item.getFileName());
                newItems.add(ie);
                // Maps the original index to a position in the reduced list. For example, in
                // [video A, audio B, video C] with selected 2, C ends up at position 1.
                if (i == selected) oldSelected = newItems.size() - 1;
            }
        }
        // rewrite the temporary playlist only when its entries changed
        boolean isNewItems = true;
        // The file is rewritten only when the count or the path at some position differs. An
        // identical list in the same order leaves the existing file untouched.
        List<PlaylistEntry> tempEntries = M3uPlaylist.readEntriesFromFile(backupFile);
        if (tempEntries.size() == newItems.size()) {
            isNewItems = false;
            for (int j = 0; j < newItems.size(); j++) {
                if (!tempEntries.get(j).getPath().equals(newItems.get(j).getPath())) {
                    isNewItems = true;
                    break;
                }
            }
        }
        if (isNewItems) M3uPlaylist.writePlaylist(backupFile, newItems);
        Intent player = PlayerIntents.createIntent(context, queueMediaType);
        Bundle bundle = new Bundle();

        String inputFile = backupFile.getAbsolutePath();
        // The start position travels as play parameters on the playlist path inside the "fileName"
        // extra.
        inputFile = UrlParams.appendPlayParams(inputFile, oldSelected, 0, null);
        bundle.putString("fileName", inputFile);
        player.putExtras(bundle);
        context.startActivity(player);
    }


    @Override
    public void filterSupported(List<MediaItem> mediaList) {
        // Returns at once. The outcome arrives later through showFilterResult on the main thread.
        new FilterTask(mediaList).execute();

    }

    @Override
    public void exportPlaylist(List<MediaItem> mediaList, String filename) {
        new ExportTask(mediaList, filename).execute();
    }

    @Override
    public List<String> getFilter() {
        return filter;
    }

    @Override
    public void playExternal(MediaItem item) {
        // The type comes from the canonical file path. An unresolvable type (ANY) or a null
        // context starts nothing.
        MediaType mediaType = MediaUtils.resolvePathMediaType(MediaUtils.getCanonicalPathSafe(item.getFile()));
        if (mediaType == MediaType.ANY) return;

        if (context != null) {
            Intent player = PlayerIntents.createIntent(context, mediaType);
            Bundle bundle = new Bundle();
            bundle.putString("fileName", item.getFileName());
            player.putExtras(bundle);
            context.startActivity(player);
        }
    }

    @Override
    public void openFolder(final String folder, final MediaType queueMediaType) {
        // new Handler() binds to the calling thread's looper, so this must be called on a looper
        // thread. The folder is loaded about 10 ms later, on that same thread.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadFolder(folder, queueMediaType);
            }
        }, 10);
    }

    @Override
    public void deleteItem(MediaItem item) {
        repository.insertMedia(item);
    }

    @Override
    public void queueFolder(String directoryName, MediaType queueMediaType, MediaType subType, boolean updateNested) {
        // Passed straight to the repository, including the updateNested flag.
        repository.updateMediaType(directoryName, queueMediaType, subType, updateNested);
    }

    @Override
    public void stop() {
        // Removing every pending message keeps export progress from reaching the view after the
        // presenter has stopped.
        repository.removePlaybackListener(this);
        messageHandler.removeCallbacksAndMessages(null);
    }


    @Override
    public void onError(String err) {
        // Repository errors are shown to the user unchanged.
        view.showMessage(err);
    }

    @Override
    public void onPlaylistChanged(app.media.model.MediaItem mediaItem) {
        PlaybackNotifierKt.notifyPlaylistChanged(this, mediaItem);
    }

    @Override
    public void onPlay() {
        PlaybackNotifierKt.notifyPlay(this);
    }

    @Override
    public void onItemChanged(app.media.model.MediaItem mediaItem) {
        PlaybackNotifierKt.notifyItemChanged(this, mediaItem);
    }

    @Override
    public void onComplete() {
        PlaybackNotifierKt.notifyComplete(this);
    }
}
