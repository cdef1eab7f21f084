/*
 * Declares the controller side of a playlist screen: showing a title, choosing a sort mode,
 * supplying playlist groups, refreshing and renaming an entry by index.
 */
package app.iptv.playlist;

import app.base.Attachable;
import app.playlist.PlaylistGroup;

import java.util.List;

public interface PlaylistPresenter extends Attachable<PlaylistView> {

	void showTitle(String title);

	void setSortMode(int sortMode);

	void setPlaylists(List<PlaylistGroup> playlists);

	void refresh();

	void renameItem(int index, String newTitle);

}
