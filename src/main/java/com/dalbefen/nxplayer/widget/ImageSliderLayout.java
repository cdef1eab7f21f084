/*
 * Slider layout that leaves touch events to its children and exposes its slide count and per-index
 * slide views from the library's inner adapter.
 */
package com.dalbefen.nxplayer.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.dalbefen.ffplayer.R;
import com.daimajia.slider.library.SliderAdapter;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.Tricks.InfinitePagerAdapter;
import com.daimajia.slider.library.Tricks.ViewPagerEx;

public class ImageSliderLayout extends SliderLayout
{
    public ImageSliderLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs, R.attr.SliderStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev)
    {
        // Never intercepting lets the pager and slides handle every touch themselves.
        return false;
    }

    // The library keeps its slides in the SliderAdapter behind the pager's infinite wrapper.
    private SliderAdapter slides()
    {
        // Unwraps the pager's InfinitePagerAdapter to reach the real adapter, so indexes match the
        // slides as added rather than the wrapped positions.
        ViewPagerEx pager = findViewById(R.id.daimajia_slider_viewpager);
        return ((InfinitePagerAdapter) pager.getAdapter()).getRealAdapter();
    }

    public int count()
    {
        return slides().getCount();
    }

    public BaseSliderView options(int index)
    {
        return slides().getSliderView(index);
    }
}
