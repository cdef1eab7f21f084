package com.dalbefen.nxplayer.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.renderscript.Allocation;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

/**
 * Defaults are a blur radius of 25 and a max size of 480.
 */
public class BitmapEffects {
    private int radius;
    private float maxSize;
    private Context context;

	private BitmapEffects(Context context) {
        this.context = context;
        setRadius(25);
        setMaxSize(480.0f);
    }

    public static BitmapEffects create(Context context) {
        return new BitmapEffects(context);
    }

    public BitmapEffects setRadius(int radius) {
        this.radius = radius;
        return this;
    }

    public int getRadius() {
        return this.radius;
    }

    public BitmapEffects setMaxSize(float maxSize) {
        this.maxSize = maxSize;
        return this;
    }

    public float getMaxSize() {
        return this.maxSize;
    }

    /**
     * Blur original bitmap and return a new bitmap
     *
     * @param original
     *            Original bitmap which you want to blur
     * @return a new blurred ARGB_8888 bitmap; the original is first scaled
     *         to fit the max size when that is above 25
     */
    public Bitmap blur(Bitmap original) {
        RenderScript rs = RenderScript.create(context);
        Bitmap bitmap;

        // A max size of 25 or less disables scaling. downscale also enlarges: 960x540 becomes
        // 480x270, and 240x120 becomes 480x240.
        if (getMaxSize() > 0.0f && getMaxSize() > 25.0f)
            original = downscale(original);

        // The output bitmap matches the possibly scaled input.
        bitmap = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);

        Allocation input = Allocation.createFromBitmap(rs, original
                , Allocation.MipmapControl.MIPMAP_NONE,
                Allocation.USAGE_GRAPHICS_TEXTURE);

        Allocation output = Allocation.createFromBitmap(rs, bitmap);

        ScriptIntrinsicBlur script = ScriptIntrinsicBlur.create(rs, input
                .getElement());
        // ScriptIntrinsicBlur accepts only radii above 0 and up to 25. Other values throw.
        script.setRadius(getRadius());
        script.setInput(input);
        script.forEach(output);
        output.copyTo(bitmap);
        // A RenderScript context is created per call, so it is destroyed once the result is copied
        // out.
        rs.destroy();
        return bitmap;
    }

    /**
     * Apply color effect on given bitmap source, source not modified.
     *
     * @param source
     *            Original bitmap which you want to apply color effect on
     * @param contrast
     *            Contrast multiply factor
     * @param brightness
     *            Brightness offset
     * @return A new bitmap
     */
    public Bitmap applyColorMatrix(Bitmap source, float contrast, float brightness) {
        // Red, green and blue are each multiplied by contrast, then brightness is added in 0-255
        // units. Alpha is unchanged. With contrast 1.2 and brightness -10, a channel value of 100
        // becomes 110.
        ColorMatrix cm = new ColorMatrix(new float[] { contrast, 0, 0, 0, brightness, 0, contrast, 0,
                0, brightness, 0, 0, contrast, 0, brightness, 0, 0, 0, 1, 0 });
        Bitmap dest = Bitmap.createBitmap(source.getWidth(), source.getHeight(),
                source.getConfig());
        Canvas canvas = new Canvas(dest);
        Paint paint = new Paint();
        paint.setColorFilter(new ColorMatrixColorFilter(cm));
        canvas.drawBitmap(source, 0, 0, paint);
        return dest;
    }

    /**
     * resize original bitmap with given max size and return a new bitmap
     *
     * @param original
     *            original bitmap
     * @return a new bitmap with the same type of original bitmap
     */
    public Bitmap downscale(Bitmap original) {
        float ratio = Math.min(getMaxSize() / original.getWidth(), getMaxSize()/ original.getHeight());
        return Bitmap.createScaledBitmap(original, Math.round(ratio * original.getWidth()),
                Math.round(ratio * original.getHeight()), true);
    }
}
