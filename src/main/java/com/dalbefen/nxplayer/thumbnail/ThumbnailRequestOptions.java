/*
 * RequestOptions subclass that overrides the option methods so each returns
 * ThumbnailRequestOptions, which keeps chained calls typed. Every override but lock() calls the
 * inherited method and casts its result; that cast holds when the inherited method returns this
 * instance or a clone of it. ThumbnailRequestManager stores its options as this type, wrapping
 * others through apply().
 */
package com.dalbefen.nxplayer.thumbnail;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestOptions;

public final class ThumbnailRequestOptions extends RequestOptions implements Cloneable {

    @Override
    public ThumbnailRequestOptions apply(BaseRequestOptions<?> other) {
        // Settings that other has set overwrite this instance's; unset ones leave current values
        // in place.
        return (ThumbnailRequestOptions) super.apply(other);
    }

    @Override
    public ThumbnailRequestOptions autoClone() {
        // After autoClone, changing a locked instance yields a modified clone instead of throwing,
        // so shared option sets stay unchanged.
        return (ThumbnailRequestOptions) super.autoClone();
    }

    @Override
    public ThumbnailRequestOptions centerCrop() {
        return (ThumbnailRequestOptions) super.centerCrop();
    }

    @Override
    public ThumbnailRequestOptions clone() {
        // A copy lets callers vary options without touching this instance.
        return (ThumbnailRequestOptions) super.clone();
    }

    @Override
    public ThumbnailRequestOptions decode(Class<?> requestedClass) {
        return (ThumbnailRequestOptions) super.decode(requestedClass);
    }

    @Override
    public ThumbnailRequestOptions diskCacheStrategy(DiskCacheStrategy strategy) {
        // Chooses what the disk cache stores for loads using these options, such as ALL.
        return (ThumbnailRequestOptions) super.diskCacheStrategy(strategy);
    }

    @Override
    public ThumbnailRequestOptions dontAnimate() {
        return (ThumbnailRequestOptions) super.dontAnimate();
    }

    @Override
    public ThumbnailRequestOptions downsample(DownsampleStrategy strategy) {
        return (ThumbnailRequestOptions) super.downsample(strategy);
    }

    @Override
    public ThumbnailRequestOptions error(int resourceId) {
        return (ThumbnailRequestOptions) super.error(resourceId);
    }

    @Override
    public ThumbnailRequestOptions fitCenter() {
        return (ThumbnailRequestOptions) super.fitCenter();
    }

    /**
     * lock() ignores the inherited result and always returns this instance, so it needs no cast.
     */
    @Override
    public ThumbnailRequestOptions lock() {
        // After locking, changing this instance throws unless autoClone was called first.
        super.lock();
        return this;
    }

    @Override
    public ThumbnailRequestOptions optionalCenterCrop() {
        // Optional transforms are skipped, not failed, for resource types without a matching
        // transformation.
        return (ThumbnailRequestOptions) super.optionalCenterCrop();
    }

    @Override
    public ThumbnailRequestOptions optionalCenterInside() {
        return (ThumbnailRequestOptions) super.optionalCenterInside();
    }

    @Override
    public ThumbnailRequestOptions optionalFitCenter() {
        return (ThumbnailRequestOptions) super.optionalFitCenter();
    }

    @Override
    public ThumbnailRequestOptions override(int overrideWidth, int overrideHeight) {
        // Width and height are in pixels and replace the size taken from the target.
        return (ThumbnailRequestOptions) super.override(overrideWidth, overrideHeight);
    }

    @Override
    public ThumbnailRequestOptions placeholder(int placeholderId) {
        return (ThumbnailRequestOptions) super.placeholder(placeholderId);
    }

    @Override
    public ThumbnailRequestOptions placeholder(Drawable placeholderDrawable) {
        return (ThumbnailRequestOptions) super.placeholder(placeholderDrawable);
    }

    @Override
    public ThumbnailRequestOptions priority(Priority priority) {
        return (ThumbnailRequestOptions) super.priority(priority);
    }

    @Override
    public <Y> ThumbnailRequestOptions set(Option<Y> option, Y value) {
        // The generic Y keeps the value's type matched to the option at compile time.
        return (ThumbnailRequestOptions) super.set(option, value);
    }

    @Override
    public ThumbnailRequestOptions signature(Key signature) {
        // Two loads of one model with different signatures get separate cache entries.
        return (ThumbnailRequestOptions) super.signature(signature);
    }

    @Override
    public ThumbnailRequestOptions sizeMultiplier(float aspectRatio) {
        // E.g. 0.25 on a 400 by 400 target requests 100 by 100.
        return (ThumbnailRequestOptions) super.sizeMultiplier(aspectRatio);
    }

    @Override
    public ThumbnailRequestOptions skipMemoryCache(boolean value) {
        // True keeps results loaded with these options out of the memory cache.
        return (ThumbnailRequestOptions) super.skipMemoryCache(value);
    }

    @Override
    public ThumbnailRequestOptions transform(Transformation<Bitmap> transformation) {
        return (ThumbnailRequestOptions) super.transform(transformation);
    }

    @Override
    public ThumbnailRequestOptions useAnimationPool(boolean flag) {
        return (ThumbnailRequestOptions) super.useAnimationPool(flag);
    }
}
