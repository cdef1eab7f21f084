/*
 * Defines the display callbacks PlaylistPresenterImpl drives, for listings, filter results, export
 * status and messages.
 */
package app.playlist3;

import app.base.Attachable;
import app.media.MediaItem;

import java.util.List;

interface PlaylistView extends Attachable<PlaylistPresenter> {

    void showFilterResult(List<MediaItem> items, int added, int removed);
    void showItems(List<MediaItem> mediaItems);
    void showExportStatus(int status, String message);
    void onExportDone();
    void showMessage(String message);

}
