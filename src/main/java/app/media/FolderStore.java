/*
 * Stores plain string lists, such as folder paths, in one of four private XML files chosen by
 * FolderKind, with add, remove and load operations. folderKindFor maps a media type to a kind, and
 * folderFileName maps the kind to its file, so callers never handle file names. Each add or remove
 * loads the whole list with parseFoldersFile and edits it in memory. It rewrites the full file
 * with writeFoldersXml only when something changed.
 */
package app.media;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class FolderStore {
    /**
     * Each constant selects its own file in folderFileName, and FAV_FOLDERS is also the fallback
     * for unmatched media types.
     */
    public enum FolderKind {
        FAV_FOLDERS, FAV_AUDIOS, FAV_VIDEOS, FAV_IMAGES
    }

    /**
     * Only AUDIO, VIDEO and IMAGE get their own kind; any other type maps to FAV_FOLDERS. A null
     * mediaType throws NullPointerException, because a Java switch on a null enum does.
     */
    public static FolderKind folderKindFor(MediaType mediaType) {
        FolderKind kind = FolderKind.FAV_FOLDERS;
        switch (mediaType) {
            case AUDIO:
                kind = FolderKind.FAV_AUDIOS;
                break;
            case VIDEO:
                kind = FolderKind.FAV_VIDEOS;
                break;
            case IMAGE:
                kind = FolderKind.FAV_IMAGES;
                break;
            default:
                kind = FolderKind.FAV_FOLDERS;
                break;
        }
        return kind;
    }

    private static String folderFileName(FolderKind kind) {
        String fileName;
        switch (kind) {
            case FAV_AUDIOS:
                fileName = "fav_audio_folders.xml";
                break;
            case FAV_VIDEOS:
                fileName = "fav_video_folders.xml";
                break;
            case FAV_IMAGES:
                fileName = "fav_image_folders.xml";
                break;
            default:
                fileName = "folders.xml";
                break;
        }
        return fileName;
    }

    /**
     * Returns true only when at least one new string was appended and the rewrite succeeded.
     * Example: stored ["/a"] and items ["/a", "/b"] write ["/a", "/b"], while items ["/a"] alone
     * leave the file untouched and return false. Comparison is exact string equality, so "/a" and
     * "/a/" are different entries.
     */
    public static boolean addFolders(Context context, List<String> items, FolderKind kind) {
        boolean ret = false;

        List<String> filteredItems = loadFolders(context, kind);
        boolean changed = appendMissingFolders(filteredItems, items);
        if (changed) {
            String fileName = folderFileName(kind);
            ret = writeFoldersXml(context, "folders", filteredItems, fileName);
        }

        return ret;
    }

    private static boolean appendMissingFolders(List<String> a, List<String> b) {
        boolean changed = false;
        for (String item : b) {
            if (!a.contains(item)) {
                a.add(item);
                changed = true;
            }
        }
        return changed;
    }

    public static List<String> loadFolders(Context context, FolderKind kind) {
        String fileName = folderFileName(kind);
        return parseFoldersFile(context, fileName);
    }

     /**
      * Returns an empty list when MediaUtils.existsSafe reports no file. Every item element in the
      * document contributes its text, in document order, and nextText gives an empty string for an
      * empty item. Errors are printed and the strings read so far are returned.
      */
     private static List<String> parseFoldersFile(Context context, String fileName) {
        List<String> items = new ArrayList<String>();
        File file = context.getFileStreamPath(fileName);
        if (MediaUtils.existsSafe(file)) {
            String item;
            try (InputStream in = new FileInputStream(file)) {
                XmlPullParser parser = Xml.newPullParser();
                try {
                    parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                    parser.setInput(in, null);
                    parser.nextTag();

                    for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                        switch (event) {
                            case XmlPullParser.START_TAG:
                                String tag = parser.getName();
                                switch (tag) {
                                    case "item":
                                        // nextText leaves the parser on the item end tag, so the
                                        // loop's next() continues after it.
                                        item = parser.nextText();
                                        items.add(item);
                                        Log.d("XmlFolderParser", "item = " + item);
                                        break;
                                    default:
                                        break;
                                }
                                break;
                            case XmlPullParser.END_TAG:
                                break;
                            default:
                                break;
                        }
                    }
                    in.close();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return items;
    }

    /**
     * Returns true only when at least one stored string matched and the file was rewritten.
     * List.remove drops just the first equal copy for each matching entry.
     */
    public static boolean removeFolders(Context context, List<String> items, FolderKind kind) {
        boolean ret = false;
        List<String> filteredItems = loadFolders(context, kind);
        boolean changed = removeMatchingFolders(filteredItems, items);
        if (changed) {
            String fileName = folderFileName(kind);
            ret = writeFoldersXml(context, "folders", filteredItems, fileName);
        }

        return ret;
    }

    private static boolean removeMatchingFolders(List<String> filteredItems, List<String> items) {
        boolean changed = false;
        for (String item : items) {
            if (filteredItems.contains(item)) {
                filteredItems.remove(item);
                changed = true;
            }
        }
        return changed;
    }

    /**
     * openFileOutput in private mode replaces the file's contents in place, and try-with-resources
     * closes the stream. Returns true once the document is ended, or false if serialization threw.
     * Output is a root element named by header holding one item element per string, the shape
     * parseFoldersFile reads.
     */
    private static boolean writeFoldersXml(Context context, String header, List<String> items, String fileName) {
        boolean ret = false;
        try (FileOutputStream fileStream = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            XmlSerializer serializer = Xml.newSerializer();
            serializer.setOutput(fileStream, "utf-8");
            serializer.startDocument("utf-8", true);
            serializer.startTag(null, header);
            for (String item : items) {
                serializer.startTag(null, "item");
                serializer.text(item);
                serializer.endTag(null, "item");
            }
            serializer.endTag(null, header);
            serializer.endDocument();
            ret = true;
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
    }
}
