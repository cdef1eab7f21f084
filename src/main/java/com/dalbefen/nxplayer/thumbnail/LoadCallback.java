/*
 * Listener that, when a thumbnail load ends with or without success, posts a DelayedReload on the
 * view 100 ms later so the stored URI replaces what was just shown.
 */
package com.dalbefen.nxplayer.thumbnail;

import android.net.Uri;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import app.media.MediaType;

final class LoadCallback implements ThumbnailLoader.LoadListener
{
    final ImageView view;
    final Fragment fragment;
    final Uri uri;
    final MediaType mediaType;

    LoadCallback(ImageView view, Fragment fragment, Uri uri, MediaType mediaType)
    {
        this.view = view;
        this.fragment = fragment;
        this.uri = uri;
        this.mediaType = mediaType;
    }

    @Override
    public void onLoaded(boolean success)
    {
        try
        {
            // Posting through the view runs the reload on the view's UI thread.
            view.postDelayed(new DelayedReload(LoadCallback.this), 100);
        }
        catch (Exception e) {}
    }
}
