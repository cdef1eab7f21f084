package com.dalbefen.nxplayer.thumbnail;

import android.content.Context;

import androidx.fragment.app.Fragment;

public final class ThumbnailGlide {

    /**
     * Both casts throw ClassCastException unless the returned manager is a
     * ThumbnailRequestManager.
     */
    public static ThumbnailRequestManager fromContext(Context context) {
        return (ThumbnailRequestManager) com.bumptech.glide.c_2.t(context);
    }

    public static ThumbnailRequestManager fromFragment(Fragment fragment) {
        return (ThumbnailRequestManager) com.bumptech.glide.c_2.u(fragment);
    }
}
