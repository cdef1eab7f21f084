/*
 * Drives the file explorer. It decides what a listing contains, sorts it, and pushes paths, button
 * states and rows to the attached presenter, while also forwarding media-database playback events
 * to that presenter. At the root path it lists storage volumes, the download directory, existing
 * extra paths and folders saved in the media database. Inside a directory it lists either database
 * entries (under scoped storage) or media files found on disk. Listing is triggered by
 * openDirectory, which start() also calls; setCurrentDirectory only records the folder. Deletion
 * runs in a background task, and its result returns to the presenter on the UI thread.
 */
package com.dalbefen.nxplayer.fileexplorer;

import android.content.Context;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;

import app.media2.MediaDatabase;
import app.media2.MediaDatabaseProxy;
import app.media2.PlaybackNotifierKt;
import app.media.mapping.MediaDownloader;
import app.media.MediaItem;
import app.media.MediaType;
import app.media.MediaUtils;
import app.media.PrefUtils;
import app.media.TimeUtils;
import app.playlist.PlaylistEntry;
import app.sorting.PrefixedSort;
import app.sorting.SortOrder;

import com.dalbefen.ffplayer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class FileExplorerController implements
        FileExplorerContract.FileExplorerView, MediaDatabase.PlaybackListener {

    private File currentDir = null; // To store current directory.
    private MediaDatabaseProxy mediaManager;
    private FileExplorerContract.FileExplorerPresenter view;
    private Context context;
    private List<String> extraPaths = new ArrayList<>(); // Extra paths.
    private String sortKey; // Prefix of the sorting preference key.

    /**
     * Registers as a playback listener and attaches itself to the presenter right away, so
     * callbacks can arrive before any directory is opened; stop() removes the listener.
     */
    FileExplorerController(MediaDatabaseProxy mediaManager,
            FileExplorerContract.FileExplorerPresenter view, String sortKey, Context context) {
        this.mediaManager = mediaManager;
        mediaManager.addPlaybackListener(this); // Register this listener.
        this.view = view;
        this.context = context;
        this.sortKey = sortKey;
        view.attach(this);
    }

    // Create root items of file system.
    private List<FileItem> buildRootItems() {
        // The order of the returned list is the display order: volumes, the download directory,
        // existing extra paths, then saved folders. Nothing is sorted or deduplicated here.
        List<FileItem> fileItems = new ArrayList<>();

        // Add storage volumes.
        List<String> volumes = MediaUtils.getStorageVolumes(context);
        if (volumes.size() > 0) {
            for (String volume : volumes) {
                File folder = new File(volume);
                // A one-character folder name makes a bare label, so the full volume path is shown
                // instead. For example, a volume at /storage/emulated/0 is labelled with that
                // whole path rather than with 0.
                if (folder.getName().length() == 1) {
                    fileItems.add(new FileItem(folder, volume, true));
                } else {
                    fileItems.add(new FileItem(folder, folder.getName(), true));
                }
            }
        }

        // Add the default download directory.
        String downloadPath = MediaDownloader.Companion.getDownloadDirectory();
        FileItem downloadDirectory = new FileItem(new File(downloadPath));
        fileItems.add(downloadDirectory);

        // Add extra paths.
        if (extraPaths.size() > 0) {
            for (String path : extraPaths) {
                // Extra paths are checked each time the list is built, so a path that has
                // disappeared since it was added simply drops out.
                if (MediaUtils.existsSafe(new File(path))) {
                    FileItem fileItem = new FileItem(new File(path));
                    fileItems.add(fileItem);
                }
            }
        }

        // Add folders stored by the media manager.
        List<String> list = mediaManager.listNamesByType(MediaType.ANY);
        if (list.size() > 0) {
            for (String item : list) {
                File folder = new File(item);
                fileItems.add(new FileItem(folder));
            }
        }
        return fileItems;
    }

    // Load items to be displayed on list.
    private void loadItems() {
        // Show path and button states.
        if (currentDir != null && MediaUtils.isDirectorySafe(currentDir)) {
            // The raw path, not the canonical one, is matched against the sets below, so the match
            // is an exact string comparison.
            String uriPath = currentDir.getPath();
            view.showPath(uriPath);
            final Set<String> set = new HashSet<>();
            set.add(FileExplorerContract.ROOT_PATH); // Add ROOT_PATH.
            set.addAll(MediaUtils.getStorageVolumes(context)); // Add storage volumes.
            // Add the default downloads folder.
            set.add(MediaDownloader.Companion.getDownloadDirectory());
            // Add extra paths that exist.
            if (extraPaths.size() > 0) {
                for (String path : extraPaths) {
                    if (MediaUtils.existsSafe(new File(path))) {
                        set.add(path);
                    }
                }
            }
            // The button state is (removable, checked). Root, volume, download and existing extra
            // paths give (true, true), a folder saved in the media database gives (true, false),
            // and anything else gives (false, false).
            if (set.contains(uriPath)) {
                view.setButtonState(true, true);
            } else {
                set.clear(); // Folders stored by the media manager.
                set.addAll(mediaManager.listNamesByType(MediaType.ANY));
                if (set.contains(uriPath)) {
                    view.setButtonState(true, false);
                } else {
                    view.setButtonState(false, false);
                }
            }
        }
        // Build the list of items.
        List<FileItem> list = new ArrayList<>();
        // Root is detected on the canonical path, so any path that resolves to ROOT_PATH shows the
        // root items, and those are left unsorted.
        String currentPath = MediaUtils.getCanonicalPathSafe(currentDir);
        if (FileExplorerContract.ROOT_PATH.equals(currentPath)) {
            // All root items are added at the top list.
            list.addAll(buildRootItems());
        } else if (currentDir != null && MediaUtils.isDirectorySafe(currentDir)) {
            // Scan directory and build list. Then sort results.
            addDirectoryItems(list);
            // An empty listing is not sorted. When currentDir is null or is not a directory,
            // neither branch runs and an empty list is still sent to showItems.
            if (!list.isEmpty()) sortItems(list);
        }
        // Update list view.
        view.showItems(list);
    }

    // Helper method that adds the items of the current directory.
    private void addDirectoryItems(List<FileItem> fileItems) {
        // Under scoped storage the disk is not listed. Rows come from the media database instead:
        // first the folder names recorded under this path, then the media entries keyed by it.
        if (TimeUtils.isScopedStorage()) {
            String path = MediaUtils.getCanonicalPathSafe(currentDir);
            List<String> pathItems = mediaManager.getNamesFor(path);
            if (!pathItems.isEmpty()) {
                for (String item : pathItems) {
                    FileItem fileItem = new FileItem(new File(item));
                    fileItems.add(fileItem);
                }
            }
            List<MediaItem> mediaItems = mediaManager.findMediaListByKey(path);
            if (!mediaItems.isEmpty()) {
                for (MediaItem media : mediaItems) {
                    FileItem fileItem = new FileItem(new File(media.getFileName()));
                    // Media rows take their label from the stored title and keep the MediaItem in
                    // mediaInfo, whereas folder rows get their label from the file name.
                    fileItem.name = media.getTitleText();
                    fileItem.mediaInfo = media;
                    fileItems.add(fileItem);
                }
            }
        } else {
            // Collect items in media types only.
            File[] children = currentDir.listFiles();
            // listFiles returns null when the directory cannot be read, which yields no rows
            // instead of an error. Only children that MediaUtils recognises as media are kept.
            if (children != null) {
                for (File child : children) {
                    if (MediaUtils.isMediaUri(Uri.fromFile(child))) {
                        FileItem fileItem = new FileItem(child);
                        fileItems.add(fileItem);
                    }
                }
            }
        }
    }

    // Helper method to sort list of items.
    private void sortItems(List<FileItem> fileItems) {
        // Directories sort before plain files. Among items of the same kind, the sort preference
        // decides the order: by name or by modification time, ascending or descending.
        Collections.sort(fileItems, new Comparator<FileItem>() {
            private int compareByName(FileItem fileItem1, FileItem fileItem2) {
                // Both names are lower-cased first, so Movie.mp4 sorts after album.mp3 even though
                // M precedes a in raw character order.
                return fileItem1.file.getName().toLowerCase().
                    compareTo(fileItem2.file.getName().toLowerCase());
            }

            // The preferences are read inside compare, so each comparison made by Collections.sort
            // looks them up again.
            @Override
            public int compare(FileItem fileItem1, FileItem fileItem2) {
                // Subdirectories have the highest precedence.
                if (MediaUtils.isDirectorySafe(fileItem1.file) &&
                      MediaUtils.isFileSafe(fileItem2.file)) {
                    return -1;
                }
                // Files have the lowest precedence.
                if (MediaUtils.isFileSafe(fileItem1.file) &&
                      MediaUtils.isDirectorySafe(fileItem2.file)) {
                    return 1;
                }
                // Get sorting type from settings.
                PrefixedSort sortPrefix;
                SortOrder sortOrder;
                // Mobile builds load prefix and order objects keyed by sortKey; other builds store
                // a single numeric choice from 0 to 3.
                if (context.getString(R.string.app_type).equals("mobile")) {
                  sortPrefix = PrefixedSort.Companion.load(context, sortKey);
                  sortOrder = SortOrder.Companion.load(context, sortKey);
                } else {
                  // For example, with sortKey "video" the key is video.sorting.type. A stored "2"
                  // selects modified time ascending, and a value outside 0..3, such as "7", falls
                  // back to 0, name ascending.
                  String sortType = sortKey + ".sorting.type";
                  String string = PrefUtils.getString2(context, sortType, "0");
                  int sortTypeInt = Integer.valueOf(string);
                  if (sortTypeInt < 0 || sortTypeInt > 3) {
                    sortTypeInt = 0;
                  }
                  switch (sortTypeInt) {
                  case 1: // Alphabetical descending.
                      sortPrefix = PrefixedSort.NAME;
                      sortOrder = SortOrder.DECREASE;
                      break;
                  case 2: // Modified ascending.
                      sortPrefix = PrefixedSort.MODIFIED;
                      sortOrder = SortOrder.INCREASE;
                      break;
                  case 3: // Modified descending.
                      sortPrefix = PrefixedSort.MODIFIED;
                      sortOrder = SortOrder.DECREASE;
                      break;
                  case 0: // Alphabetical ascending.
                  default:
                      sortPrefix = PrefixedSort.NAME;
                      sortOrder = SortOrder.INCREASE;
                      break;
                  }
                }
                // Sort elements by modified time or alphabet.
                switch (sortPrefix) {
                case NAME:
                    switch (sortOrder) {
                    case INCREASE:
                        return compareByName(fileItem1, fileItem2);

                    case DECREASE:
                        return -compareByName(fileItem1, fileItem2);
                    }
                    break;
                // The long difference is reduced to -1 or 1 rather than cast to int, where a large
                // gap could wrap around; equal times fall back to name order. With times 2000 and
                // 1000 the result is 1, so the older file comes first in ascending order and last
                // in descending order.
                case MODIFIED: {
                    long dateModified1 = fileItem1.file.lastModified();
                    long dateModified2 = fileItem2.file.lastModified();
                    long dateDifference = dateModified1 - dateModified2;
                    int compareResult = -1;
                    if (dateDifference > 0) {
                        compareResult = 1;
                    } else {
                        if (dateDifference == 0) {
                            compareResult = compareByName(fileItem1, fileItem2);
                        }
                    }
                    switch (sortOrder) {
                    case INCREASE: // Ascending.
                        return compareResult;

                    case DECREASE: // Descending.
                        return -compareResult;

                    default:
                        return compareResult;
                    }
                }}
                // Reached only when the prefix or the order matches none of the cases above.
                return -1;
            }
        });
    }

    @Override
    public void setCurrentDirectory(File folder) {
        currentDir = folder;
    }

    @Override
    public void openDirectory(File folder) {
        // The Handler is bound to the calling thread's looper, so loadItems later runs on that
        // thread about 100 ms after the call. The directory is recorded at once, so two calls
        // within the delay make both loads read the newer directory.
        currentDir = folder;
        // Load the items after a short delay.
        new Handler().postDelayed(new Runnable() {
              @Override
              public void run() {
                  loadItems();
              }}, 100);
    }

    // Refresh the list if a directory is open.
    @Override
    public void onShuffleChanged(boolean shuffle) {
        // Only asks the presenter to redraw; the listing itself is not rebuilt.
        if (currentDir != null) view.refresh();
    }

    // Add folder path to the internal list.
    @Override
    public void addExtraPath(String path) {
        // Null or empty paths are ignored. Duplicates are kept, so the same path can appear twice
        // among the root items.
        if (path != null && !path.isEmpty()) {
            extraPaths.add(path);
        }
    }

    // Scan file and add its info to database.
    @Override
    public void scanFile(File file, boolean scanFullTree) {
        // Root, storage volumes and the download directory are not scanned.
        List<String> contentList = new ArrayList<>();
        // The root, each storage volume and the download directory are excluded, so a scan never
        // starts from one of these top-level locations.
        contentList.add(FileExplorerContract.ROOT_PATH);
        contentList.addAll(MediaUtils.getStorageVolumes(context));
        String uriPath = MediaDownloader.Companion.getDownloadDirectory();
        contentList.add(uriPath);
        String target = MediaUtils.getCanonicalPathSafe(file);
        // Eliminate target file from scanning if and only if it belongs to list.
        if (!contentList.contains(target)) {
            mediaManager.updateBackup(target, MediaType.ANY, scanFullTree);
        }
    }

    // Get media object.
    @Override
    public MediaItem findMediaItem(String uriPath) {
        return mediaManager.findMediaByTitle(uriPath);
    }

    // Move media type to database.
    @Override
    public void applyFileFilter(String uriPath, MediaType mediaType,
                               MediaType deactivated, boolean append) {
        mediaManager.updateMediaType(uriPath, mediaType, deactivated, append);
    }

    @Override
    public void updateMediaInfo(File file, String filter) {
        // A null file is ignored. Otherwise a one-entry playlist is built from the canonical path.
        // If the database already has a record for that path, its duration, album and title are
        // copied in before the entry goes to reorderItems with the filter.
        if (file != null) {
            List<PlaylistEntry> list = new ArrayList<>();
            String filePath = MediaUtils.getCanonicalPathSafe(file);
            MediaItem mediaItem = findMediaItem(filePath);
            PlaylistEntry mediaInfo = new PlaylistEntry(
                  MediaUtils.getCanonicalPathSafe(file));
            if (mediaItem != null) {
                mediaInfo.setInfo(mediaItem.getDuration(),
                      mediaItem.getAlbum(), mediaItem.getTitleText());
            }
            list.add(mediaInfo);
            // Progress reports are not needed here, so the listener is left empty.
            mediaManager.reorderItems(list, filter, new MediaDatabase.ProgressListener() {
                @Override
                public void onProgress(int progress, int duration) { }
            });
        }
    }

    @Override
    public void resortItems(List<FileItem> items) {
        // Sorts the caller's list in place, then asks the presenter to redraw it.
        sortItems(items);
        view.refresh();
    }

    @Override
    public void onPlay() {
        view.refresh();
    }

    @Override
    public void deleteMedia(MediaItem media) {
        mediaManager.insertMedia(media);
    }

    /**
     * Deletes a row's file off the UI thread and reports back on it. The result is the same
     * FileItem when deletion succeeded, or null when the file was missing or not deletable or when
     * the attempt threw.
     */
    private class ResolveFileTask extends AsyncTask<Void, Void, FileItem> {
        private FileItem fileItem;

        ResolveFileTask(FileItem fi) {
            this.fileItem = fi;
        }

        @Override
        protected FileItem doInBackground(Void... object) {
            List<MediaItem> mediaItems = new ArrayList<>();
            // Delete the item from the file system and the media database.
            boolean deleteResult = false;
            if (MediaUtils.existsSafe(fileItem.getFile())) {
                try { // Delete file system object.
                    deleteResult = MediaUtils.deleteIfWritable(fileItem.getFile());
                } catch (Exception ignore) { }
            }
            // The database is consulted only after a successful delete; a matching record is
            // passed to countItems as a one-element list.
            if (deleteResult) {
                MediaItem item = findMediaItem(MediaUtils.getCanonicalPathSafe(fileItem.getFile()));
                if (item != null) {
                    mediaItems.add(item);
                    mediaManager.countItems(mediaItems);
                }
                return fileItem; // Return later to UI Thread.
            }
            return null;
        }

        @Override
        protected void onPostExecute(FileItem file) {
            // Runs on the UI thread, so the presenter may touch views here; it also receives null
            // when the deletion failed.
            view.onItemResolved(file);
        }
    }

    @Override
    public void resolveItem(FileItem fi) {
        // A new task is created for each call, because an AsyncTask instance can be executed only
        // once.
        new ResolveFileTask(fi).execute();
    }

    @Override
    public void start() {
        // Reloads the listing of the last directory; if no directory has been set yet, nothing
        // happens.
        if (currentDir != null) openDirectory(currentDir);
    }

    // Unregister this listener.
    @Override
    public void stop() {
        mediaManager.removePlaybackListener(this);
    }

    @Override
    public void onRequest(String message, MediaType mediaType, boolean cancelable) {
        // Maps a database request to the button state: removable follows the cancelable flag and
        // checked is cleared. The message and media type are not used.
        view.setButtonState(cancelable, false);
    }

    @Override
    public void onError(String message) {
        view.showMessage(message);
    }

    @Override
    public void onPlaylistChanged(app.media.model.MediaItem media) {
        // This callback and the two below pass this controller and their arguments to the helper
        // functions in PlaybackNotifierKt.
        PlaybackNotifierKt.notifyPlaylistChanged(this, media);
    }

    @Override
    public void onItemChanged(app.media.model.MediaItem media) {
        PlaybackNotifierKt.notifyItemChanged(this, media);
    }

    @Override
    public void onComplete() {
        PlaybackNotifierKt.notifyComplete(this);
    }
}
