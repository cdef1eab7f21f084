/*
 * Loads thumbnails and drawable resources into ImageViews through Glide request managers obtained
 * from ThumbnailGlide for a fragment or context. The public entry points choose a placeholder and
 * scale type and pass them to loadThumbnail or loadWithCallback. Those pick a default placeholder
 * for the media type, turn scheme-less URIs into file URIs, show the placeholder with its own
 * scale type, and switch the view to the requested scale type once Glide delivers the image.
 * loadWithFallback chains two loads, because its LoadCallback reloads a second URI after the first
 * finishes. decodeBitmap instead fetches a Bitmap synchronously.
 */
package com.dalbefen.nxplayer.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import app.media.MediaType;

import com.dalbefen.ffplayer.R;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.FutureTarget;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;

public class ThumbnailLoader
{
    /**
     * Shows a drawable resource (the sub id) rather than a URI, with no placeholder.
     */
    public static void displayImage(Fragment fragment, int sub, ImageView imageView, ImageView.ScaleType scaleType)
    {
        loadResource(getFragmentManager(fragment),  sub, imageView, scaleType);
    }

    /**
     * Passing 0 with a null placeholder scale type makes loadThumbnail choose the default
     * placeholder for the media type.
     */
    public static void loadCenterCrop(Fragment fragment, Uri thumbnailUri,
            MediaType type, ImageView imageView)
    {
        loadThumbnail(getFragmentManager(fragment), thumbnailUri, type,
                imageView, ImageView.ScaleType.CENTER_CROP, 0, null);
    }

    /**
     * Loads thumbnailUri first. When that load succeeds or fails, LoadCallback posts a reload of
     * subThumbnailUri 100 ms later, which keeps the current drawable as its placeholder so the
     * first image stays until the second replaces it.
     */
    public static void loadWithFallback(Fragment fragment, Uri thumbnailUri,
            Uri subThumbnailUri, MediaType type, ImageView imageView)
    {
        loadWithCallback(getFragmentManager(fragment), thumbnailUri, type,
                imageView, ImageView.ScaleType.CENTER_CROP, 0, null,
                new LoadCallback(imageView, fragment, subThumbnailUri, type));
    }

    /**
     * A positive placeholderResid with a non-null placeholderScaleType is used as given. An id of
     * 0 or a null scale type falls back to the media-type default, and a negative id shows no
     * placeholder.
     */
    public static void loadWithScale(Fragment fragment, Uri thumbnailUri,
            MediaType type, ImageView imageView, ImageView.ScaleType scaleType,
            int placeholderResid, ImageView.ScaleType placeholderScaleType)
    {
        loadThumbnail(getFragmentManager(fragment), thumbnailUri, type,
                imageView, scaleType, placeholderResid, placeholderScaleType);
    }

    private static void loadResource(RequestManager glideManager,
                                     int resourceId, ImageView imageView, ImageView.ScaleType scaleType)
    {
        // The view's scale type is set before loading. Only CENTER_CROP and FIT_CENTER also add a
        // matching Glide transform; other types leave the drawable untransformed.
        imageView.setScaleType(scaleType);

        RequestBuilder<Drawable> builder = glideManager.load(resourceId);

        if (scaleType == ImageView.ScaleType.CENTER_CROP)
        {
            builder = builder.centerCrop();
        }
        else if (scaleType == ImageView.ScaleType.FIT_CENTER)
        {
            builder = builder.fitCenter();
        }

        builder.into(imageView);
    }

