/*
 * Collects the getPath value of every MediaItem handed to onResult into a shared set and ignores a
 * null or empty list; LibraryScanThread passes its scan-target set, so folder results become scan
 * roots.
 */
package app.media3;

import app.media.model.MediaItem;
import app.media2.MediaDatabase;

import java.util.HashSet;
import java.util.List;

class FolderCollector implements MediaDatabase.ResultCallback {
    final LibraryScanThread thread;
    final HashSet paths;

    FolderCollector(LibraryScanThread thread, HashSet paths) {
        this.thread = thread;
        this.paths = paths;
    }

    @Override
    public void onResult(List items) {
        if (items != null && items.size() > 0) {
            for (MediaItem item : (List<MediaItem>) items) {
                this.paths.add(item.getPath());
            }
        }
    }
}
