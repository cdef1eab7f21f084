package com.dalbefen.nxplayer.thumbnail;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.g_2;
import com.bumptech.glide.load.m;
import com.bumptech.glide.load.o.j;
import com.bumptech.glide.load.q.d.l;
import com.bumptech.glide.r.h;

/**
 * Overrides inherited methods only to narrow their return type. This way a chain of calls keeps
 * ThumbnailRequestOptions and its own type stays visible to callers.
 */
public final class ThumbnailRequestOptions extends h implements Cloneable {

    /**
     * Each cast throws ClassCastException if the inherited method returns an object of another
     * class. Nothing is checked first.
     */
    @Override
    public ThumbnailRequestOptions b(com.bumptech.glide.r.a_2<?> other) {
        return (ThumbnailRequestOptions) super.b(other);
    }

    @Override
    public ThumbnailRequestOptions c() {
        return (ThumbnailRequestOptions) super.c();
    }

    @Override
    public ThumbnailRequestOptions d() {
        return (ThumbnailRequestOptions) super.d();
    }

    /**
     * The copy must be a ThumbnailRequestOptions for this cast to succeed.
     */
    @Override
    public ThumbnailRequestOptions clone() {
        return (ThumbnailRequestOptions) super.clone();
    }

    @Override
    public ThumbnailRequestOptions f(Class<?> requestedClass) {
        return (ThumbnailRequestOptions) super.f(requestedClass);
    }

    @Override
    public ThumbnailRequestOptions h(j strategy) {
        return (ThumbnailRequestOptions) super.h(strategy);
    }

    @Override
    public ThumbnailRequestOptions i() {
        return (ThumbnailRequestOptions) super.i();
    }

    @Override
    public ThumbnailRequestOptions j(l strategy) {
        return (ThumbnailRequestOptions) super.j(strategy);
    }

    @Override
    public ThumbnailRequestOptions k(int resourceId) {
        return (ThumbnailRequestOptions) super.k(resourceId);
    }

    @Override
    public ThumbnailRequestOptions l() {
        return (ThumbnailRequestOptions) super.l();
    }

    /**
     * Y() ignores the inherited result and always returns this instance, so it needs no cast.
     */
    @Override
    public ThumbnailRequestOptions Y() {
        super.Y();
        return this;
    }

    @Override
    public ThumbnailRequestOptions Z() {
        return (ThumbnailRequestOptions) super.Z();
    }

    @Override
    public ThumbnailRequestOptions a0() {
        return (ThumbnailRequestOptions) super.a0();
    }

    @Override
    public ThumbnailRequestOptions b0() {
        return (ThumbnailRequestOptions) super.b0();
    }

    @Override
    public ThumbnailRequestOptions f0(int overrideWidth, int overrideHeight) {
        return (ThumbnailRequestOptions) super.f0(overrideWidth, overrideHeight);
    }

    @Override
    public ThumbnailRequestOptions g0(int placeholderId) {
        return (ThumbnailRequestOptions) super.g0(placeholderId);
    }

    @Override
    public ThumbnailRequestOptions i0(Drawable errorDrawable) {
        return (ThumbnailRequestOptions) super.i0(errorDrawable);
    }

    @Override
    public ThumbnailRequestOptions j0(g_2 priority) {
        return (ThumbnailRequestOptions) super.j0(priority);
    }

    @Override
    public <Y> ThumbnailRequestOptions q0(com.bumptech.glide.load.h<Y> option, Y value) {
        // The value's type must match the option's type parameter Y. A mismatch fails at compile
        // time rather than at run time.
        return (ThumbnailRequestOptions) super.q0(option, value);
    }

    @Override
    public ThumbnailRequestOptions r0(com.bumptech.glide.load.g_2 signature) {
        return (ThumbnailRequestOptions) super.r0(signature);
    }

    @Override
    public ThumbnailRequestOptions s0(float aspectRatio) {
        return (ThumbnailRequestOptions) super.s0(aspectRatio);
    }

    @Override
    public ThumbnailRequestOptions t0(boolean value) {
        return (ThumbnailRequestOptions) super.t0(value);
    }

    @Override
    public ThumbnailRequestOptions u0(m<Bitmap> transformation) {
        return (ThumbnailRequestOptions) super.u0(transformation);
    }

    @Override
    public ThumbnailRequestOptions z0(boolean sizeMultiplier) {
        return (ThumbnailRequestOptions) super.z0(sizeMultiplier);
    }
}