    // A negative placeholder id skips the default placeholder and keeps the current drawable instead.
    static void loadThumbnail(RequestManager glideManager,
            Uri thumbnailUri, MediaType type, ImageView imageView,
            ImageView.ScaleType scaleType, int placeHolderResid,
            ImageView.ScaleType placeHolderScaleType)
    {
        // Defaults apply when the id is 0, or when it is positive but no placeholder scale type
        // was given. For example, (0, null) for AUDIO becomes placeholderaudio with FIT_CENTER,
        // while a negative id skips this block.
        if (placeHolderResid >= 0
                && (placeHolderResid == 0 || placeHolderScaleType == null))
        {
            if (type == MediaType.AUDIO)
            {
                placeHolderResid = R.drawable.placeholderaudio;
                placeHolderScaleType = ImageView.ScaleType.FIT_CENTER;
            }
            else if (type == MediaType.STREAM)
            {
                placeHolderResid = R.drawable.placeholderstreaming;
                placeHolderScaleType = ImageView.ScaleType.FIT_CENTER;
            }
            else
            {
                placeHolderResid = R.drawable.placeholder;
                placeHolderScaleType = ImageView.ScaleType.CENTER_CROP;
            }
        }

        if (thumbnailUri.getScheme() == null)
            thumbnailUri = Uri.parse("file://" + thumbnailUri.getPath());

        // The view takes the placeholder's scale type while the placeholder shows; the listeners
        // below switch it to the requested scale type when the image arrives.
        if (placeHolderResid > 0)
            imageView.setScaleType(placeHolderScaleType);

        // Audio art gets no error drawable and no Glide transform; only the view's scale type
        // changes on success.
        if (type == MediaType.AUDIO)
        {
            RequestBuilder<Drawable> builder = glideManager.load(thumbnailUri);

            if (placeHolderResid > 0)
                builder = builder.placeholder(placeHolderResid);
            builder.listener(new RequestListener<Drawable>()
            {
                @Override
                public boolean onResourceReady(Drawable resource, Object model,
                                 Target<Drawable> target, DataSource dataSource,
                                 boolean isFirstResource)
                {
                    imageView.setScaleType(scaleType);

                    // Returning false lets Glide still put the drawable into the view after this
                    // listener runs.
                    return false;
                }

                @Override
                public boolean onLoadFailed(GlideException e, Object model,
                                 Target<Drawable> target, boolean isFirstResource)
                {
                    return false;
                }

            }).into(imageView);
        }
        else
        {
            // A streaming placeholder keeps FIT_CENTER until the image is ready. Every other case
            // switches to the requested scale type at once, overriding the placeholder scale type
            // set above.
            if (placeHolderResid == R.drawable.placeholderstreaming)
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            else
                imageView.setScaleType(scaleType);

            RequestBuilder<Drawable> builder = glideManager.load(thumbnailUri);

            // With a placeholder id, the same drawable is also the error drawable, so a failed
            // load leaves the placeholder visible.
            if (placeHolderResid > 0)
                builder = builder.placeholder(placeHolderResid).error(placeHolderResid);
            else
                builder.placeholder(imageView.getDrawable());

            // The transform matches the scale type, so the decoded image is already cropped or
            // fitted to the view's size.
            if (scaleType == ImageView.ScaleType.CENTER_CROP)
            {
                builder = builder.centerCrop();
            }
            else if (scaleType == ImageView.ScaleType.FIT_CENTER)
            {
                builder = builder.fitCenter();
            }

            builder.listener(new RequestListener<Drawable>()
            {
                @Override
                public boolean onResourceReady(Drawable resource, Object model,
                                 Target<Drawable> target, DataSource dataSource,
                                 boolean isFirstResource)
                {
                    imageView.setScaleType(scaleType);

                    return false;
                }

                @Override
                public boolean onLoadFailed(GlideException e, Object model,
                                 Target<Drawable> target, boolean isFirstResource)
                {
                    return false;
                }

            }).into(imageView);
        }
    }

    /**
     * Loads the URI as a Bitmap and blocks the calling thread until Glide finishes, so call it off
     * the main thread; returns null if get() throws.
     */
    public static Bitmap decodeBitmap(Context context, Uri thumbnailUri)
    {
        if (thumbnailUri.getScheme() == null)
            thumbnailUri = Uri.parse("file://" + thumbnailUri.getPath());

        Bitmap bitmap = null;
        RequestManager glideManager = getContextManager(context);
        FutureTarget<Bitmap> futureTarget =
                glideManager.asBitmap().load(thumbnailUri).submit();

        try {
            bitmap = futureTarget.get();
        } catch (Exception e) {
        }

        // Clearing the target after get() releases the request Glide holds for it.
        glideManager.clear(futureTarget);

        return bitmap;
    }

