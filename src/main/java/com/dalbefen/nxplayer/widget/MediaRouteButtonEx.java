/*
 * MediaRouteButton that tells an optional ClickListener about each click before the normal route
 * handling runs.
 */
package com.dalbefen.nxplayer.widget;

import android.content.Context;
import android.util.AttributeSet;

import androidx.mediarouter.app.MediaRouteButton;

public class MediaRouteButtonEx extends MediaRouteButton
{
    ClickListener listener = null;

    public interface ClickListener
    {
        void onClick();
    }

    public MediaRouteButtonEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean performClick()
    {
        // The listener runs first, then the superclass click; a null listener is skipped.
        if (listener != null)
            listener.onClick();

        return super.performClick();
    }

    public void setListener(ClickListener listener)
    {
        this.listener = listener;
    }
}
