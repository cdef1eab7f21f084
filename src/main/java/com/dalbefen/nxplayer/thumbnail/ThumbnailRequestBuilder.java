/*
 * Subclass of Glide's RequestBuilder whose option and load methods all call the inherited method
 * and cast the result back to ThumbnailRequestBuilder, so chained calls keep this type.
 * ThumbnailRequestManager.as() creates instances through the package-private constructor; each
 * cast succeeds as long as the inherited method returns this builder or a copy made by clone(),
 * which keeps the runtime class.
 */
package com.dalbefen.nxplayer.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;

import com.bumptech.glide.Glide;
import com.bumptech.glide.Priority;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.Key;
import com.bumptech.glide.load.Option;
import com.bumptech.glide.load.Transformation;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.DownsampleStrategy;
import com.bumptech.glide.request.BaseRequestOptions;
import com.bumptech.glide.request.RequestListener;

/**
 * TranscodeType is the resource type the request delivers, e.g. Bitmap for a builder from
 * asBitmap().
 */
public class ThumbnailRequestBuilder<TranscodeType> extends RequestBuilder<TranscodeType> implements Cloneable {

    /**
     * Package-private, so only code in this package, such as ThumbnailRequestManager.as(), creates
     * these builders.
     */
    ThumbnailRequestBuilder(Glide glide, RequestManager requestManager, Class<TranscodeType> transcodeClass, Context context) {
        // Glide, the owning manager, the transcode class and the context go to RequestBuilder
        // unchanged.
        super(glide, requestManager, transcodeClass, context);
    }

    /**
     * addListener and load(Uri), load(Object) cast the inherited result and return it, as the other
     * overrides do.
     */
    @Override
    public ThumbnailRequestBuilder<TranscodeType> addListener(RequestListener<TranscodeType> listener) {
        return (ThumbnailRequestBuilder<TranscodeType>) super.addListener(listener);
    }

    @Override
    public ThumbnailRequestBuilder<TranscodeType> apply(BaseRequestOptions<?> other) {
        // Merges the given options into this request's options; settings present in other
        // overwrite those already set.
        return (ThumbnailRequestBuilder<TranscodeType>) super.apply(other);
    }

    @Override
    public ThumbnailRequestBuilder<TranscodeType> centerCrop() {
        return (ThumbnailRequestBuilder<TranscodeType>) super.centerCrop();
    }

    @Override
    public ThumbnailRequestBuilder<TranscodeType> clone() {
        // The cast relies on clone keeping the runtime class; the copy can then be changed without
        // altering this builder.
        return (ThumbnailRequestBuilder<TranscodeType>) super.clone();
    }

    @Override
    public ThumbnailRequestBuilder<TranscodeType> decode(Class<?> requestedClass) {
        return (ThumbnailRequestBuilder<TranscodeType>) super.decode(requestedClass);
    }

    @Override
    public ThumbnailRequestBuilder<TranscodeType> diskCacheStrategy(DiskCacheStrategy strategy) {
        // A per-request strategy such as DiskCacheStrategy.NONE takes precedence over the ALL
        // default the app's Glide module sets.
        return (ThumbnailRequestBuilder<TranscodeType>) super.diskCacheStrategy(strategy);
    }

    @Override
    public ThumbnailRequestBuilder<TranscodeType> dontAnimate() {
        return (ThumbnailRequestBuilder<TranscodeType>) super.dontAnimate();
    }

    @Override
    public ThumbnailRequestBuilder<TranscodeType> downsample(DownsampleStrategy strategy) {
        // Chooses how the source is scaled down to the target size before transformations run.
        return (ThumbnailRequestBuilder<TranscodeType>) super.downsample(strategy);
    }

    @Override
    public ThumbnailRequestBuilder<TranscodeType> error(int resourceId) {
        return (ThumbnailRequestBuilder<TranscodeType>) super.error(resourceId);
    }

    @Override
    public ThumbnailRequestBuilder<TranscodeType> fitCenter() {
        return (ThumbnailRequestBuilder<TranscodeType>) super.fitCenter();
    }

    @Override
    public ThumbnailRequestBuilder<TranscodeType> listener(RequestListener<TranscodeType> requestListener) {
        // Unlike addListener, listener replaces any listeners set earlier with this one.
        return (ThumbnailRequestBuilder<TranscodeType>) super.listener(requestListener);
    }

