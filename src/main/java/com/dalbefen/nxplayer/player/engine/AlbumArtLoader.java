package com.dalbefen.nxplayer.player.engine;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import app.media.BitmapSampler;

/**
 * Reads the cover picture embedded in an audio file, and makes the round copy shown on the
 * rotating record.
 */
public class AlbumArtLoader {

    /**
     * The embedded picture, sampled down by BitmapSampler, or null when the source has none or
     * cannot be read.
     */
    public static Bitmap load(Context context, Uri uri) {
        if (context == null || uri == null)
            return null;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(context, uri);
            return BitmapSampler.Companion.decodeSampled(retriever.getEmbeddedPicture());
        } catch (Exception e) {
            return null;
        } finally {
            try { retriever.release(); } catch (Exception e) { }
        }
    }

    /**
     * A circle cut from the centre of the bitmap, as wide as its shorter side; outside it is
     * transparent.
     */
    public static Bitmap rounded(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius, paint);
        return output;
    }
}
