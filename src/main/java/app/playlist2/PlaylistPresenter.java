/*
 * Actions the playlist editor delegates: loading a filter, playing one or all groups, deleting,
 * resorting, and turning paths into URIs or remote URLs. The fragment calls start in onResume.
 */
package app.playlist2;

import android.net.Uri;

import java.util.List;

import app.base.StartStoppable;
import app.media.model.MediaFilter;
import app.playlist.PlaylistGroup;

interface PlaylistPresenter extends StartStoppable {

    void deleteItem(List<PlaylistGroup> items, int position);

    String getRemoteUrl(PlaylistGroup item);

    void loadPlaylist(MediaFilter filter);

    void playAll(List<PlaylistGroup> items, int startIndex);

    void playItem(PlaylistGroup playlistItemGroup);

    void resort(List<PlaylistGroup> itemGroups);

    Uri toUri(String filePath);
}
