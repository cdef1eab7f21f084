/*
 * Locates, reads and replaces the saved IPTV playlist. Its path comes from M3uPlaylist under the
 * fixed folder name from iptvFolderName, reading parses that file into entries, and saving copies
 * a source file over it.
 */
package app.iptv.playlist;

import app.media.MediaUtils;
import app.playlist.M3uPlaylist;
import app.playlist.PlaylistEntry;

import java.io.File;
import java.util.List;

public class IptvPlaylists extends M3uPlaylist {

    public static File iptvPlaylistFile() {
        return new File(iptvPlaylistPath());
    }

    public static String iptvPlaylistPath() {
        return M3uPlaylist.buildPlaylistPath(iptvFolderName(), false);
    }

    public static List<PlaylistEntry> readIptvPlaylist() {
        return M3uPlaylist.readEntriesFromFile(iptvPlaylistFile());
    }

    public static void saveIptvPlaylist(String source) {
        MediaUtils.copyFile(source, iptvPlaylistPath());
    }

    public static String iptvFolderName() {
        return "_iptv_";
    }
}
