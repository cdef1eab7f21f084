/*
 * Builds a page whose RecyclerView carries the id that RecyclerViewTypeSwitcher looks up, then
 * attaches the switcher's layout listener and runs the looper so it installs a GridLayoutManager.
 * The test toggles from grid to list, then switches back through the stored pref, checking the
 * span count at each step. This shows that the pref is how the choice passes between pages.
 */
package com.dalbefen.nxplayer.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.media.PrefUtils;

import com.dalbefen.ffplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/**
 * The list/grid switch: one span for the list, the theme's column count for the grid, and the
 * choice stored in the view-type pref that other pages read back.
 */
@RunWith(RobolectricTestRunner.class)
public class RecyclerViewTypeSwitcherTest {

    @Test
    public void spanFollowsTheViewType() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout page = new FrameLayout(activity);
        RecyclerView recyclerView = new RecyclerView(activity);
        recyclerView.setId(R.id.recycler_view);
        page.addView(recyclerView, new FrameLayout.LayoutParams(1080, 1920));
        activity.setContentView(page);

        RecyclerViewTypeSwitcher switcher = new RecyclerViewTypeSwitcher(page);
        switcher.attachLayoutListener();
        ShadowLooper.idleMainLooper();
        GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
        assertEquals(1, switcher.getViewType());
        int gridSpan = layoutManager.getSpanCount();
        // View type 1 is the grid; its span is kept so the span after switching back can be
        // compared with it.
        assertTrue(gridSpan >= 2);

        switcher.toggleViewType();
        ShadowLooper.idleMainLooper();
        assertEquals(0, switcher.getViewType());
        assertEquals(1, layoutManager.getSpanCount());
        String key = activity.getString(R.string.pref_key_general_viewtype);
        // A -1 default means a missing value fails here instead of passing by chance.
        assertEquals(0, PrefUtils.getInt2(activity, key, -1));

        // Another page switched back to the grid.
        PrefUtils.putInt(activity, key, 1);
        // isViewTypeChanged sees that the stored value differs from the switcher's own; after the
        // looper runs, the grid span is restored and a second call reports no change.
        assertTrue(switcher.isViewTypeChanged());
        ShadowLooper.idleMainLooper();
        assertEquals(gridSpan, layoutManager.getSpanCount());
        assertFalse(switcher.isViewTypeChanged());
    }
}
