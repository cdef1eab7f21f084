/*
 * Keeps two small XML lists of resume points in the app's private files: a playback history with a
 * cap of 20 and an opened-media list with a cap of 10. Each record call loads the whole file, puts
 * the new point at the front with mergeHistory, which drops older entries with the same path, and
 * rewrites the file through writeHistoryFile. loadHistory and writeHistoryFile share one item
 * layout (type, location, position, duration), and the loader accepts those children in any order.
 * Nothing is cached, so every call reads or writes the file.
 */
package app.media;

import android.content.Context;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class HistoryStore {

    /**
     * Returns the result of writeHistoryFile, and the result of the merge step is ignored. The
     * position reset changes the passed info in place, so the caller's object is affected too.
     */
    public static boolean recordHistory(Context context, ResumePoint info)
    {
        List<ResumePoint> list = new ArrayList<>();

        // reset the position when it is within a second of the end
        if (info.duration > 0)
            if (Math.abs(info.duration - info.position) < 1000)
                info.position = 0;
        list.add(info);

        List<ResumePoint> historyList = HistoryStore.loadHistory(context);
        // 20 is the cap for the playback history, while the open-media list uses 10.
        mergeHistory(historyList, list, 20);
        return writeHistoryFile(context, "history", historyList, "history.xml");
    }

    /**
     * Inserts each point of list at index 0 in turn, so the last point of list ends up first.
     * After each insert, it removes entries from index 1 onward whose name is null or whose
     * MediaUtils.stringToPath value equals the new point's. Walking from the end keeps the indices
     * of the entries not yet visited valid. Always returns true.
     */
    private static boolean mergeHistory(List<ResumePoint> historyList, List<ResumePoint> list,
                                        final int size)
    {
        for (ResumePoint point : list) {
            historyList.add(0, point);

            // make sure only one record for each media
            if (historyList.size() > 1)
                for (int i = historyList.size() - 1; i > 0; i--)
                    if (historyList.get(i).getName() == null ||
                        MediaUtils.stringToPath(historyList.get(i).getName())
                                  .equals(MediaUtils.stringToPath(point.getName())))
                        historyList.remove(i);
        }

        // Removes from the tail while the loop index is below the current excess. With 21 entries
        // and size 20, one pass removes the last entry and leaves 20.
        if (historyList.size() > size)
            for (int i = 0; i < historyList.size() - size; i++)
                historyList.remove(historyList.size() - 1);
        return true;
    }

    /**
     * Follows the same flow as recordHistory but skips the near-end position reset. It caps the
     * list at 10 and writes it under the openmedia_history root in open_history.xml.
     */
    public static boolean recordOpenMedia(Context context, ResumePoint info)
    {
        List<ResumePoint> list = new ArrayList<>();
        list.add(info);

        List<ResumePoint> historyList = HistoryStore.loadOpenHistory(context);
        mergeHistory(historyList, list, 10);
        return writeHistoryFile(context, "openmedia_history", historyList, "open_history.xml");
    }

    public static List<ResumePoint> loadHistory(Context context)
    {
        return loadHistory(context, "history.xml");
    }

    /**
     * Parses with a pull parser: a ResumePoint is built on each item start tag and added on the
     * item end tag, and the root tag name is not checked. A missing file gives an empty list. Any
     * exception, such as a child tag outside an item or text that fails parseInt, is printed and
     * ends parsing, and the entries already added are returned.
     */
    private static List<ResumePoint> loadHistory(Context context, String file)
    {
        List<ResumePoint> result = new ArrayList<>();

        File pathToFile = context.getFileStreamPath(file);
        if (MediaUtils.existsSafe(pathToFile)) {
            try (FileInputStream in = new FileInputStream(pathToFile)) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in, null);
                parser.nextTag();
                int eventType = parser.getEventType();

                ResumePoint info = null;
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    switch (eventType) {
                        case XmlPullParser.END_TAG:
                            if (parser.getName().equals("item")) {
                                result.add(info);
                                info = null;
                            }
                            break;

                        case XmlPullParser.START_TAG:
                            if (parser.getName().equals("item")) {
                                info = new ResumePoint();
                            } else if (parser.getName().equals("location")) {
                                // next() moves from the start tag to its text, which getText then
                                // reads.
                                parser.next();
                                info.name = parser.getText();
                            } else if (parser.getName().equals("type")) {
                                parser.next();
                                info.type = MediaType.Companion.fromName(parser.getText().toLowerCase());
                            } else if (parser.getName().equals("position")) {
                                parser.next();
                                info.position = Integer.parseInt(parser.getText());
                            } else if (parser.getName().equals("duration")) {
                                parser.next();
                                info.duration = Integer.parseInt(parser.getText());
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

        return result;
    }

    public static List<ResumePoint> loadOpenHistory(Context context)
    {
        return loadHistory(context, "open_history.xml");
    }

    /**
     * Overwrites history.xml with exactly the given list, with no merging or capping.
     */
    public static boolean saveHistory(Context context, List<ResumePoint> historyList)
    {
        return writeHistoryFile(context, "history", historyList, "history.xml");
    }

    /**
     * openFileOutput with MODE_PRIVATE replaces the file's contents. If an exception occurs after
     * opening, false is returned and the file may hold only part of the document.
     */
    private static boolean writeHistoryFile(Context context, String store,
                                            List<ResumePoint> historyList, String file)
    {
        try (FileOutputStream os = context.openFileOutput(file, Context.MODE_PRIVATE)) {
            XmlSerializer xmlSerializer = Xml.newSerializer();
            xmlSerializer.setOutput(os, "utf-8");
            xmlSerializer.startDocument("utf-8", true);
            xmlSerializer.startTag(null, store);
            for (ResumePoint info : historyList) {
                xmlSerializer.startTag(null, "item");

                xmlSerializer.startTag(null, "type");
                xmlSerializer.text(info.type.getName());
                xmlSerializer.endTag(null, "type");

                xmlSerializer.startTag(null, "location");
                if (info.name != null)
                    xmlSerializer.text(info.name);
                else
                    xmlSerializer.text("");
                xmlSerializer.endTag(null, "location");

                xmlSerializer.startTag(null, "position");
                xmlSerializer.text(Long.toString(info.position));
                xmlSerializer.endTag(null, "position");

                xmlSerializer.startTag(null, "duration");
                xmlSerializer.text(Long.toString(info.duration));
                xmlSerializer.endTag(null, "duration");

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
}
