package com.dalbefen.nxplayer.player;

import android.net.Uri;

/**
 * A single alternate source within a grouped item.
 */
public class VariantEntry {
    public Uri uri;
    public String title;

    public VariantEntry(Uri uri, String title) {
        this.uri = uri;
        this.title = title;
    }
}
