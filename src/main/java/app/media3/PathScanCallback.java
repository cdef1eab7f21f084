/*
 * Reconciles the files table with a scan of chosen folders, one target path at a time. onPathStart
 * loads the stored paths under the target. Each reported file is queued for insertion when unknown
 * or struck off that set when known, and onPathDone moves the leftovers, which are rows without a
 * file, into deleteSet. onFinished commits the remaining inserts and all deletions, setting the
 * thread's foundOgg flag when anything changed. MediaScanner must call onPathStart before
 * reporting a path's files.
 */
package app.media3;

import app.media.MediaType;
import app.media.MediaUtils;
import app.media2.MediaDatabase;

import java.io.File;
import java.util.HashSet;

class PathScanCallback implements MediaScanner.ScanListener {
    final PathScanThread thread;
    final HashSet insertSet;
    final MediaType type;
    final boolean recursive;
    final MediaDatabase.HistoryListener listener;
    final HashSet deleteSet;
    HashSet<String> knownPaths;

    PathScanCallback(PathScanThread thread,
                     HashSet insertSet,
                     MediaType type,
                     boolean recursive,
                     MediaDatabase.HistoryListener listener, HashSet deleteSet) {
        this.thread = thread;
        this.insertSet = insertSet;
        this.type = type;
        this.recursive = recursive;
        this.listener = listener;
        this.deleteSet = deleteSet;
        // Starts empty, so any file reported before the first onPathStart is treated as new.
        this.knownPaths = new HashSet<String>();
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
        if (!this.knownPaths.contains(path)) {
            this.insertSet.add(path);
        } else {
            this.knownPaths.remove(path);
        }
        // Commits once more than batchSize new paths have gathered, counting across all target
        // paths.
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
        // queryPathSet also repairs duplicate rows under the path before returning; recursive
        // chooses a prefix match over an exact folder match.
        this.knownPaths = thread.library.queryPathSet(
                path, this.type, this.recursive);
    }

    @Override
    public void onFolderDone(File folder, int count) {
        this.listener.onHistoryItem(MediaType.AUDIO, this.thread.library.audioCount);
        this.listener.onHistoryItem(MediaType.VIDEO, this.thread.library.videoCount);
        this.listener.onHistoryItem(MediaType.IMAGE, this.thread.library.imageCount);
    }

    @Override
    public void onPathDone(String path) {
        // Deletions are only collected here; they are committed together in onFinished.
        if (knownPaths.size() > 0) {
            deleteSet.addAll(knownPaths);
        }
    }

    @Override
    public void onFinished() {
        if (insertSet.size() > 0) {
            this.thread.foundOgg = true;
            this.thread.library.insertPaths(this.insertSet);
            this.insertSet.clear();
        }
        if (deleteSet.size() > 0) {
            this.thread.foundOgg = true;
            this.thread.library.deleteAbsolutePaths(this.deleteSet);
            this.deleteSet.clear();
        }
    }
}
