package com.dalbefen.nxplayer.thumbnail;

import android.content.Context;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;

public final class ThumbnailGlide {

    /**
     * Both casts hold because GeneratedAppGlideModuleImpl hands Glide a factory that builds
     * ThumbnailRequestManager.
     */
    public static ThumbnailRequestManager fromContext(Context context) {
        return (ThumbnailRequestManager) Glide.with(context);
    }

    public static ThumbnailRequestManager fromFragment(Fragment fragment) {
        return (ThumbnailRequestManager) Glide.with(fragment);
    }
}
