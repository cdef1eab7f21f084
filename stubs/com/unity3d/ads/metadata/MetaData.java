// Stand-in for Unity Ads com.unity3d.ads.metadata.MetaData, which no Maven Central package serves.
package com.unity3d.ads.metadata;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class MetaData {
    private final Map<String, Object> values = new HashMap<>();

    public MetaData(Context context) {
    }

    public boolean set(String key, Object value) {
        values.put(key, value);
        return true;
    }

    /** The stand-in has no ad service to hand the values to. */
    public void commit() {
    }
}
