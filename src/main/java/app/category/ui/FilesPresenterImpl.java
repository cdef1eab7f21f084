/*
 * Drives the file list screen for one folder item. It asks the database proxy for a sorted cursor
 * and hands it to the view, launches the player for a single file or a cached M3U playlist, and
 * runs background tasks that save a selection as a playlist or validate files. Playback callbacks
 * reload the list when this folder changes and forward play events to the notifier. A main-looper
 * Handler turns numeric codes from the tasks into view calls. After stop, start must be called to
 * register the listener again and requery.
 */
package app.category.ui;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import app.media.MediaItem;
import app.media.MediaType;
import app.media.MediaUtils;
import app.media.PrefUtils;
import app.media.UrlParams;
import app.media2.MediaCursor;
import app.media2.MediaDatabase;
import app.media2.MediaDatabaseProxy;
import app.media2.PlaybackNotifierKt;
import app.playlist.M3uPlaylist;
import app.playlist.PlaylistEntry;
import app.sorting.PrefixedSort;
import app.sorting.SortOrder;

import com.dalbefen.ffplayer.R;
import com.dalbefen.nxplayer.player.PlayerIntents;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Registers itself as a playback listener in the constructor. Stop removes it, and start adds it
 * back.
 */
public class FilesPresenterImpl implements FilesPresenter, MediaDatabase.PlaybackListener {

  private Context context;
  private MediaDatabaseProxy fileModel;
  private app.media.model.MediaItem folder;
  private FilesView view;
  /**
   * When true, reload defers the query by 50 ms instead of running it at once.
   */
  private boolean delayLoad;
  /**
   * Guards initialize so the folder is inserted at most once per presenter.
   */
  private boolean loaded = false;
  // 1: progress started, 2: progress update, 3: dismiss the dialog
  private Handler handler = new Handler(Looper.getMainLooper()) {
    @Override
    public void handleMessage(Message msg) {
      if (view != null) {
        switch (msg.what) {
          case 1:
            view.showProgress(0, null);
            break;
          case 2:
            // Code 2 carries text such as "(3/10)", built in SaveTask's progress listener.
            view.showProgress(1, (String) msg.obj);
            break;
          case 3:
            view.dismissDialog();
            break;
        }
      } else {
        super.handleMessage(msg);
      }
    }
  };

  /**
   * Registers as a playback listener and attaches itself to the view; no query runs until reload
   * or start is called.
   */
  FilesPresenterImpl(MediaDatabaseProxy fileModel, FilesView filesView, Context context,
      app.media.model.MediaItem item, boolean delay) {
    this.fileModel = fileModel;
    this.fileModel.addPlaybackListener(this);
    this.context = context;
    view = filesView;
    view.attach(this);
    folder = item;
    delayLoad = delay;
  }

  @Override
  public void initialize() {
    if (!loaded) {
      loaded = true;
      fileModel.insertPlaylist(folder);
    }
  }

  @Override
  public void start() {
    fileModel.addPlaybackListener(this);
    // Each start requeries, so changes made while stopped show up on return.
    reload();
  }

  @Override
  public void stop() {
    fileModel.removePlaybackListener(this);
  }

  /**
   * Picks a sort column and direction, then queries the folder's cursor and shows it. The "mobile"
   * app type reads the saved PrefixedSort and SortOrder under "files"; other types read one
   * preference that encodes both.
   */
  private void queryFiles() {
    String field;
    SortOrder order;
    if (context.getString(R.string.app_type).equals("mobile")) {
      PrefixedSort sort = PrefixedSort.Companion.load(context, "files");
      order = SortOrder.Companion.load(context, "files");
      // Only MODIFIED maps to date_modified; every other sort falls back to title.
      switch (sort) {
        case MODIFIED:
          field = "date_modified";
          break;
        default:
          field = "title";
      }
    } else {
      // Values 0 to 3 encode column and direction together, e.g. "3" gives date_modified
      // descending; values out of range reset to 0, title ascending.
      int sortingType = Integer.valueOf(PrefUtils.getString2(context, "files.sorting.type", "0"));
      if (sortingType < 0 || sortingType > 3) {
        sortingType = 0;
      }
      switch (sortingType) {
        case 1:
          field = "title";
          order = SortOrder.DECREASE;
          break;
        case 2:
          field = "date_modified";
          order = SortOrder.INCREASE;
          break;
        case 3:
          field = "date_modified";
          order = SortOrder.DECREASE;
          break;
        default:
          field = "title";
          order = SortOrder.INCREASE;
          break;
      }
    }
    // The proxy takes a boolean direction, so any order other than INCREASE sorts descending.
    boolean increase = order == SortOrder.INCREASE;
    Cursor cursor = fileModel.queryPlaylistCursor(folder, field, increase);
    MediaCursor mediaCursor = new MediaCursor(cursor);
    view.showCursor(mediaCursor);
  }

