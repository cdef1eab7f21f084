package com.dalbefen.nxplayer.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.k;
import com.bumptech.glide.o.h;
import com.bumptech.glide.o.m;

public class ThumbnailRequestManager extends k {

    public ThumbnailRequestManager(com.bumptech.glide.c_2 glide, h lifecycle, m requestTracker, Context context) {
        super(glide, lifecycle, requestTracker, context);
    }

    /**
     * Every builder created here is a ThumbnailRequestBuilder tied to this manager.
     */
    @Override
    public <ResourceType> ThumbnailRequestBuilder<ResourceType> d(Class<ResourceType> resourceClass) {
        return new ThumbnailRequestBuilder<>(c, this, resourceClass, d);
    }

    /**
     * The casts in e(), g(), p() and q() succeed only if the inherited results are
     * ThumbnailRequestBuilder instances.
     */
    @Override
    public ThumbnailRequestBuilder<Bitmap> e() {
        return (ThumbnailRequestBuilder<Bitmap>) super.e();
    }

    @Override
    public ThumbnailRequestBuilder<Drawable> g() {
        return (ThumbnailRequestBuilder<Drawable>) super.g();
    }

    @Override
    public ThumbnailRequestBuilder<Drawable> p(Uri uri) {
        return (ThumbnailRequestBuilder<Drawable>) super.p(uri);
    }

    @Override
    public ThumbnailRequestBuilder<Drawable> q(Integer resourceId) {
        return (ThumbnailRequestBuilder<Drawable>) super.q(resourceId);
    }

    @Override
    protected void v(com.bumptech.glide.r.h toSet) {
        // Options passed on are always ThumbnailRequestOptions. Any other options object first
        // goes through b() of a fresh ThumbnailRequestOptions.
        if ((toSet instanceof ThumbnailRequestOptions)) {
            super.v(toSet);
        } else {
            super.v((new ThumbnailRequestOptions()).b(toSet));
        }
    }
}
