package com.dalbefen.nxplayer.thumbnail;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.bumptech.glide.i;
import com.bumptech.glide.load.o.j;
import com.bumptech.glide.r.h;

public class ThumbnailGlideModule extends com.bumptech.glide.p.a_2 {

    @Override
    public void a(Context context, com.bumptech.glide.c_2 glide, i registry) {
        // AlbumArtLoader is passed together with the Uri and Bitmap classes.
        registry.c(Uri.class, Bitmap.class, new AlbumArtLoader());
    }

    @Override
    public void b(Context context, com.bumptech.glide.d_2 builder) {
        h requestOptions = new h()
                .h(j.a);
        builder.c(requestOptions);
        // 33554432 equals 32 × 1024 × 1024.
        builder.d(new com.bumptech.glide.load.o.b0.f_2(context, 33554432));
    }

    @Override
    public boolean c() {
        return false;
    }
}