  @Override
  public void reload() {
    if (delayLoad) {
      // new Handler() binds to the calling thread's looper, so with delayLoad set, reload must be
      // called on a thread that has one.
      new Handler().postDelayed(new Runnable() {
        @Override
        public void run() {
          queryFiles();
        }
      }, 50);
    } else {
      queryFiles();
    }
  }

  @Override
  public void onPlaylistChanged(app.media.model.MediaItem item) {
    // Copies the changed item's selected flag into the view, whichever item changed.
    view.setChecked(item.selected);
  }

  @Override
  public void onShuffleChanged(boolean shuffle) {
    // Only turning shuffle on dismisses the dialog, through message 3; turning it off does
    // nothing.
    if (shuffle) {
      handler.sendEmptyMessage(3);
    }
  }

  @Override
  public void removeMedia(MediaItem media) {
    fileModel.removeMedia(media);
  }

  @Override
  public void playPlaylist(List<PlaylistEntry> playlist, int entry) {
    // An empty playlist starts nothing.
    if (playlist.size() > 0) {
      boolean found = false;
      // The playlist is cached as _tempplaylist.m3u in the external cache dir and compared with
      // the file's entries by path, in order.
      File dir = context.getExternalCacheDir();
      File oldFile = new File(dir, "_tempplaylist.m3u");
      List<PlaylistEntry> oldList = M3uPlaylist.readEntriesFromFile(oldFile);
      // the cached playlist is rewritten only when its entries differ
      if (oldList.size() != playlist.size()) {
        found = true;
      } else {
        // Same size: paths are compared pairwise and the first mismatch forces a rewrite, e.g. [a,
        // b] against cached [a, c] differs at index 1.
        for (int i = 0; i < playlist.size(); i++) {
          if (!oldList.get(i).getPath().equals(playlist.get(i).getPath())) {
            found = true;
            break;
          }
        }
      }
      if (found) {
        M3uPlaylist.writePlaylist(oldFile, playlist);
      }
      String path;
      // If the cache file still doesn't exist, only the chosen entry's path is played, so entry
      // must lie between 0 and size minus 1.
      if (oldFile.exists() == false) {
        path = playlist.get(entry).path;
      } else {
        // The whole cached playlist plays, starting at entry.
        path = UrlParams.appendPlayParams(oldFile.getAbsolutePath(), entry, 0, null);
      }
      // The player is chosen by the folder's category, not by the entries' own types.
      Intent intent = PlayerIntents.createIntent(context, folder.getCategory());
      Bundle extras = new Bundle();
      extras.putString("fileName", path);
      intent.putExtras(extras);
      context.startActivity(intent);
    }
  }

  @Override
  public void applyFilter(String fileTitle, MediaType mediaType, MediaType subType,
      boolean computeDurationAndSize) {
    // Delegates straight to the proxy without reloading the list.
    fileModel.updateMediaType(fileTitle, mediaType, subType, computeDurationAndSize);
  }

  /**
   * Runs as an AsyncTask; the view's progress dialog follows it through handler codes 1 and 2.
   */
  @Override
  public void saveAsPlaylist(List<MediaItem> files, String name) {
    (new SaveTask(files, name)).execute();
  }

  /**
   * Runs in the background; stop set to true suppresses the final counts.
   */
  @Override
  public void validate(List<MediaItem> files, boolean stop) {
    (new ValidateTask(files, stop)).execute();
  }

