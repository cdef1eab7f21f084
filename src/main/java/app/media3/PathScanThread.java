/*
 * Rescans a caller-given list of folders on its own thread, for one media type and optionally
 * recursively. run holds the MediaLibrary monitor, removes stored .ogg rows when they are ignored,
 * and drives MediaScanner with a PathScanCallback after resetting the shared counters. If anything
 * was inserted or deleted, playlist tags are rebuilt only when a scanned folder is itself a
 * storage volume. busy is then cleared, and the listener, which must be non-null, hears
 * onHistoryStart before notifyScanDone.
 */
package app.media3;

import app.media.MediaType;
import app.media.MediaUtils;
import app.media2.MediaDatabase;

import java.util.HashSet;
import java.util.List;

class PathScanThread extends Thread {
    final MediaLibrary library;
    final MediaDatabase.HistoryListener listener;
    /**
     * Raw list of folder paths; its elements are cast to String when compared against the storage
     * volumes.
     */
    final List paths;
    final MediaType type;
    final boolean recursive;
    boolean foundOgg = false;

    PathScanThread(MediaLibrary library,
                   MediaDatabase.HistoryListener listener,
                   List paths,
                   MediaType type,
                   boolean recursive) {
        super();
        this.library = library;
        this.listener = listener;
        this.paths = paths;
        this.type = type;
        this.recursive = recursive;
    }

    private void scanPathList(List<String> targets,
                              MediaType mediatype,
                              boolean recursive,
                              HashSet<String> deleteSet,
                              HashSet<String> processed,
                              MediaDatabase.HistoryListener listener) {
        // The counters live on the shared library, so each run restarts them from zero.
        this.library.audioCount = 0;
        this.library.videoCount = 0;
        this.library.imageCount = 0;
        PathScanCallback callback = new PathScanCallback(
                this, processed, mediatype, recursive, listener, deleteSet);
        MediaScanner.scan(this.library.context,
                targets,
                mediatype,
                recursive,
                callback);
    }

    @Override
    public void run() {
        // Shares the library monitor with the other scan and migration jobs, so they never
        // overlap.
        synchronized (library) {
            this.listener.onHistoryStop();
            HashSet<String> deleteSet = new HashSet<String>();
            HashSet<String> insertSet = new HashSet<String>();
            if (MediaLibrary.ignoreOgg) {
                if (library.deleteByNameSuffix(".ogg") > 0) {
                    foundOgg = true;
                }
            }
            scanPathList(this.paths,
                    this.type,
                    this.recursive,
                    deleteSet,
                    insertSet,
                    this.listener);
            insertSet.clear();
            if (foundOgg) {
                // rebuild playlists only when a scanned path is a storage volume
                List<String> paths = MediaUtils.getStorageVolumes(this.library.context);
                boolean resync = false;
                for (Object path : this.paths) {
                    // Exact string match: a subfolder of a volume does not count, so changes
                    // inside it leave the playlist tags as they are.
                    if (paths.contains((String) path)) {
                        resync = true;
                        break;
                    }
                }
                if (resync) {
                    library.clearPlaylists(MediaType.ANY);
                    library.rebuildPlaylists();
                }
            }
            this.library.busy = false;
            this.listener.onHistoryStart();
            this.library.notifyScanDone(this.foundOgg);
        }
    }
}
