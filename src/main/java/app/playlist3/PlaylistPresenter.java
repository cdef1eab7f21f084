package app.playlist3;

import app.base.StartStoppable;
import app.media.MediaItem;
import app.media.MediaType;

import java.util.List;

interface PlaylistPresenter extends StartStoppable {

    /**
     * Sets the tags whose items are removed from listings
     * @param filters the tags, or null to clear them
     */
    void setFilter(List<String> filters);

    /**
     * Open a view from media list
     * @param playables list of media to display
     * @param selected the current selected index
     */
    void playFromList(List<MediaItem> playables, int selected);

    /**
     * Calculates which media files are supported and its metadata
     * and removes the unsupported ones
     * @param mediaList the media to check
     */

    void filterSupported(List<MediaItem> mediaList);
    /**
     * Writes the items as entries to the named playlist in the background; progress and completion
     * go to PlaylistView.showExportStatus.
     */
    void exportPlaylist(List<MediaItem> mediaList, String filename);

    /**
     * Returns the filter
     */
    List<String> getFilter();

    void playExternal(MediaItem item);
    /**
     * Lists the folder's items of the given type, minus filtered tags, after a short delay.
     */
    void openFolder(String folder, MediaType mediaType);
    void deleteItem(MediaItem item);
    void queueFolder(String folder, MediaType mediaType, MediaType subType, boolean updateNested);


}
