package app.remote;

import app.base.StartStoppable;
import app.playlist.PlaylistGroup;

import java.util.List;

/**
 * FileListLauncher implements this view; it starts the player activities and downloads, then
 * reports the results back to FileListPresenter.
 */
interface FileListView extends StartStoppable {

    // Plays the group at the given index of the loaded playlist
    void playFromList(List<PlaylistGroup> cat, int index);

    // Plays a single group; remote M3U playlists are downloaded first
    void play(PlaylistGroup item);

    // Whether the group's media is already in the download cache
    boolean isDownloaded(PlaylistGroup item);

    // Loads a playlist from a local path or a remote URL
    void openUrl(String address);

    // Downloads the group's media and reports progress to the presenter
    void download(PlaylistGroup item);

}
