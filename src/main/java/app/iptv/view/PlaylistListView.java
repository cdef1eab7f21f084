package app.iptv.view;

import app.base.Attachable;
import app.media.model.MediaFilter;

import java.util.List;

/**
 * Contract for a list screen attached to a PlaylistDetailView that shows groups, a count and typed
 * messages.
 */
interface PlaylistListView extends Attachable<PlaylistDetailView> {
    void showCount(int count);
    void showGroups(List<MediaFilter> groups);
    void clearGroups();
    void hideLoading();
    void showMessage(int messageType, String message);
}
