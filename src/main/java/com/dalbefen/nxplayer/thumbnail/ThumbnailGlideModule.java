/*
 * Configures the app's Glide instance: lets AlbumArtLoader turn Uri models into Bitmaps, caches
 * all data on disk by default, and caps the disk cache size.
 */
package com.dalbefen.nxplayer.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.Registry;
import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.engine.cache.InternalCacheDiskCacheFactory;
import com.bumptech.glide.module.AppGlideModule;
import com.bumptech.glide.request.RequestOptions;

@GlideModule
public class ThumbnailGlideModule extends AppGlideModule {

    @Override
    public void registerComponents(Context context, Glide glide, Registry registry) {
        // append puts this loader after the Uri loaders already registered, so Glide tries those
        // first.
        registry.append(Uri.class, Bitmap.class, new AlbumArtLoader());
    }

    @Override
    public void applyOptions(Context context, GlideBuilder builder) {
        RequestOptions requestOptions = new RequestOptions()
                .diskCacheStrategy(DiskCacheStrategy.ALL);
        builder.setDefaultRequestOptions(requestOptions);
        // 33554432 bytes is 32 × 1024 × 1024, a 32 MiB limit in the app's internal cache folder.
        builder.setDiskCache(new InternalCacheDiskCacheFactory(context, 33554432));
    }

    @Override
    public boolean isManifestParsingEnabled() {
        return false;
    }
}
