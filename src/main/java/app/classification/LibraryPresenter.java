/*
 * Declares what a library screen can ask of its presenter: start and stop, scans of the whole
 * device, the MediaStore, a path or one folder, filter changes, sorting, display names, database
 * upgrade and item deletion.
 */
package app.classification;

import app.base.StartStoppable;
import app.media.MediaType;
import app.media.model.MediaItem;
import app.sorting.CategoryType;

import java.util.List;

interface LibraryPresenter extends StartStoppable {

    void startScan();

    void scanMediaStore();

    void changeFilter(MediaType type, CategoryType mode, boolean immediate);

    void sortItems(List<MediaItem> list);

    boolean isScanning();

    String getDisplayName(MediaItem item);

    void upgradeDatabase();

    void scanPath(String path, MediaType type);

    void scanFolder(String path, MediaType type);

    void deleteItem(MediaItem item);

}
