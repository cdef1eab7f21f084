/*
 * ImageView whose measured size follows the app's thumbnail settings: optionally a fixed thumbnail
 * size from dimension resources, then a width-to-height ratio from ThemeHelper. Both steps are
 * switched by styleable booleans read in the constructor.
 */
package com.dalbefen.nxplayer.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.ViewGroup;

import androidx.appcompat.widget.AppCompatImageView;

import app.media.ThemeHelper;

import com.dalbefen.ffplayer.R;

public final class SquaredImageView extends AppCompatImageView {

    private boolean useThumbnailSize = false;
    private boolean keepAspectRatio = true;

    public SquaredImageView(Context context, AttributeSet attrs) {
        super(context, attrs);

        TypedArray a = context.obtainStyledAttributes(
                attrs, R.styleable.SquaredImageView, 0, 0);
        // Index 1 enables thumbnail sizing (default off) and index 0 enables the aspect ratio
        // (default on).
        useThumbnailSize = a.getBoolean(1, false);
        keepAspectRatio = a.getBoolean(0, true);
        a.recycle();
    }

    private int getDimensionSize(int dimenId) {
        return getResources().getDimensionPixelSize(dimenId);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        ViewGroup.LayoutParams params = getLayoutParams();

        // Fixed sizes apply only when the width is not MATCH_PARENT; setting values 0 to 3 pick
        // small to largest dimensions, and any other value keeps the measured size.
        if (useThumbnailSize && params.width != ViewGroup.LayoutParams.MATCH_PARENT) {
            switch (ThemeHelper.getThumbnailSize(getContext())) {
                case 0:
                    width = getDimensionSize(R.dimen.thumbnail_size_small_w);
                    height = getDimensionSize(R.dimen.thumbnail_size_small_h);
                    break;
                case 1:
                    width = getDimensionSize(R.dimen.thumbnail_size_normal_w);
                    height = getDimensionSize(R.dimen.thumbnail_size_normal_h);
                    break;
                case 2:
                    width = getDimensionSize(R.dimen.thumbnail_size_large_w);
                    height = getDimensionSize(R.dimen.thumbnail_size_large_h);
                    break;
                case 3:
                    width = getDimensionSize(R.dimen.thumbnail_size_largest_w);
                    height = getDimensionSize(R.dimen.thumbnail_size_largest_h);
                    break;
            }
        }

        // With keepAspectRatio off, the size from super.onMeasure stands, even when thumbnail
        // sizing computed a new one.
        if (keepAspectRatio) {
            switch (ThemeHelper.getThumbnailAspectRatio(getContext())) {
                case 0: // 1:1
                    setMeasuredDimension(width, width);
                    break;
                // Any ratio value other than 0 and 2 uses 4:3; for example, width 320 gives height
                // 240.
                default: // 4:3
                    setMeasuredDimension(width, width * 3 / 4);
                    break;
                case 2: // 16:9
                    // A MATCH_PARENT width derives the height (320 wide gives 180); otherwise the
                    // height sets the width (90 high gives 160).
                    if (params.width == ViewGroup.LayoutParams.MATCH_PARENT) {
                        setMeasuredDimension(width, width * 9 / 16);
                    }
                    else {
                        setMeasuredDimension(height * 16 / 9, height);
                    }
                    break;
            }
        }
    }
}
