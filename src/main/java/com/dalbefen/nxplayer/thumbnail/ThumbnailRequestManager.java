/*
 * RequestManager whose builders are ThumbnailRequestBuilder and whose stored options are
 * ThumbnailRequestOptions. as() creates each builder directly; asBitmap, asDrawable and the load
 * overloads cast what RequestManager returns, and setRequestOptions converts any plain options
 * before storing them.
 */
package com.dalbefen.nxplayer.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.manager.Lifecycle;
import com.bumptech.glide.manager.RequestManagerTreeNode;
import com.bumptech.glide.request.RequestOptions;

public class ThumbnailRequestManager extends RequestManager {

    public ThumbnailRequestManager(Glide glide, Lifecycle lifecycle, RequestManagerTreeNode treeNode, Context context) {
        // The lifecycle lets Glide pause, resume and clear this manager's requests along with its
        // host.
        super(glide, lifecycle, treeNode, context);
    }

    @Override
    public <ResourceType> ThumbnailRequestBuilder<ResourceType> as(Class<ResourceType> resourceClass) {
        // New builders share this manager's Glide and context, and this manager tracks and runs
        // their requests.
        return new ThumbnailRequestBuilder<>(glide, this, resourceClass, context);
    }

    /**
     * The casts in asBitmap(), asDrawable() and load() succeed only if the inherited results are
     * ThumbnailRequestBuilder instances.
     */
    @Override
    public ThumbnailRequestBuilder<Bitmap> asBitmap() {
        return (ThumbnailRequestBuilder<Bitmap>) super.asBitmap();
    }

    @Override
    public ThumbnailRequestBuilder<Drawable> asDrawable() {
        return (ThumbnailRequestBuilder<Drawable>) super.asDrawable();
    }

    @Override
    public ThumbnailRequestBuilder<Drawable> load(Uri uri) {
        return (ThumbnailRequestBuilder<Drawable>) super.load(uri);
    }

    @Override
    public ThumbnailRequestBuilder<Drawable> load(Integer resourceId) {
        return (ThumbnailRequestBuilder<Drawable>) super.load(resourceId);
    }

    @Override
    protected void setRequestOptions(RequestOptions toSet) {
        // Options passed on are always ThumbnailRequestOptions. Any other options object first
        // goes through apply() of a fresh ThumbnailRequestOptions.
        if ((toSet instanceof ThumbnailRequestOptions)) {
            super.setRequestOptions(toSet);
        } else {
            // apply copies the settings toSet has set onto the fresh instance, e.g. a plain
            // RequestOptions with centerCrop becomes a ThumbnailRequestOptions with centerCrop.
            super.setRequestOptions((new ThumbnailRequestOptions()).apply(toSet));
        }
    }
}
