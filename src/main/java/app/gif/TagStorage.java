/*
 * Keeps a list of tag strings in the app-private XML file giftags.xml, written as a tags root
 * holding one item element per tag. loadTags reads it through readTags, which falls back to a
 * fixed default list when the file is reported missing. saveTags capitalizes every tag and
 * overwrites the file. addTags loads the current list, merges in capitalized tags not yet present
 * and rewrites the file only when something was added. Each write rebuilds the whole file, so
 * saveTags needs the full list.
 */
package app.gif;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import app.media.MediaUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class TagStorage {

    public static List<String> loadTags(Context context) {
        return readTags(context, getTagsFileName());
    }

    public static boolean saveTags(Context context, List<String> tags) {

        boolean changed = false;

        // An empty list writes nothing and returns false, leaving the stored file or the defaults
        // unchanged.
        if (tags.size() > 0) {

            // clone tags and capitalize the initial word
            List<String> list = new ArrayList<>();

            for (String v: tags) {
                list.add(capitalize(v));
            }

            changed = writeTags(context, "tags", list, getTagsFileName());
        }

        return changed;
    }

    public static boolean addTags(Context context, List<String> list2) {
        // When no file exists this list is the defaults, so the first successful addTags stores
        // the defaults together with the new tags.
        List<String> list1 = loadTags(context);
        boolean changed = TagStorage.mergeTags(list1, list2);
        if (changed) {
            String xmlTag = "tags";
            String fileName = getTagsFileName();
            return writeTags(context, xmlTag, list1, fileName);
        }
        return false;
    }

    /**
     * Uppercases only the first character and keeps the rest as is, so "lol cats" gives "Lol
     * cats"; "" gives "" and null gives null.
     */
    public static String capitalize(String str) {
        if (str == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        if (!str.isEmpty()) {
            sb.append(str.substring(0, 1).toUpperCase());
            if (str.length() > 1) {
                sb.append(str.substring(1));
            }
        }
        return sb.toString();
    }

    /**
     * Appends to list1 in place. Matching is case-sensitive after capitalizing, so "pets" against
     * a stored "Pets" adds nothing. A tag repeated in list2 is added once, because list1 grows as
     * the loop goes.
     */
    private static boolean mergeTags(List<String> list1, List<String> list2) {
        boolean changed = false;
        for (String item : list2) {
            if (!item.isEmpty()) {
                String s = capitalize(item);
                if (!list1.contains(s)) {
                    list1.add(s);
                    changed = true;
                }
            }
        }
        return changed;
    }

    private static List<String> readTags(Context context, String filename) {

        List<String> textList = new ArrayList<>();

        File tagsFile = context.getFileStreamPath(filename);

        if (MediaUtils.existsSafe(tagsFile)) {
            try (InputStream in_s = new FileInputStream(tagsFile)) {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(in_s, null);
                parser.nextTag();
                int eventType = parser.getEventType();
                while (eventType != XmlPullParser.END_DOCUMENT) {
                    // Item elements are collected at any depth, whatever the root is named. If
                    // parsing fails midway, the items read so far stay in the returned list.
                    if (eventType == XmlPullParser.START_TAG && parser.getName().equals("item")) {
                        String str = parser.nextText();
                        textList.add(str);
                        Log.d("XmlTagsParser", "item = " + str);
                    }
                    eventType = parser.next();
                }
                in_s.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        else
        {
            // Default tags
            textList.add("Pets");
            textList.add("Sport");
            textList.add("Dance");
            textList.add("Lol");
            textList.add("Funny");
            textList.add("Ocean");
            textList.add("Waterfall");
            textList.add("Earth");
            textList.add("Galaxy");
        }

        return textList;
    }

    private static boolean writeTags(Context context, String xmlTag, List<String> items, String filename) {

        // MODE_PRIVATE truncates any existing file. The method returns true only if the whole
        // document was serialized, and false after any exception.
        try (FileOutputStream fileOutputStream = context.openFileOutput(filename,Context.MODE_PRIVATE))
        {
            XmlSerializer xmlSerializer = Xml.newSerializer();
            xmlSerializer.setOutput(fileOutputStream, "utf-8");
            xmlSerializer.startDocument("utf-8", true);
            xmlSerializer.startTag(null, xmlTag);

            for (String s : items) {
                xmlSerializer.startTag(null, "item");
                xmlSerializer.text(s);
                xmlSerializer.endTag(null, "item");
            }

            xmlSerializer.endTag(null, xmlTag);
            xmlSerializer.endDocument();
            return true;
        }
        catch(Exception ex)
        {
            ex.printStackTrace();
        }

        return false;
    }


    private static String getTagsFileName() {
        return "giftags.xml";
    }

}
