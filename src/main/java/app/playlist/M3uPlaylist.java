package app.playlist;

import android.content.Context;
import android.net.Uri;

import app.media.MediaUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class M3uPlaylist {

    /**
     *
     *  Read the media path enclosed in the playlist file
     *
     * @param name of playlist
     * @param useFolder true if playlist inside a folder with same name
     * @return playlist entry path
     */
    public static String getPlaylistPath(String name, boolean useFolder) {
        // Returns only the path part of the resolved Uri, so for a remote or logo url this is the
        // url path.
        Uri uri = resolveEntry(name, useFolder, false);
        return uri != null ? uri.getPath() : null;
    }

    // Get Uri path of media inside a playlist, checking various storage locations
    public static Uri getPlaylistUri(String name, boolean useFolder){
        Uri uri = resolveEntry(name, useFolder, true);

        // Uri without scheme is parsed as file Uri
        if (uri != null) {
            // A plain local path parses without a scheme, so it is turned into a file Uri.
            String scheme = uri.getScheme();
            if (scheme == null) {
                uri = Uri.parse("file://" + uri.getPath());
            }
        }

        return uri;
    }

    // Common resolver for path/uri entry
    private static Uri resolveEntry(String name, boolean useFolder, boolean wantUri) {
        // Only the first playable entry of the playlist is used.
        PlaylistEntry entry = readPlaylistFile(M3uPlaylist.getPlaylistFile(name, useFolder));

        if (entry != null) {
            // 1. logo URL has top priority
            if (entry.hasInfo && entry.logoUrl != null) {
                // For extended entries the logo url takes priority over the media path.
                return Uri.parse(entry.logoUrl);
            }

            // 2. entry path
            String path = entry.getPath();

            // 2a. return url if remote stream
            if (MediaUtils.isRemoteUrl(path) || MediaUtils.isContentUriString(path))
                return Uri.parse(path);

            // 2b. Relative? absolute?
            File oldPath = null;
            // An absolute path is used only if that file exists. Otherwise the same string is
            // resolved under the playlist folder.
            if (useFolder) {
                // if it looks absolute and exists, use it
                if (entry.getPath().startsWith("/") && MediaUtils.existsSafe(new File(entry.getPath()))) {
                    oldPath = new File(entry.getPath());
                } else {
                    // relative to playlist folder: folder/media.ext
                    oldPath = new File(M3uPlaylist.getFolderPath(name, true), entry.getPath());
                }
            }

            // playlist without own folder
            else
                oldPath = new File(entry.getPath());

            // Return File Uri as external media if needed
            if (wantUri) {
                // The canonical path is passed to MediaUtils.resolveMediaPath, and its result is
                // parsed as the Uri.
                String contentUri = MediaUtils.resolveMediaPath(MediaUtils.getCanonicalPathSafe(oldPath));
                return Uri.parse(contentUri);
            }

            // plain fallback: a file:// Uri for local path
            return Uri.fromFile(oldPath);
        }

        return null;
    }

    // Helper for entries inside playlist (relative or absolute path)
    public static String resolveEntryPath(String path, String playlistName, Boolean useFolder) {

        String finalPath = null;

        // Remote urls are kept verbatim.
        if (MediaUtils.isRemoteUrl(path)) {
            finalPath = path;
        }
        else {
            // Relative paths are resolved against the playlist folder only when the playlist has
            // its own folder. Example: name "Trip" and path "a.mp3" give the canonical <app
            // dir>/Trip/a.mp3.
            if (useFolder && !path.startsWith("/")) {
                finalPath = MediaUtils.getCanonicalPathSafe(new File(M3uPlaylist.getFolderPath(playlistName, true), path));
            }
            else {
                finalPath = path;
            }
        }

        return finalPath;
    }

    /**
     *
     *  Get the playlist file
     *
     * @param name of playlist
     * @return playlist file
     */
    public static File getPlaylistFile(String name, boolean useFolder) {
        return new File(buildPlaylistPath(name, useFolder));
    }

   /**
     *
     *   Build playlist file path
     *
     * @param name of playlist or folder
     * @param useFolder true if playlist inside a folder with same name
     * @return playlist path
     */
    public static String buildPlaylistPath(String name, boolean useFolder) {
        // Playlists are stored under the app directory
        if (useFolder) {
            // Example: name "Trip" gives <app dir>/Trip/Trip.m3u with a folder, or <app
            // dir>/Trip.m3u without.
            return MediaUtils.getAppDirectory() + "/" + name + "/" + name + ".m3u";
        } else {
            return MediaUtils.getAppDirectory() + "/" + name + ".m3u";
        }
    }

    /**
     *
     *   Get path of folder containing playlist file
     *
     * @param name of playlist
     * @param useFolder true if playlist inside a folder with same name
     * @return folder path or null
     */
    public static String getFolderPath(String name, boolean useFolder) {
        // Null when useFolder is false.
        String path = null;

        if (useFolder)
            path = MediaUtils.getAppDirectory() + "/" + name;

        return path;
    }

    // Helper: create a set of playlist item identifiers from PlaylistEntry items
    private static HashSet<String> toPathSet(List<PlaylistEntry> entries){
        HashSet<String> set = new HashSet<>();
        for (PlaylistEntry entry: entries)
            set.add(entry.getPath());
        return set;
    }

    // Append entries to a playlist, skipping paths already present
    public static void appendEntries(File playlistFile, List<PlaylistEntry> newEntries) {

        // Read entries of current playlist
        List<PlaylistEntry> entries = readEntriesFromFile(playlistFile);

        // Read paths in playlist to prevent entry duplicates...
        HashSet<String> paths = toPathSet(entries);
        String folderPath = playlistFile.getParent();

        // Check
        for (PlaylistEntry entry: newEntries) {
            // Only paths already in the file are checked, so repeats inside newEntries are all
            // appended. The whole file is then rewritten with old entries first.
            File entryFile = new File(entry.getPath());
            boolean storedByName = entryFile.getParent() != null && entryFile.getParent().equals(folderPath)
                    && paths.contains(entryFile.getName());
            if (!paths.contains(entry.getPath()) && !storedByName)
                entries.add(entry);
        }

        // Write all entries to playlist file
        M3uPlaylist.writePlaylist(playlistFile, entries);
    }

    /**
     *
     *  Parse m3u "info" line
     *
     * @param playlistEntry playlist entry
     * @param infoLine info line read from file
     */
    /**
     * The value of name="..." in infoLine, found through its lower-cased copy, so the value keeps
     * its case. Example: tvg-id="abc" gives abc. An attribute that is missing or not quoted gives
     * "".
     */
    private static String quotedAttribute(String infoLine, String lowercase, String name) {
        String prefix = name + "=\"";
        int start = lowercase.indexOf(prefix);
        String str = start >= 0 ? infoLine.substring(start + prefix.length()) : "";
        return str.substring(0, Math.max(0, str.indexOf("\"")));
    }

    private static void parseInfoLine(PlaylistEntry playlistEntry, String infoLine) {

        // Extended playlist ( URL's or local paths line tagged with special infos )
        if (infoLine.contains("tvg-name") || infoLine.contains("tvg-id") || infoLine.contains("group-title")) {

            // Used only to locate attributes. Values are cut from infoLine, so their case is kept.
            String lowercase = infoLine.toLowerCase();

            // Unknown duration of entry
            playlistEntry.duration = -1;

            // 1. Read the TVG-ID (EPG CODE)
            if (lowercase.contains("tvg-id")) {
                // An empty value leaves the field unchanged.
                String str = quotedAttribute(infoLine, lowercase, "tvg-id");
                if (!str.isEmpty()) {
                    playlistEntry.tvgId = str;
                }
            }

            // 2. Read the TVG-NAME (title of the item)
            if (lowercase.contains("tvg-name")) {
                String str = quotedAttribute(infoLine, lowercase, "tvg-name");
                if (!str.isEmpty()) {
                    playlistEntry.title = str;
                }
            }

            // 3. Read the GROUP-TITLE (title of the group container: channels, vod, cat...)
            if (lowercase.contains("group-title")) {
                String str = quotedAttribute(infoLine, lowercase, "group-title");
                if (!str.isEmpty()) {
                    playlistEntry.group = str;
                }
            }

            // 4. Read the tvg-logo (url for logo image)
            if (lowercase.contains("tvg-logo")) {
                String str = quotedAttribute(infoLine, lowercase, "tvg-logo");
                if (!str.isEmpty()) {
                    playlistEntry.logoUrl = str;
                }
            }

            // If no name assigned to Entry Title, read simple trailing title string
            if (playlistEntry.title == null || playlistEntry.title.isEmpty()) {
                // The fallback title is everything after the last comma. Example: `#EXTINF:-1
                // tvg-id="x",Channel One` gives "Channel One".
                if (infoLine.contains(","))
                    playlistEntry.title = infoLine.substring(infoLine.lastIndexOf(",") + 1);
            }

            // Enable flags for iptv extended infos
            playlistEntry.hasMetadata = true;
            playlistEntry.hasInfo = true;

        }
        else {

            // Duration
            // Example: "#EXTINF:123.5,Album - Track" gives 123500 ms, group "Album" and title
            // "Track". An unparsable duration becomes -1.
            try {
                String durationString = infoLine.substring(infoLine.indexOf(":") + 1, infoLine.indexOf(","));
                playlistEntry.duration = M3uPlaylist.secondsToMillis(Float.parseFloat(durationString));
            } catch (Exception e) {
                playlistEntry.duration = -1;
            }

            // Title field containing album and title
            String titleString = infoLine.substring(infoLine.indexOf(",") + 1);

            // Check if format is 'album folder - track name'
            if (titleString.contains(" - ")) {

                // Splits at the first " - ", so "A - B - C" gives group "A" and title "B - C".
                String albumString = titleString.substring(0, titleString.indexOf(" - "));
                titleString = titleString.substring(titleString.indexOf(" - ") + 3);

                // Fill data structure fields
                playlistEntry.group = albumString.trim();
                playlistEntry.title = titleString.trim();
            }
            else {
                playlistEntry.title = titleString.trim();
            }

            playlistEntry.hasMetadata = true;
        }
    }

    /**
     *
     *   Read only first playlist entry
     *
     * @param context context
     * @param streamUri uri of playlist file to read
     * @return PlaylistEntry first entry (Media file)
     */
    public static PlaylistEntry readPlaylist(Context context, Uri streamUri) {
        PlaylistEntry entry = null;

        // Read first entry path in playlist file
        try {
            // Any error, including an unreadable Uri, returns null.
            InputStream istream = context.getContentResolver().openInputStream(streamUri);
            if(istream != null) {
                entry = readFirstEntry(istream);
                istream.close();
            }
        } catch (Exception ex) {
        }

        // If entry is ok, return first found file path
        return entry;
    }

    /**
     *
     *   Read only first playlist entry
     *
     * @param playlistFile playlist file
     * @return PlaylistEntry first entry (Media file)
     */
    public static PlaylistEntry readPlaylistFile(File playlistFile) {
        // Null when the file is missing, unreadable or holds no playable entry.
        PlaylistEntry entry = null;

        // Read first entry path in playlist file
        try {
            if(MediaUtils.existsSafe(playlistFile)) {
                InputStream istream = new FileInputStream(playlistFile);
                entry = readFirstEntry(istream);
                istream.close();
            }

        } catch (Exception ex) {
        }

        // If entry is ok, return first found file path
        return entry;

    }

    // Read first playlist entry ( item )
    private static PlaylistEntry readFirstEntry(InputStream istream) {
        PlaylistEntry entry = null;

        try {
            // Initialize read stream
            BufferedReader br = new BufferedReader(new InputStreamReader(istream));

            // Info from an #EXTINF line applies to the next path line, and a non-playable path
            // discards it. Any line merely containing #EXTM3U is skipped.
            String line;
            PlaylistEntry playlistEntry = new PlaylistEntry();

            // Read playlist
            while ((line = br.readLine()) != null) {
                // Read single line content
                line = line.trim();

                // Skip blank lines and header
                if (line.isEmpty() || line.contains("#EXTM3U"))
                    continue;

                // Read entry infos
                if (line.startsWith("#EXTINF")) {
                    parseInfoLine(playlistEntry, line);
                }
                // Ignore other comments
                else if (line.startsWith("#")) {
                    continue;
                }
                else {
                    // Current file path
                    playlistEntry.path = line;
                    if (MediaUtils.isPlayableSource(line)) {
                        // Valid entry found, break here
                        entry = playlistEntry;
                        break;
                    }
                    // Invalid entry, reset
                    else {
                        playlistEntry = new PlaylistEntry();
                    }
                }
            }

        } catch (Exception ex) {
            entry = null;
            ex.printStackTrace();
        }

        return entry;
    }


	/** Read all m3u playlist entries from external Uri
	 * @param context context
	 * @param m3uFile m3u play list of entries
	 * @return list of all entries found
	 */
	public static List<PlaylistEntry> readEntries(Context context, Uri m3uFile){

	    List<PlaylistEntry> entries = null;

        try {

            InputStream istream = context.getContentResolver().openInputStream(m3uFile);
            if(istream != null ) {
                entries = readAllEntries(istream);
                istream.close();
            }

        } catch (Exception ex) {
        }

		// Never returns null. Read errors give an empty list.
		if (entries == null)
		    entries = new ArrayList<>();

		return entries;
	}

    /**
     *
     *  Read all entries from internal playlist file
     *
     * @param playlistFile m3u playlist file of entries
     * @return List of PlaylistEntry containing all entries
     */
    public static List<PlaylistEntry> readEntriesFromFile(File playlistFile){

        // A missing file gives an empty list.
        List<PlaylistEntry> entries = new ArrayList<>();

        try {
            if(MediaUtils.existsSafe(playlistFile)) {
                InputStream istream = new FileInputStream(playlistFile);
                entries = readAllEntries(istream);
                istream.close();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return entries;
    }

    // Read all playlist entries
    private static List<PlaylistEntry> readAllEntries(InputStream istream){

        List<PlaylistEntry> entries = new ArrayList<>();

        try {

            // Initialize read stream
            BufferedReader br = new BufferedReader(new InputStreamReader(istream));

            String line;
            PlaylistEntry playlistEntry = new PlaylistEntry();

            // Read playlist
            while ((line = br.readLine()) != null) {
                // Read single line content
                line = line.trim();

                // Ignore blank lines and header
                if (line.isEmpty() || line.contains("#EXTM3U"))
                    continue;

                // Read entry infos
                if (line.startsWith("#EXTINF")) {
                    parseInfoLine(playlistEntry, line);
                }
                else if (line.startsWith("#")) {
                    // Ignore other comments
                    continue;
                }
                else {
                    // Current file path
                    playlistEntry.path = line;
                    // Non-playable paths are dropped together with their info line.
                    if (MediaUtils.isPlayableSource(line)) {
                        // Valid entry found, add to list
                        entries.add(playlistEntry);
                    }
                    // Reset entry for new file read
                    playlistEntry = new PlaylistEntry();
                }
            }

        } catch (Exception ex) {
            // A read error keeps the entries parsed so far.
            ex.printStackTrace();
        }

        return entries;
    }

    public static HashSet<String> readPathSet(File playlistFile) {
        List<PlaylistEntry> entries = readEntriesFromFile(playlistFile);
        return toPathSet(entries);
    }

    public static void writePlaylist(File outputFile, List<PlaylistEntry> entries) {

        try (FileOutputStream os = new FileOutputStream(outputFile)) {

            // Overwrites the file and writes entries in list order.
            // Entries whose file sits directly in this folder are written by bare name.
            // resolveEntryPath and resolveEntry resolve them back against the playlist folder.
            String folderPath = outputFile.getParent();

            // Header
            os.write("#EXTM3U".getBytes());
            os.write("\n".getBytes());

            // Entries
            for (PlaylistEntry entry : entries) {
                // Extended info line
                if (entry.hasInfo) {
                    // Duration is written as stored, without conversion to seconds, for example -1
                    // from parsing. Including tvg-name makes the line take the extended branch
                    // when read back.
                    String infoLine = "#EXTINF:" + entry.duration + ",";
                    if (entry.tvgId != null) {
                        if (!entry.tvgId.isEmpty())
                            infoLine += " tvg-id=\"" + entry.tvgId + "\"";
                    }
                    if (entry.title != null) {
                        if (!entry.title.isEmpty())
                            infoLine += " tvg-name=\"" + entry.title + "\"";
                    }
                    if (entry.logoUrl != null) {
                        if (!entry.logoUrl.isEmpty())
                            infoLine += " tvg-logo=\"" + entry.logoUrl + "\"";
                    }
                    if (entry.group != null) {
                        if (!entry.group.isEmpty())
                            infoLine += " group-title=\"" + entry.group + "\"";
                    }
                    if (entry.title != null) {
                        if (!entry.title.isEmpty()) {
                            // The title is also appended after a comma, so readers that ignore
                            // attributes still get a name.
                            if (infoLine.endsWith(","))
                                infoLine += entry.title;
                            else
                                infoLine += "," + entry.title;
                        }
                    }

                    os.write(infoLine.getBytes());
                    os.write("\n".getBytes());
                }
                // Standard info line
                else if (entry.hasMetadata) {
                    // Example: 215000 ms and "Album - Song" give "#EXTINF:215.0, Album - Song",
                    // which parseInfoLine splits back into group and title.
                    String infoLine = "#EXTINF:" + M3uPlaylist.millisToSeconds(entry.duration) + ", " + entry.getFullTitle();
                    os.write(infoLine.getBytes());
                    os.write("\n".getBytes());
                }

                // Entry path is Local and inside playlist folder?
                if (entry.path.startsWith(folderPath) && new File(entry.path).getParent().equals(folderPath))
                    os.write(new File(entry.path).getName().getBytes());
                else
                    os.write(entry.path.getBytes());

                os.write("\n".getBytes());
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    // Seconds to mills
    private static long secondsToMillis(float seconds) {
        // Zero and negative values pass through unscaled, so -1 stays -1 instead of becoming
        // -1000. Sub-millisecond fractions are truncated.
        if (seconds > 0.0f)
            return (long)(seconds * 1000.0f);
        else
            return (long)seconds;
    }

    // Milliseconds to seconds
    private static float millisToSeconds(long millis) {
        // Negative input maps to the -1 marker. Example: 1500 gives 1.5.
        if (millis == 0)
            return 0.0f;
        else if (millis < 0)
            return -1.0f;
        else
            return millis / 1000.0f;
    }

}
