package app.iptv.view;

import app.base.StartStoppable;
import app.media.model.MediaFilter;

/**
 * Contract for a start/stop screen that shows an entry, a loading state, a title and item labels.
 */
interface PlaylistDetailView extends StartStoppable {
    void showEntry(String formatedTitle, String url, String logoUrl);
    void setLoading(boolean isLoading);
    void showTitle(String title);

    String getItemLabel(MediaFilter item);
}
