// Stand-in for com.ortiz.touchview.TouchImageView (MikeOrtiz TouchImageView): an ImageView zoomed by pinch and double tap up to setMaxZoom.
package com.ortiz.touchview;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

public class TouchImageView extends AppCompatImageView {
    private final Matrix base = new Matrix();
    private final Matrix zoom = new Matrix();
    private float maxZoom = 3f;
    private float currentZoom = 1f;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public TouchImageView(Context context) {
        this(context, null);
    }

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        // No fling is handled here, unlike the library, whose zoomed image keeps sliding after a
        // fast swipe.
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // Zoom in to half the maximum, or back out to the whole image.
                float target = currentZoom > 1f ? 1f : Math.max(1f, maxZoom / 2f);
                zoomBy(target / currentZoom, e.getX(), e.getY());
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float dx, float dy) {
                if (currentZoom <= 1f) return false;
                // Pans without any bound, unlike the library, which keeps the image edges from
                // leaving the view.
                zoom.postTranslate(-dx, -dy);
                apply();
                return true;
            }
        });
    }

    public void setMaxZoom(float max) {
        maxZoom = max;
    }

    // Like the library, the view always draws through its matrix; at zoom 1 the image is fitted
    // and centred whatever scale type is asked for.
    @Override
    public void setScaleType(ScaleType scaleType) {
        // The requested type is ignored here, unlike the library, which fits the image by types
        // such as CENTER_CROP or FIT_XY.
        super.setScaleType(ScaleType.MATRIX);
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    private void resetZoom() {
        if (zoom == null) return; // called from ImageView's constructor, before the fields are set
        currentZoom = 1f;
        zoom.reset();
        fitBase();
        apply();
    }

    // The image fitted and centred in the view, as at zoom 1.
    private void fitBase() {
        base.reset();
        Drawable d = getDrawable();
        if (d == null || getWidth() == 0 || getHeight() == 0
                || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) return;
        base.setRectToRect(new RectF(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight()),
                new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // Zoom is floored at 1 here, while the library lets setMinZoom choose that floor.
        float target = Math.max(1f, Math.min(maxZoom, currentZoom * factor));
        factor = target / currentZoom;
        currentZoom = target;
        if (currentZoom == 1f) {
            zoom.reset();
        } else {
            zoom.postScale(factor, factor, focusX, focusY);
        }
        apply();
    }

    private void apply() {
        Matrix m = new Matrix(base);
        m.postConcat(zoom);
        setImageMatrix(m);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    public boolean performClick() {
        return super.performClick();
    }
}
