package com.dalbefen.nxplayer.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.j;
import com.bumptech.glide.k;
import com.bumptech.glide.load.h;
import com.bumptech.glide.load.m;
import com.bumptech.glide.load.q.d.l;
import com.bumptech.glide.r.g_2;

/**
 * Narrows the return type of inherited methods to ThumbnailRequestBuilder while keeping
 * TranscodeType, so chains started from ThumbnailRequestManager keep this type.
 */
public class ThumbnailRequestBuilder<TranscodeType> extends j<TranscodeType> implements Cloneable {

    /**
     * Package-private, so only code in this package, such as ThumbnailRequestManager.d(), creates
     * these builders.
     */
    ThumbnailRequestBuilder(com.bumptech.glide.c_2 glide, k requestManager, Class<TranscodeType> transcodeClass, Context context) {
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * B0, P0 and R0 make the inherited call, then return this instead of casting its result, so
     * they cannot throw ClassCastException.
     */
    @Override
    public ThumbnailRequestBuilder<TranscodeType> B0(g_2<TranscodeType> listener) {
        super.B0(listener);
        return this;
    }

    /**
     * These casts are unchecked in their type argument. Only the class is checked at run time, and
     * a different class throws ClassCastException.
     */
    @Override
    public ThumbnailRequestBuilder<TranscodeType> b(com.bumptech.glide.r.a_2<?> other) {
        return (ThumbnailRequestBuilder<TranscodeType>) super.b(other);
    }

    @Override
    public ThumbnailRequestBuilder<TranscodeType> d() {
        return (ThumbnailRequestBuilder<TranscodeType>) super.d();
    }

    /**
     * The cast succeeds only if the inherited clone keeps the runtime class of this builder.
     */
    @Override
    public ThumbnailRequestBuilder<TranscodeType> clone() {
        return (ThumbnailRequestBuilder<TranscodeType>) super.clone();
    }

    @Override
    public ThumbnailRequestBuilder<TranscodeType> f(Class<?> requestedClass) {
        return (ThumbnailRequestBuilder<TranscodeType>) super.f(requestedClass);
    }

    @Override
    public ThumbnailRequestBuilder<TranscodeType> h(com.bumptech.glide.load.o.j strategy) {
        return (ThumbnailRequestBuilder<TranscodeType>) super.h(strategy);
    }

    @Override
    public ThumbnailRequestBuilder<TranscodeType> i() {
        return (ThumbnailRequestBuilder<TranscodeType>) super.i();
    }

    @Override
    public ThumbnailRequestBuilder<TranscodeType> j(l strategy) {
        return (ThumbnailRequestBuilder<TranscodeType>) super.j(strategy);
    }

    @Override
    public ThumbnailRequestBuilder<TranscodeType> k(int resourceId) {
        return (ThumbnailRequestBuilder<TranscodeType>) super.k(resourceId);
    }

    @Override
    public ThumbnailRequestBuilder<TranscodeType> l() {
        return (ThumbnailRequestBuilder<TranscodeType>) super.l();
    }

    @Override
    public ThumbnailRequestBuilder<TranscodeType> O0(g_2<TranscodeType> requestListener) {
        return (ThumbnailRequestBuilder<TranscodeType>) super.O0(requestListener);
    }

    /**
     * The inherited result is dropped and this is returned, as in B0.
     */
    @Override
    public ThumbnailRequestBuilder<TranscodeType> P0(Uri uri) {
        super.P0(uri);
        return this;
    }

    @Override
    public ThumbnailRequestBuilder<TranscodeType> Q0(Integer integer) {
        return (ThumbnailRequestBuilder<TranscodeType>) super.Q0(integer);
    }

    @Override
    public ThumbnailRequestBuilder<TranscodeType> R0(Object glideModel) {
        super.R0(glideModel);
        return this;
    }

    @Override
    public ThumbnailRequestBuilder<TranscodeType> Z() {
        return (ThumbnailRequestBuilder<TranscodeType>) super.Z();
    }

    @Override
    public ThumbnailRequestBuilder<TranscodeType> a0() {
        return (ThumbnailRequestBuilder<TranscodeType>) super.a0();
    }

    @Override
    public ThumbnailRequestBuilder<TranscodeType> b0() {
        return (ThumbnailRequestBuilder<TranscodeType>) super.b0();
    }

    @Override
    public ThumbnailRequestBuilder<TranscodeType> f0(int overrideWidth, int overrideHeight) {
        return (ThumbnailRequestBuilder<TranscodeType>) super.f0(overrideWidth, overrideHeight);
    }

    @Override
    public ThumbnailRequestBuilder<TranscodeType> g0(int placeholderId) {
        return (ThumbnailRequestBuilder<TranscodeType>) super.g0(placeholderId);
    }

    @Override
    public ThumbnailRequestBuilder<TranscodeType> i0(Drawable errorDrawable) {
        return (ThumbnailRequestBuilder<TranscodeType>) super.i0(errorDrawable);
    }

    @Override
    public ThumbnailRequestBuilder<TranscodeType> j0(com.bumptech.glide.g_2 priority) {
        return (ThumbnailRequestBuilder<TranscodeType>) super.j0(priority);
    }

    /**
     * The value's type must match the option's type parameter Y, so a mismatch fails at compile
     * time.
     */
    @Override
    public <Y> ThumbnailRequestBuilder<TranscodeType> q0(h<Y> option, Y value) {
        return (ThumbnailRequestBuilder<TranscodeType>) super.q0(option, value);
    }

    @Override
    public ThumbnailRequestBuilder<TranscodeType> r0(com.bumptech.glide.load.g_2 signature) {
        return (ThumbnailRequestBuilder<TranscodeType>) super.r0(signature);
    }

    @Override
    public ThumbnailRequestBuilder<TranscodeType> s0(float aspectRatio) {
        return (ThumbnailRequestBuilder<TranscodeType>) super.s0(aspectRatio);
    }

    @Override
    public ThumbnailRequestBuilder<TranscodeType> t0(boolean value) {
        return (ThumbnailRequestBuilder<TranscodeType>) super.t0(value);
    }

    @Override
    public ThumbnailRequestBuilder<TranscodeType> u0(m<Bitmap> transformation) {
        return (ThumbnailRequestBuilder<TranscodeType>) super.u0(transformation);
    }

    @Override
    public ThumbnailRequestBuilder<TranscodeType> z0(boolean sizeMultiplier) {
        return (ThumbnailRequestBuilder<TranscodeType>) super.z0(sizeMultiplier);
    }
}
