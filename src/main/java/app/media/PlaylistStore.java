/*
 * Stores playlist descriptions in playlists.xml under the directory that
 * MediaUtils.getAppDirectory returns. Every query re-reads the file through readPlaylists and
 * filters in memory, and MediaType.ANY acts as a wildcard for type or subtype. addPlaylists
 * appends to the loaded list and rewrites the whole file, while savePlaylists replaces the file
 * with the given list. readPlaylists parses the item layout that writePlaylists writes (name,
 * type, subtype, backup, version), with the children in any order.
 */
package app.media;

import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class PlaylistStore {
    private static File getPlaylistFile() {
        return new File(MediaUtils.getAppDirectory() + "/playlists.xml");
    }

    /**
     * PlaylistEntry declares no equals, so contains matches only the same object. Entries freshly
     * parsed from the file are new objects, so an incoming entry is skipped only if that very
     * object was already added from list. Always returns true.
     */
    private static boolean mergePlaylists(List<PlaylistEntry> playlistList,
                                          List<PlaylistEntry> list)
    {
        for (PlaylistEntry entry : list) {
            if (! playlistList.contains(entry))
                playlistList.add(entry);
        }

        return true;
    }

    public static boolean addPlaylists(List<PlaylistEntry> list)
    {
        List<PlaylistEntry> playlistList = PlaylistStore.loadPlaylists();
        mergePlaylists(playlistList, list);
        return writePlaylists("playlists", playlistList, getPlaylistFile());
    }

    /**
     * Returns an empty list when the file is missing or unreadable. Any exception, such as a child
     * tag outside an item, is printed, and the entries completed so far are returned.
     */
    private static List<PlaylistEntry> readPlaylists(File pathToFile)
    {
        List<PlaylistEntry> result = new ArrayList<>();

        if (MediaUtils.existsSafe(pathToFile)) {
            if (pathToFile.canRead()) {
                try (FileInputStream in = new FileInputStream(pathToFile)) {
                    XmlPullParser parser = Xml.newPullParser();
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    parser.setInput(in, null);
                    parser.nextTag();
                    int eventType = parser.getEventType();

                    PlaylistEntry info = null;
                    while (eventType != XmlPullParser.END_DOCUMENT) {
                        switch (eventType) {
                            case XmlPullParser.END_TAG:
                                if (parser.getName().equals("item")) {
                                    // An item with no subtype element takes its type as subtype,
                                    // so subtype filters can still match it.
                                    if (info.subtype == null)
                                        info.subtype = info.type;
                                    result.add(info);
                                    info = null;
                                }
                                break;

                            case XmlPullParser.START_TAG:
                                if (parser.getName().equals("item")) {
                                    info = new PlaylistEntry();
                                } else if (parser.getName().equals("name")) {
                                    parser.next();
                                    info.name = parser.getText();
                                } else if (parser.getName().equals("backup")) {
                                    parser.next();
                                    // parseBoolean gives true only for "true" in any letter case.
                                    // Any other text leaves backup false, and so does a missing
                                    // element.
                                    info.backup = Boolean.parseBoolean(parser.getText());
                                } else if (parser.getName().equals("type")) {
                                    parser.next();
                                    info.type = MediaType.Companion.fromName(parser.getText().toLowerCase());
                                } else if (parser.getName().equals("subtype")) {
                                    parser.next();
                                    info.subtype = MediaType.Companion.fromName(parser.getText().toLowerCase());
                                } else if (parser.getName().equals("version")) {
                                    parser.next();
                                    // A missing version element leaves the field at its default of
                                    // 0.
                                    info.version = Integer.parseInt(parser.getText());
                                }
                                break;
                        }
                        eventType = parser.next();
                    }
                    in.close();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        return result;
    }

    public static List<PlaylistEntry> loadPlaylists()
    {
        return readPlaylists(getPlaylistFile());
    }

    /**
     * Compares MediaType values with != as identity. Passing ANY for both returns every stored
     * entry in file order. Passing a type with ANY as subtype keeps the entries of that type
     * whatever their subtype.
     */
    public static List<PlaylistEntry> getPlaylists(MediaType type, MediaType subtype)
    {
        List<PlaylistEntry> playlists = new ArrayList<>();
        List<PlaylistEntry> list = loadPlaylists();
        for (PlaylistEntry entry : list) {
            if (type != MediaType.ANY && entry.getType() != type)
                continue;
            if (subtype != MediaType.ANY && entry.getSubtype() != subtype)
                continue;
            playlists.add(entry);
        }

        return playlists;
    }

    /**
     * Duplicate names collapse into one element, and file order is lost.
     */
    public static HashSet<String> getPlaylistNameSet()
    {
        HashSet<String> names = new HashSet<>();
        List<PlaylistEntry> list = loadPlaylists();
        for (PlaylistEntry entry : list)
            names.add(entry.getName());
        return names;
    }

    public static List<String> getPlaylistNames(MediaType type, MediaType subtype)
    {
        List<String> names = new ArrayList<>();
        List<PlaylistEntry> list = loadPlaylists();
        for (PlaylistEntry entry : list) {
            if (type != MediaType.ANY && entry.getType() != type)
                continue;
            if (subtype != MediaType.ANY && subtype != entry.getSubtype())
                continue;
            names.add(entry.getName());
        }
        return names;
    }

    /**
     * Filters the same way as getPlaylistNames, then names only entries whose backup flag equals
     * backup, so passing false selects the non-backup playlists.
     */
    public static List<String> getBackupPlaylistNames(MediaType type, MediaType subtype,
                                                      boolean backup)
    {
        List<String> names = new ArrayList<>();
        List<PlaylistEntry> list = loadPlaylists();
        for (PlaylistEntry entry : list) {
            if (type != MediaType.ANY && entry.getType() != type)
                continue;
            if (subtype != MediaType.ANY && subtype != entry.getSubtype())
                continue;
            if (entry.isBackup() == backup)
                names.add(entry.getName());
        }

        return names;
    }

    /**
     * new FileOutputStream truncates the file first. An exception while serializing, such as a
     * null type or subtype reaching getName, returns false and leaves the file partly written.
     */
    private static boolean writePlaylists(String store, List<PlaylistEntry> list, File file)
    {
        try (FileOutputStream os = new FileOutputStream(file)) {
            XmlSerializer xmlSerializer = Xml.newSerializer();
            xmlSerializer.setOutput(os, "utf-8");
            xmlSerializer.startDocument("utf-8", true);
            xmlSerializer.startTag(null, store);
            for (PlaylistEntry info : list) {
                xmlSerializer.startTag(null, "item");

                xmlSerializer.startTag(null, "name");
                xmlSerializer.text(info.name);
                xmlSerializer.endTag(null, "name");

                xmlSerializer.startTag(null, "type");
                xmlSerializer.text(info.type.getName());
                xmlSerializer.endTag(null, "type");

                xmlSerializer.startTag(null, "subtype");
                xmlSerializer.text(info.subtype.getName());
                xmlSerializer.endTag(null, "subtype");

                xmlSerializer.startTag(null, "backup");
                xmlSerializer.text(Boolean.toString(info.backup));
                xmlSerializer.endTag(null, "backup");

                xmlSerializer.startTag(null, "version");
                xmlSerializer.text(Integer.toString(info.version));
                xmlSerializer.endTag(null, "version");

                xmlSerializer.endTag(null, "item");
            }
            xmlSerializer.endTag(null, store);
            xmlSerializer.endDocument();
        }
        catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * Replaces the file with exactly list, with no merging against the stored entries.
     */
    public static boolean savePlaylists(List<PlaylistEntry> list)
    {
        return writePlaylists("playlists", list, getPlaylistFile());
    }
}
