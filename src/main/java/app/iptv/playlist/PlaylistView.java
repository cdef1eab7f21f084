/*
 * Declares what a playlist screen offers its controller: error, empty-state and message display,
 * showing and playing playlist groups, reading and setting its title, opening a file with media
 * types and direction, updating entries under a key, listing names, and playing all groups from a
 * position.
 */
package app.iptv.playlist;

import app.base.StartStoppable;
import app.media.MediaType;
import app.playlist.PlaylistEntry;
import app.playlist.PlaylistGroup;

import java.util.List;

public interface PlaylistView extends StartStoppable {

	void showError(String message);

	void showEmpty();

	void showPlaylists(List<PlaylistGroup> groups);

	void playItem(PlaylistGroup group);

	void setTitle(String title);

	String getTitle();

	void showMessage(String message);

	void openFile(String path, MediaType primaryType, MediaType secondaryType, boolean ascending);

	void updateItems(List<PlaylistEntry> items, String key, boolean needSort);

	List<String> getNames();

	void playAll(List<PlaylistGroup> groups, int position);

}
