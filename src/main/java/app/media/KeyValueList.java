/*
 * Holds a named list of string key/value pairs in insertion order; add appends without checking
 * for duplicate keys.
 */
package app.media;

import java.util.ArrayList;
import java.util.List;

public class KeyValueList
{
    public String name;
    public List<Entry> entries = new ArrayList<>();

    public KeyValueList(String name)
    {
        this.name = name;
    }

    public void add(String key, String value)
    {
        entries.add(new Entry(key, value));
    }

    /**
     * Entry is an inner class, so each instance needs an enclosing KeyValueList.
     */
    public class Entry
    {
        public String key;
        public String value;

        public Entry(String key, String value)
        {
            this.key        = key;
            this.value      = value;
        }
    }
}
