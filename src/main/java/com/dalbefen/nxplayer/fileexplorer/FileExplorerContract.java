/*
 * Defines the two-way contract between the file explorer screen and its controller. The presenter
 * side shows paths, button states, item lists and messages, and reports resolved items. The view
 * side navigates directories, scans files, applies media filters, re-sorts lists and deletes or
 * resolves items. The presenter attaches its counterpart through Attachable, and that counterpart
 * follows a start/stop lifecycle.
 */
package com.dalbefen.nxplayer.fileexplorer;

import app.base.Attachable;
import app.base.StartStoppable;
import app.media.MediaItem;
import app.media.MediaType;

import java.io.File;
import java.util.List;

public class FileExplorerContract {

  /**
   * The controller compares canonical paths with this value to decide when to list the root items
   * instead of a directory's contents.
   */
  public static String ROOT_PATH = "/"; // A unique string identifies the root of file system.

  interface FileExplorerPresenter extends Attachable<FileExplorerView> {
    void showPath(String path);
    void setButtonState(boolean removable, boolean checked);
    void showItems(List<FileItem> items);
    void refresh();
    void showMessage(String message);
    void onItemResolved(FileItem item);
  }

  interface FileExplorerView extends StartStoppable {
    void setCurrentDirectory(File folder);
    void openDirectory(File file);
    void addExtraPath(String path);
    void scanFile(File file, boolean recursive);
    MediaItem findMediaItem(String uriPath);
    void applyFileFilter(String uriPath, MediaType mediaType,
        MediaType deactivated, boolean append);
    void updateMediaInfo(File file, String filter);
    void resortItems(List<FileItem> items);
    void deleteMedia(MediaItem item);
    void resolveItem(FileItem fi);
  }
}
