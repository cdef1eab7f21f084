/*
 * Reuses SeekBar's horizontal layout and drawing by swapping width and height and rotating the
 * canvas, and maps vertical touches to progress itself. onMeasure and onSizeChanged hand the base
 * class swapped dimensions, and onDraw turns its horizontal drawing upright. onTouchEvent converts
 * the touch's Y coordinate into a value through setProgressFromTouch. The touching flag is set
 * only around that setProgress call, and it is how the wrapped listener learns that a change came
 * from a touch.
 */
package com.dalbefen.nxplayer.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar laid out, drawn and touched vertically: the minimum at the bottom, the maximum at the
 * top. Changes made by touch reach the listener with fromUser set.
 */
public class VerticalSeekBar extends SeekBar {

    /**
     * The caller's listener, kept so that onTouchEvent can report the start and end of a drag to
     * it directly.
     */
    private OnSeekBarChangeListener listener;
    private boolean touching = false;

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Passing h and w swapped makes the base class lay out its track along the view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // The base class measured a horizontal bar from the swapped specs; swapping its result
        // back makes the view tall and narrow.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.rotate(-90);
        // Rotating by -90 and then shifting by the height maps base x to view y = height - x.
        // Progress 0 therefore lands at the bottom and the maximum at the top.
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // Moves the thumb to the new value in the rotated frame.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
        listener = l;
        super.setOnSeekBarChangeListener(l == null ? null : new OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // SeekBar.setProgress reports fromUser as false, so without the flag, changes made
                // from setProgressFromTouch would look programmatic.
                listener.onProgressChanged(seekBar, progress, fromUser || touching);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                listener.onStartTrackingTouch(seekBar);
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                listener.onStopTrackingTouch(seekBar);
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled bar does not consume the event, so the event can go to other views.
        if (!isEnabled()) {
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (listener != null)
                    listener.onStartTrackingTouch(this);
                // fall through: the press itself moves the thumb
            case MotionEvent.ACTION_MOVE:
                setProgressFromTouch(event.getY());
                break;
            case MotionEvent.ACTION_UP:
                setProgressFromTouch(event.getY());
                if (listener != null)
                    listener.onStopTrackingTouch(this);
                break;
            case MotionEvent.ACTION_CANCEL:
                if (listener != null)
                    listener.onStopTrackingTouch(this);
                break;
        }
        return true;
    }

    private void setProgressFromTouch(float y) {
        int height = getHeight() - getPaddingTop() - getPaddingBottom();
        // Before layout the height can be zero or less; returning here avoids dividing by it.
        if (height <= 0)
            return;
        // Example: with a height of 200 and no padding, a touch at y 50 gives 1 - 50/200 = 0.75,
        // so with max 100 the progress becomes 75. Touches above or below the track clamp to the
        // maximum or to 0.
        float fraction = 1f - (y - getPaddingTop()) / height;
        fraction = Math.max(0f, Math.min(1f, fraction));
        touching = true;
        try {
            setProgress(Math.round(fraction * getMax()));
        } finally {
            touching = false;
        }
    }
}
