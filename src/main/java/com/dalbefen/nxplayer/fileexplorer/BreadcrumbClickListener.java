/*
 * Builds and shows the breadcrumb popup for the fragment's folder label, with one entry per
 * directory level from the storage volume that holds the current path down to the current folder.
 * Entries are rebuilt into pathItems on every click, and each entry's list index is also its menu
 * item id, so BreadcrumbMenuListener can read the same list back to navigate.
 */
package com.dalbefen.nxplayer.fileexplorer;

import android.view.Menu;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import app.media.MediaUtils;

import com.dalbefen.ffplayer.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

class BreadcrumbClickListener implements View.OnClickListener {

    /**
     * Pairs the text shown in the menu with the directory path that opens when the entry is
     * picked.
     */
    class PathItem {
        String label;
        String path;
        public PathItem(String label, String path) {
            this.label = label;
            this.path = path;
        }
    }

    final FileExplorerFragment fragment;
    List<PathItem> pathItems;
    List<String> storages;

    BreadcrumbClickListener(FileExplorerFragment owner) {
        fragment = owner;
        pathItems = new ArrayList<>();

        storages = MediaUtils.getStorageVolumes(fragment.getContext());
    }

    /**
     * Walks up from currentPath through parent directories, inserting each one at the front so the
     * list runs from outermost to current. With volume /storage/emulated/0 and path
     * /storage/emulated/0/Movies/Kids, the entries are the volume path, Movies and Kids. If no
     * volume is met, the walk ends when getParentFile returns null.
     */
    private void buildPathItems() {
        pathItems.clear();
        if (!fragment.currentPath.equals(FileExplorerContract.ROOT_PATH)) {
            File currentFile = new File(fragment.currentPath);

            String aCurrentPath = fragment.currentPath;
            boolean found = false;
            do {
                if (storages.contains(aCurrentPath)) {
                    pathItems.add(0, new PathItem(aCurrentPath, aCurrentPath));
                    found = true;
                }
                else {
                    pathItems.add(0, new PathItem(currentFile.getName(), aCurrentPath));
                    currentFile = currentFile.getParentFile();
                    if (currentFile != null) {
                        aCurrentPath = MediaUtils.getCanonicalPathSafe(currentFile);
                    }
                }
            } while (currentFile != null && !found);
        }
        else {
            // At the root only one entry exists, so index 0 is also the last index and picking it
            // does nothing.
            pathItems.add(new PathItem(fragment.getString(R.string.storageandfavoritefolders), "/"));
        }
    }

    @Override
    public void onClick(final View v) {
        PopupMenu popup = new PopupMenu(fragment.getContext(), fragment.folderLabel);
        Menu menu = popup.getMenu();

        buildPathItems();
        for (int i = 0; i < pathItems.size(); i++) {
            PathItem item = pathItems.get(i);
            // Item id i is the pathItems index that the menu listener uses to find both the chosen
            // path and how many levels were climbed.
            menu.add(0, i, 0, item.label);
        }

        popup.setOnMenuItemClickListener(new BreadcrumbMenuListener(this));
        popup.show();
    }
}
