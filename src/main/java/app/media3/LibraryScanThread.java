/*
 * Runs a full rescan of the media library on its own thread. While holding the MediaLibrary
 * monitor, it gathers scan roots from the folders stored for audio, video and images, plus the
 * download and storage directories. It hands these roots to MediaScanner with a
 * LibraryScanCallback that inserts new files and deletes vanished ones, and it rebuilds playlist
 * tags when foundOgg was set. The listener must be non-null, because run and the callback call it
 * unguarded; onHistoryStop marks the start and onHistoryStart the end.
 */
package app.media3;

import app.media.MediaType;
import app.media.mapping.MediaDownloader;
import app.media2.MediaDatabase;
import app.sorting.CategoryType;
import app.storage.StorageHelper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

class LibraryScanThread extends Thread {
    final MediaLibrary library;
    final MediaDatabase.HistoryListener listener;
    boolean foundOgg = false;

    LibraryScanThread(MediaLibrary library,
                      MediaDatabase.HistoryListener listener) {
        super();
        this.library = library;
        this.listener = listener;
    }

    private void collectType(HashSet<String> collection, MediaType type) {
        // fetchMediaAsync invokes the callback before returning, so the set is already filled when
        // this call ends.
        this.library.fetchMediaAsync(type, CategoryType.FOLDER, new FolderCollector(this, collection));
    }

    private void scanLibrary(HashSet<String> targets,
                             HashSet<String> deleteSet,
                             HashSet<String> processed,
                             MediaDatabase.HistoryListener listener) {
        // The counters are shared on the library and grown by the callback, so they must start
        // from zero for every scan.
        this.library.audioCount = 0;
        this.library.videoCount = 0;
        this.library.imageCount = 0;
        List<String> paths = new ArrayList<>(targets);
        LibraryScanCallback callback = new LibraryScanCallback(
                this, processed, listener, deleteSet);
        MediaScanner.scan(this.library.context,
                paths,
                MediaType.ANY,
                false,
                callback);
    }

    @Override
    public void run() {
        // Locking the library instance serialises this scan with the other scan and migration
        // jobs, which lock the same object.
        synchronized (library) {
            this.listener.onHistoryStop();
            HashSet<String> deleteSet = new HashSet<String>();
            HashSet<String> insertSet = new HashSet<String>();
            HashSet<String> targets = new HashSet<String>();
            if (MediaLibrary.ignoreOgg) {
                // Drops stored .ogg rows up front when they are being ignored; a nonzero delete
                // count forces the playlist rebuild below.
                if (library.deleteByNameSuffix(".ogg") > 0) {
                    foundOgg = true;
                }
            }
            collectType(targets, MediaType.AUDIO);
            collectType(targets, MediaType.VIDEO);
            collectType(targets, MediaType.IMAGE);
            targets.add(MediaDownloader.Companion.getDownloadDirectory());
            String path = StorageHelper.INSTANCE.getStoragePath(library.context);
            if (path != null) {
                targets.add(path);
            }
            scanLibrary(targets, deleteSet, insertSet, this.listener);
            insertSet.clear();
            if (foundOgg) {
                library.clearPlaylists(MediaType.ANY);
                library.rebuildPlaylists();
            }
            // busy is cleared before listeners hear onHistoryStart, so isBusy already reports
            // false to them.
            this.library.busy = false;
            this.listener.onHistoryStart();
            this.library.notifyScanDone(this.foundOgg);
        }
    }
}
