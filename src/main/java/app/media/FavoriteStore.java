/*
 * Keeps a list of favorite media items in favorites.xml in the app's private files directory, with
 * operations to add, remove and read them filtered. Every call re-reads the whole file through
 * parseFavoritesFile, and nothing is cached between the static calls, so the file is the only
 * shared state. Add and remove edit that in-memory list and rewrite the whole file with
 * writeFavoritesXml, but only when the list actually changed. The element names written by
 * writeFavoritesXml are the ones the parser reads back.
 */
package app.media;

import android.content.Context;
import android.util.AtomicFile;
import android.util.Xml;

import app.media.model.MediaItem;
import app.sorting.CategoryType;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class FavoriteStore {
    /**
     * Load and write both use this single name, so they always touch the same file.
     */
    private static String favoritesFileName() {
        return "favorites.xml";
    }

    /**
     * Returns true only when at least one new item was appended and the rewrite succeeded. If
     * every item is already stored, the file is left untouched and false is returned. Example:
     * stored [A, B] and items [B, C] write [A, B, C] and return true.
     */
    public static boolean addFavorites(Context context, List<MediaItem> items) {
        boolean ret = false;

        List<MediaItem> filteredItems = loadFavorites(context);
        boolean changed = appendMissingFavorites(filteredItems, items);
        if (changed) {
            ret = writeFavoritesXml(context, "favorites", filteredItems, favoritesFileName());
        }

        return ret;
    }


    /**
     * Appends to a, in place, each element of b that a does not already contain, judged by
     * MediaItem.equals through List.contains. An item repeated inside b is added once, because its
     * second occurrence finds the first already in a. Returns whether anything was appended.
     */
    private static boolean appendMissingFavorites(List<MediaItem> a, List<MediaItem> b) {
        boolean changed = false;
        for (MediaItem item : b) {
            if (!a.contains(item)) {
                a.add(item);
                changed = true;
            }
        }
        return changed;
    }

    private static List<MediaItem> loadFavorites(Context context) {
        String fileName = favoritesFileName();
        return parseFavoritesFile(context, fileName);
    }

    /**
     * A null categoryType skips the group filter, and a null or MediaType.ANY skips the type
     * filter. Example: (VIDEO, null) returns every stored item whose getType() is VIDEO, whatever
     * its group. Results keep file order, and a missing or unreadable file yields an empty list.
     */
    public static List<MediaItem> getFavorites(Context context, MediaType mediaType, CategoryType categoryType) {
        String fileName = favoritesFileName();
        List<MediaItem> items = parseFavoritesFile(context, fileName);
        List<MediaItem> filteredItems = new ArrayList<MediaItem>();
        for (MediaItem item : items) {
            if (categoryType != null && item.getGroupType() != categoryType) continue;
            if (mediaType != null && mediaType != MediaType.ANY && item.getType() != mediaType) continue;
            filteredItems.add(item);
        }
        return filteredItems;
    }


    /**
     * Returns an empty list when MediaUtils.existsSafe reports no file. Parsing is event driven:
     * scalar values are collected from child elements while inside an item, and a MediaItem is
     * built only when the item end tag arrives, so an item cut off by an error is dropped. Any
     * exception is printed and the items completed so far are returned, so a damaged file gives a
     * partial list rather than a failure.
     */
    private static List<MediaItem> parseFavoritesFile(Context context, String fileName) {
        List<MediaItem> items = new ArrayList<MediaItem>();
        File file = context.getFileStreamPath(fileName);
        if (MediaUtils.existsSafe(file)) {
            MediaItem item;
            try {
                InputStream in;
                in = new FileInputStream(file);
                XmlPullParser parser = Xml.newPullParser();
                try {
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    parser.setInput(in, null);
                    // Moves to the root start tag; the loop below then begins on that event, whose
                    // tag name matches no case.
                    parser.nextTag();

                    String name = null;
                    MediaType duration = null;
                    MediaType mediaType = null;
                    CategoryType categoryType = null;
                    String filePath = null;

                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                        switch (event) {
                            case XmlPullParser.START_TAG:
                                String tag = parser.getName();
                                switch (tag) {
                                    case "item":
                                        // the subtype is not reset here
                                        name = null;
                                        duration = null;
                                        categoryType = null;
                                        filePath = null;
                                        break;
                                    case "name":
                                        // Each value tag advances one event and takes its text,
                                        // since the writer puts plain text directly inside these
                                        // tags.
                                        parser.next();
                                        name = parser.getText();
                                        break;
                                    case "categorytype":
                                        parser.next();
                                        // The categorytype text is the key written from
                                        // getGroupType().getKey(), turned back into a CategoryType
                                        // here.
                                        categoryType = CategoryType.Companion.parse(parser.getText());
                                        break;
                                    case "mediatype":
                                        parser.next();
                                        // The mediatype text, written from getType().getName(), is
                                        // kept in the local named duration and later becomes the
                                        // third MediaItem constructor argument.
                                        duration = MediaType.Companion.fromName(parser.getText());
                                        break;
                                    case "subtype":
                                        parser.next();
                                        // The subtype text, written from getCategory().getName(),
                                        // becomes the fourth constructor argument.
                                        mediaType = MediaType.Companion.fromName(parser.getText());
                                        break;
                                    case "storage":
                                        parser.next();
                                        filePath = parser.getText();
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case XmlPullParser.END_TAG:
                                tag = parser.getName();
                                switch (tag) {
                                    case "item":
                                        // The fourth argument falls back to the mediatype value
                                        // while no subtype has been read. The second argument is
                                        // always 0 and the last two are always null.
                                        item = new MediaItem(name, 0, duration, mediaType == null ? duration : mediaType, categoryType, filePath, null, null);
                                        items.add(item);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Closes the stream whether or not parsing succeeded; a failure to close lands
                    // in the outer catch.
                    in.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    /**
     * Returns true only when at least one stored item matched and the file was rewritten. Example:
     * stored [A, B, C] and items [B, D] write [A, C] and return true, while items [D] alone leave
     * the file untouched and return false.
     */
    public static boolean removeFavorites(Context context, List<MediaItem> items) {
        boolean ret = false;
        List<MediaItem> filteredItems = loadFavorites(context);
        boolean changed = removeMatchingFavorites(filteredItems, items);
        if (changed) {
            String fileName = favoritesFileName();
            ret = writeFavoritesXml(context, "favorites", filteredItems, fileName);
        }

        return ret;
    }

    /**
     * List.remove(Object) drops only the first equal element, so an item stored twice loses one
     * copy for each matching entry in items.
     */
    private static boolean removeMatchingFavorites(List<MediaItem> filteredItems, List<MediaItem> items) {
        boolean changed = false;
        for (MediaItem item : items) {
            if (filteredItems.contains(item)) {
                filteredItems.remove(item);
                changed = true;
            }
        }
        return changed;
    }


    /**
     * Writes through AtomicFile: startWrite opens a fresh file beside the current one, finishWrite
     * swaps it in, and failWrite discards it. An exception anywhere in serialization, for instance
     * getKey on a null group type, therefore leaves the previous favorites.xml intact and returns
     * false. The root element is named by header, and each item becomes an item element with name,
     * categorytype, mediatype, subtype and storage children.
     */
    private static boolean writeFavoritesXml(Context context, String header, List<MediaItem> items, String fileName) {
        boolean ret = false;
        AtomicFile atomicFile = new AtomicFile(context.getFileStreamPath(fileName));
        FileOutputStream fileStream = null;
        try {
            XmlSerializer serializer = Xml.newSerializer();
            fileStream = atomicFile.startWrite();
            serializer.setOutput(fileStream, "utf-8");
            serializer.startDocument("utf-8", true);
            serializer.startTag(null, header);
            for (MediaItem item : items) {
                serializer.startTag(null, "item");
                serializer.startTag(null, "name");
                // The name element carries getPath(), which the parser passes back as the first
                // MediaItem constructor argument.
                serializer.text(item.getPath());
                serializer.endTag(null, "name");
                serializer.startTag(null, "categorytype");
                serializer.text(item.getGroupType().getKey());
                serializer.endTag(null, "categorytype");
                serializer.startTag(null, "mediatype");
                serializer.text(item.getType().getName());
                serializer.endTag(null, "mediatype");
                serializer.startTag(null, "subtype");
                serializer.text(item.getCategory().getName());
                serializer.endTag(null, "subtype");
                serializer.startTag(null, "storage");
                // A null file path is written as empty text, so the storage element is always
                // present.
                if (item.getFilePath() == null) {
                    serializer.text("");
                }
                else {
                    serializer.text(item.getFilePath());
                }
                serializer.endTag(null, "storage");

                serializer.endTag(null, "item");
            }
            
            serializer.endTag(null, header);
            serializer.endDocument();
            atomicFile.finishWrite(fileStream);
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
            if (fileStream != null) {
                atomicFile.failWrite(fileStream);
            }
        }

        return ret;
    }

}