  @Override
  public void playFile(MediaItem file) {
    MediaType subType = file.getSubType();
    // Files whose subtype is ANY, or calls made without a context, start no player.
    if (subType != MediaType.ANY && context != null) {
      Intent intent = PlayerIntents.createIntent(context, subType);
      Bundle extras = new Bundle();
      // Plays from position 0 with the file's title; the path comes from getDisplayName.
      String path = UrlParams.appendPlayParams(file.getDisplayName(), 0, 0, file.getTitleText());
      extras.putString("fileName", path);
      intent.putExtras(extras);
      context.startActivity(intent);
    }
  }

  @Override
  public void onItemChanged(app.media.model.MediaItem item) {
    // Only changes to this presenter's own folder trigger a requery.
    if (folder.equals(item)) {
      reload();
    }
  }

  /**
   * These four playback events go unchanged to the notifier, with this presenter as the source.
   */
  @Override
  public void onPlay() {
    PlaybackNotifierKt.notifyPlay(this);
  }

  @Override
  public void onComplete() {
    PlaybackNotifierKt.notifyComplete(this);
  }

  @Override
  public void onRequest(String path, MediaType mediaType, boolean active) {
    PlaybackNotifierKt.notifyRequest(this, path, mediaType, active);
  }

  @Override
  public void onError(String path) {
    PlaybackNotifierKt.notifyError(this, path);
  }

  /**
   * Builds playlist entries from the selection in the constructor, then stores them under the
   * given name in the background and reports progress as "(done/total)" messages.
   */
  private class SaveTask extends AsyncTask {
    String name;
    private List<PlaylistEntry> playlist = new ArrayList<>();

    SaveTask(List<MediaItem> files, String playlistName) {
      // A null or empty selection leaves the playlist empty.
      if (files != null && files.size() > 0) {
        for (MediaItem item : files) {
          PlaylistEntry entry = new PlaylistEntry(item.getFileName());
          entry.setInfo(item.getDuration(), item.getAlbum(), item.getTitleText());
          playlist.add(entry);
        }
      }
      name = playlistName;
    }

    @Override
    protected void onPreExecute() {
      handler.sendEmptyMessage(1);
    }

    @Override
    protected Object doInBackground(Object[] params) {
      // The 500 ms pauses before and after the work keep the progress dialog open for at least one
      // second in total.
      SystemClock.sleep(500);
      fileModel.reorderItems(playlist, name, new MediaDatabase.ProgressListener() {
        @Override
        public void onProgress(int done, int total) {
          Message message = new Message();
          message.what = 2;
          message.obj = "(" + done + "/" + total + ")";
          handler.sendMessage(message);
        }
      });
      SystemClock.sleep(500);
      return null;
    }

    @Override
    protected void onPostExecute(Object result) {
      // Runs on the UI thread, so it calls the view directly instead of posting code 3, then
      // reports status 2.
      view.dismissDialog();
      view.showProgress(2, null);
    }
  }

  /**
   * Checks each selected file in the background, passes the kept ones to countItems and reports
   * kept against selected counts.
   */
  private class ValidateTask extends AsyncTask {
    private boolean silent;
    private int total = 0;
    private List<MediaItem> items;

    ValidateTask(List<MediaItem> checkedItems, boolean stop) {
      items = checkedItems;
      if (items != null) {
        // total keeps the original selection size for the final report.
        total = items.size();
      }
      silent = stop;
    }

    @Override
    protected Object doInBackground(Object[] params) {
      List<MediaItem> list = new ArrayList<>();
      if (items != null && items.size() > 0) {
        for (MediaItem item : items) {
          try {
            // An item is kept when its file doesn't exist, or when it exists and deleteIfWritable
            // returns true; any exception skips the item.
            if (!MediaUtils.existsSafe(item.getFile()) || MediaUtils.deleteIfWritable(item.getFile())) {
              list.add(item);
            }
          } catch (Exception ignored) {
          }
        }
      }
      if (list.size() > 0) {
        fileModel.countItems(list);
      }
      // items is replaced by the kept list, so onPostExecute reports its size, which is 0 when
      // nothing was kept.
      items = list;
      return null;
    }

    @Override
    protected void onPostExecute(Object result) {
      if (!silent) {
        // E.g. 5 selected and 2 kept gives showCounts(2, 5).
        view.showCounts(items.size(), total);
      }
    }
  }


}