    /**
     * The inherited result is cast and returned, as in addListener.
     */
    @Override
    public ThumbnailRequestBuilder<TranscodeType> load(Uri uri) {
        return (ThumbnailRequestBuilder<TranscodeType>) super.load(uri);
    }

    @Override
    public ThumbnailRequestBuilder<TranscodeType> load(Integer integer) {
        // An Integer model is treated as an Android resource id.
        return (ThumbnailRequestBuilder<TranscodeType>) super.load(integer);
    }

    @Override
    public ThumbnailRequestBuilder<TranscodeType> load(Object glideModel) {
        // Generic entry for any model; the registered loaders, such as AlbumArtLoader for Uri,
        // decide how it is fetched.
        return (ThumbnailRequestBuilder<TranscodeType>) super.load(glideModel);
    }

    @Override
    public ThumbnailRequestBuilder<TranscodeType> optionalCenterCrop() {
        // The optional variants skip the transform for resource types with no registered
        // transformation instead of failing.
        return (ThumbnailRequestBuilder<TranscodeType>) super.optionalCenterCrop();
    }

    @Override
    public ThumbnailRequestBuilder<TranscodeType> optionalCenterInside() {
        return (ThumbnailRequestBuilder<TranscodeType>) super.optionalCenterInside();
    }

    @Override
    public ThumbnailRequestBuilder<TranscodeType> optionalFitCenter() {
        return (ThumbnailRequestBuilder<TranscodeType>) super.optionalFitCenter();
    }

    @Override
    public ThumbnailRequestBuilder<TranscodeType> override(int overrideWidth, int overrideHeight) {
        // Requests this pixel size instead of the size measured from the target view.
        return (ThumbnailRequestBuilder<TranscodeType>) super.override(overrideWidth, overrideHeight);
    }

    @Override
    public ThumbnailRequestBuilder<TranscodeType> placeholder(int placeholderId) {
        return (ThumbnailRequestBuilder<TranscodeType>) super.placeholder(placeholderId);
    }

    @Override
    public ThumbnailRequestBuilder<TranscodeType> placeholder(Drawable placeholderDrawable) {
        return (ThumbnailRequestBuilder<TranscodeType>) super.placeholder(placeholderDrawable);
    }

    @Override
    public ThumbnailRequestBuilder<TranscodeType> priority(Priority priority) {
        // Priority orders this load against others waiting in Glide's queue.
        return (ThumbnailRequestBuilder<TranscodeType>) super.priority(priority);
    }

    @Override
    public <Y> ThumbnailRequestBuilder<TranscodeType> set(Option<Y> option, Y value) {
        // Y ties the value's type to the option, so a mismatched value fails at compile time.
        return (ThumbnailRequestBuilder<TranscodeType>) super.set(option, value);
    }

    @Override
    public ThumbnailRequestBuilder<TranscodeType> signature(Key signature) {
        // The signature becomes part of the cache key; changing it makes Glide skip earlier cached
        // results for the same model.
        return (ThumbnailRequestBuilder<TranscodeType>) super.signature(signature);
    }

    @Override
    public ThumbnailRequestBuilder<TranscodeType> sizeMultiplier(float aspectRatio) {
        // Scales the target size; e.g. 0.5 on a 200 by 100 view loads at 100 by 50.
        return (ThumbnailRequestBuilder<TranscodeType>) super.sizeMultiplier(aspectRatio);
    }

    @Override
    public ThumbnailRequestBuilder<TranscodeType> skipMemoryCache(boolean value) {
        // True bypasses the in-memory cache for this load; the disk cache still applies.
        return (ThumbnailRequestBuilder<TranscodeType>) super.skipMemoryCache(value);
    }

    @Override
    public ThumbnailRequestBuilder<TranscodeType> transform(Transformation<Bitmap> transformation) {
        return (ThumbnailRequestBuilder<TranscodeType>) super.transform(transformation);
    }

    @Override
    public ThumbnailRequestBuilder<TranscodeType> useAnimationPool(boolean flag) {
        return (ThumbnailRequestBuilder<TranscodeType>) super.useAnimationPool(flag);
    }
}
