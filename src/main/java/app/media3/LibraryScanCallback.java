/*
 * Reconciles the files table with what a full-library scan finds on disk. At construction it loads
 * every stored path. Each file reported to onFileFound is either queued for insertion when unknown
 * or struck off that loaded set when known. Whatever is left when onFinished runs is a stored row
 * with no file, and it gets deleted. Inserts and deletes set the owning thread's foundOgg flag,
 * and the per-type counters live on the shared MediaLibrary, which LibraryScanThread resets before
 * scanning.
 */
package app.media3;

import app.media.MediaType;
import app.media.MediaUtils;
import app.media2.MediaDatabase;

import java.io.File;
import java.util.HashSet;

class LibraryScanCallback implements MediaScanner.ScanListener {
    final LibraryScanThread thread;
    final HashSet insertSet;
    final MediaDatabase.HistoryListener listener;
    final HashSet deleteSet;
    HashSet<String> knownPaths;

    LibraryScanCallback(LibraryScanThread thread,
                        HashSet insertSet,
                        MediaDatabase.HistoryListener listener,
                        HashSet deleteSet) {
        this.thread = thread;
        this.insertSet = insertSet;
        this.listener = listener;
        this.deleteSet = deleteSet;
        this.knownPaths = thread.library.queryAllPaths();
    }

    @Override
    public void onFileFound(File file, MediaType type) {
        String path = MediaUtils.getCanonicalPathSafe(file);
        if (MediaLibrary.ignoreOgg &&
                type == MediaType.AUDIO &&
                path.toLowerCase().endsWith(".ogg")) {
            // skip ignored ogg files
            return;
        }
        // Removing a seen path from knownPaths is what keeps it out of the deletions in
        // onFinished.
        if (!this.knownPaths.contains(path)) {
            this.insertSet.add(path);
        } else {
            this.knownPaths.remove(path);
        }
        // Commits once the set exceeds batchSize: with 500, the 501st new path triggers an insert
        // of all 501, and the set starts over.
        if (insertSet.size() > MediaLibrary.batchSize) {
            this.thread.foundOgg = true;
            this.thread.library.insertPaths(this.insertSet);
            this.insertSet.clear();
        }
        switch (type) {
            case AUDIO:
                this.thread.library.audioCount++;
                break;
            case VIDEO:
                this.thread.library.videoCount++;
                break;
            case IMAGE:
                this.thread.library.imageCount++;
                break;
            default:
                break;
        }
    }

    @Override
    public void onPathStart(String path) {
    }

    @Override
    public void onFolderDone(File folder, int count) {
        // Reports running totals across all folders scanned so far, not this folder's own counts.
        this.listener.onHistoryItem(MediaType.AUDIO, this.thread.library.audioCount);
        this.listener.onHistoryItem(MediaType.VIDEO, this.thread.library.videoCount);
        this.listener.onHistoryItem(MediaType.IMAGE, this.thread.library.imageCount);
    }

    @Override
    public void onPathDone(String path) {
    }

    @Override
    public void onFinished() {
        if (insertSet.size() > 0) {
            this.thread.foundOgg = true;
            this.thread.library.insertPaths(this.insertSet);
            this.insertSet.clear();
        }
        // Paths still here were stored in the database but never reported by the scan.
        if (knownPaths.size() > 0) {
            deleteSet.addAll(knownPaths);
        }
        if (deleteSet.size() > 0) {
            this.thread.foundOgg = true;
            this.thread.library.deleteAbsolutePaths(this.deleteSet);
            this.deleteSet.clear();
        }
    }
}
