/*
 * Runnable that reloads the URI held by a LoadCallback into the same view with CENTER_CROP,
 * passing -1 as placeholder so the current drawable stays visible during the second load.
 */
package com.dalbefen.nxplayer.thumbnail;

import android.widget.ImageView;

import com.bumptech.glide.RequestManager;

class DelayedReload implements Runnable
{
    final LoadCallback callback;

    DelayedReload(LoadCallback callback)
    {
        this.callback = callback;
    }

    @Override
    public void run()
    {
        RequestManager manager = ThumbnailLoader.getFragmentManager(
                callback.fragment);

        ThumbnailLoader.loadThumbnail(manager, callback.uri,
                callback.mediaType, callback.view,
                ImageView.ScaleType.CENTER_CROP, -1, null);
    }
}
