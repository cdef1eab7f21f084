/*
 * Loads the playlist groups from MediaDatabaseProxy and pushes them to the view, runs deletes and
 * backup renames, and listens for playback events. The constructor registers for playback events
 * and attaches itself to the view, and stop undoes the registration and cancels pending loads.
 * setLoading(true) delays a load by 200 ms. BackupTask renames the playlist on a background
 * thread, relays its progress through a main-thread Handler, and then reports the result and
 * reloads.
 */
package app.iptv.view;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import app.media.MediaType;
import app.media.model.MediaFilter;
import app.media.model.MediaItem;
import app.media2.MediaDatabase;
import app.media2.MediaDatabaseProxy;
import app.media2.PlaybackNotifierKt;

import com.dalbefen.nxplayer.network.httpserver.command.MediaCategoryManager;

import java.util.ArrayList;
import java.util.List;

public class PlaylistManagerPresenter
        implements PlaylistDetailView, MediaDatabase.PlaybackListener {
    private MediaDatabaseProxy repository;
    private PlaylistListView view;
    /**
     * Bound to the looper of the thread that builds the presenter, which is the fragment's UI
     * thread, so delayed loads run there.
     */
    private final Handler loadHandler = new Handler();

    PlaylistManagerPresenter(MediaDatabaseProxy repository,
                             PlaylistListView view) {
        this.repository = repository;
        // The registration lasts until stop, which the fragment calls from onDestroy.
        repository.addPlaybackListener(this);

        this.view = view;
        view.attach(this);
    }

    @Override
    public void start() {
        setLoading(true);
    }

    @Override
    public void stop() {
        repository.removePlaybackListener(this);
        loadHandler.removeCallbacksAndMessages(null);
    }

    @Override
    public void setLoading(boolean forceLoad) {
        // A forced load waits 200 ms, and each call queues its own load because earlier ones are
        // not removed; false loads right away.
        if (forceLoad) {
            loadHandler.postDelayed(
                    new Runnable() {
                        @Override
                        public void run() {
                            loadPlaylists();
                        }
                    },
                    200L);
        } else {
            loadPlaylists();
        }
    }

    private void loadPlaylists() {
        repository.fetchAllAsync(
                new MediaDatabase.TypesCallback() {
                    @Override
                    public void onTypes(List<MediaFilter> types) {
                        // A null result is treated as an empty list, so the view always gets a
                        // list; the loading state is only closed through hideLoading when nothing
                        // came back.
                        if (types == null) types = new ArrayList<>();
                        view.showGroups(types);
                        if (types.size() == 0) {
                            view.hideLoading();
                        }
                    }
                });
    }

    @Override
    public void showEntry(String original, String backup, String album) {
        startBackupTask(original, backup, album);
    }

    @Override
    public void showTitle(String album) {
        // Deletes the entry by name, then schedules a delayed reload so the list drops it.
        repository.deleteItem(album);
        setLoading(true);
    }

    @Override
    public String getItemLabel(MediaFilter filter) {
        // Resolves the path used for remote play, and can return null, in which case the fragment
        // skips remote play.
        MediaCategoryManager helper = new MediaCategoryManager(repository);
        return helper.getPlaylistPath(filter);
    }

    private void startBackupTask(String original, String backup, String alias) {
        BackupTask backupTask = new BackupTask(original, backup, alias);
        backupTask.execute();
    }

    @Override
    public void onPlaylistChanged(MediaItem item) {
        PlaybackNotifierKt.notifyPlaylistChanged(this, item);
    }

    @Override
    public void onShuffleChanged(boolean on) {
    }

    @Override
    public void onItemChanged(MediaItem item) {
        PlaybackNotifierKt.notifyItemChanged(this, item);
    }

    @Override
    public void onComplete() {
        PlaybackNotifierKt.notifyComplete(this);
    }

    @Override
    public void onRequest(String request, MediaType type, boolean play) {
        PlaybackNotifierKt.notifyRequest(this, request, type, play);
    }

    @Override
    public void onPlay() {
        // A playback start asks the view to reload its groups, and the view posts this back as
        // setLoading(true).
        view.clearGroups();
    }

    @Override
    public void onError(String error) {
        PlaybackNotifierKt.notifyError(this, error);
    }

    private class BackupTask extends AsyncTask<Void, Integer, Void>  {
        /**
         * Holds the error code from onRemoved; 0 means no error, and any other value is passed to
         * showCount.
         */
        int progress;
        Handler handler;
        String name, backupName, album;

        BackupTask(String name, String backupName, String album) {
            this.name = name;
            this.backupName = backupName;
            this.album = album;
            this.progress = 0;
        }

        @Override
        protected void onPreExecute() {
            view.showMessage(0, null);
            // The rename reports progress from the background thread, so messages with what 1 are
            // handed to the main looper before they reach the view.
            handler = new Handler(Looper.getMainLooper()) {
                @Override
                public void handleMessage(Message message) {
                    if (message.what == 1) {
                        if (view != null) {
                            view.showMessage(1, (String) message.obj);
                        }
                    } else {
                        super.handleMessage(message);
                    }
                }
            };
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // The 500 ms pauses before and after the rename give the progress dialog time to show
            // and to display its last count.
            SystemClock.sleep(500);
            repository.renamePlaylist(name, backupName,
                    album, new MediaDatabase.MoveListener() {
                        @Override
                        public void onMoved(int i, int max) {
                            Message msg = new Message();
                            msg.what = 1;
                            // The progress text is "done/total", for example "3/10", and the view
                            // appends it in brackets to the backup message.
                            msg.obj = i + "/" + max;
                            handler.sendMessage(msg);
                        }
                        @Override
                        public void onRemoved(int errorCode) {
                            progress = errorCode;
                        }
                    }
            );
            SystemClock.sleep(500);
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Pending progress messages are discarded so that none updates the dialog after
            // showMessage(2) has dismissed it.
            handler.removeCallbacksAndMessages(null);
            handler = null;

            view.showMessage(2, null);
            if (progress != 0) {
                view.showCount(progress);
            }
            // refresh UI
            setLoading(true);
        }
    }


}