    /**
     * Callback told whether a load started by loadWithCallback ended with an image (true) or a
     * failure (false).
     */
    public interface LoadListener
    {
        void onLoaded(boolean success);
    }

    /**
     * Follows the same flow as loadThumbnail but has no negative-id case: a placeholder is always
     * set, and each outcome is also reported to the listener, which may be null.
     */
    private static void loadWithCallback(RequestManager glideManager,
            Uri thumbnailUri, MediaType type, ImageView imageView,
            ImageView.ScaleType scaleType, int placeHolderResid,
            ImageView.ScaleType placeHolderScaleType, LoadListener listener)
    {
        if (placeHolderResid == 0 || placeHolderScaleType == null)
        {
            if (type == MediaType.AUDIO)
            {
                placeHolderResid = R.drawable.placeholderaudio;
                placeHolderScaleType = ImageView.ScaleType.FIT_CENTER;
            }
            else if (type == MediaType.STREAM)
            {
                placeHolderResid = R.drawable.placeholderstreaming;
                placeHolderScaleType = ImageView.ScaleType.FIT_CENTER;
            }
            else
            {
                placeHolderResid = R.drawable.placeholder;
                placeHolderScaleType = ImageView.ScaleType.CENTER_CROP;
            }
        }

        if (thumbnailUri.getScheme() == null)
            thumbnailUri = Uri.parse("file://" + thumbnailUri.getPath());

        // placeHolderScaleType is non-null here because the block above fills it in whenever it
        // was missing.
        imageView.setScaleType(placeHolderScaleType);

        if (type == MediaType.AUDIO)
        {
            RequestBuilder<Drawable> builder = glideManager.load(thumbnailUri);

            builder.placeholder(placeHolderResid).listener(new RequestListener<Drawable>()
            {
                @Override
                public boolean onResourceReady(Drawable resource, Object model,
                                 Target<Drawable> target, DataSource dataSource,
                                 boolean isFirstResource)
                {
                    imageView.setScaleType(scaleType);

                    // Called after the scale type changes but before Glide sets the drawable,
                    // since the listener runs ahead of the target.
                    if (listener != null)
                        listener.onLoaded(true);

                    return false;
                }

                @Override
                public boolean onLoadFailed(GlideException e, Object model,
                                 Target<Drawable> target, boolean isFirstResource)
                {
                    if (listener != null)
                        listener.onLoaded(false);

                    return false;
                }

            }).into(imageView);
        }
        else
        {
            if (placeHolderResid == R.drawable.placeholderstreaming)
                imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            else
                imageView.setScaleType(scaleType);

            RequestBuilder<Drawable> builder = glideManager.load(thumbnailUri);

            // Unlike in loadThumbnail, the placeholder and error drawable are always applied here.
            builder = builder.placeholder(placeHolderResid).error(placeHolderResid);

            if (scaleType == ImageView.ScaleType.CENTER_CROP)
            {
                builder = builder.centerCrop();
            }
            else if (scaleType == ImageView.ScaleType.FIT_CENTER)
            {
                builder = builder.fitCenter();
            }

            builder.listener(new RequestListener<Drawable>()
            {
                @Override
                public boolean onResourceReady(Drawable resource, Object model,
                                 Target<Drawable> target, DataSource dataSource,
                                 boolean isFirstResource)
                {
                    imageView.setScaleType(scaleType);

                    if (listener != null)
                        listener.onLoaded(true);

                    return false;
                }

                @Override
                public boolean onLoadFailed(GlideException e, Object model,
                                 Target<Drawable> target, boolean isFirstResource)
                {
                    if (listener != null)
                        listener.onLoaded(false);

                    return false;
                }

            }).into(imageView);
        }
    }

    /**
     * DelayedReload also calls this to build a manager again from the callback's fragment.
     */
    public static RequestManager getFragmentManager(Fragment fragment)
    {
        return ThumbnailGlide.fromFragment(fragment);
    }

    public static RequestManager getContextManager(Context context)
    {
        return ThumbnailGlide.fromContext(context);
    }
}
