package com.dalbefen.nxplayer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import slider.BaseSliderLayout;

import com.dalbefen.ffplayer.R;

public class ImageSliderLayout extends BaseSliderLayout
{
    public ImageSliderLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs, R.attr.SliderStyle);
    }

    /**
     * Returning false lets child views receive every touch first; this layout never takes over
     * their gestures.
     */
    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        return false;
    }
}
