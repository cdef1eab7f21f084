/*
 * Builds a VerticalToolBar with the foldable attribute set, adds two items, presses its fold
 * button twice and then clicks an item. A second test toggles a ToolbarVisibilityController and
 * reads the state back through fresh controllers. The fold button is the first child of the fixed
 * container, and the items sit in layout_container in the order they were added.
 */
package com.dalbefen.nxplayer.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.LinearLayout;

import com.dalbefen.ffplayer.R;
import com.dalbefen.nxplayer.widget.toolbar.VerticalToolBar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/**
 * The page toolbars: a foldable VerticalToolBar collapses to icons and passes item clicks on, and
 * each page keeps its own toolbar shown or hidden.
 */
@RunWith(RobolectricTestRunner.class)
public class ToolbarsTest {

    @Test
    public void foldableVerticalToolBarCollapsesAndPassesItemClicks() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // foldable is given as an XML attribute, as a layout file would give it.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.foldable, "true").build();
        VerticalToolBar bar = new VerticalToolBar(activity, attrs);
        bar.addItemByRes(R.id.action_audio, R.string.title_audio, R.drawable.ic_menu_audioplaylist_grey, R.drawable.ic_menu_audioplaylist_accent);
        bar.addItemByRes(R.id.action_video, R.string.title_videos, R.drawable.ic_menu_videoplaylist_grey, R.drawable.ic_menu_videoplaylist_accent);
        List<Integer> clicked = new ArrayList<>();
        bar.setOnItemClickListener((id, title) -> clicked.add(id));

        LinearLayout items = bar.findViewById(R.id.layout_container);
        Button fold = (Button) ((LinearLayout) bar.findViewById(R.id.layout_fixed_container)).getChildAt(0);
        assertEquals(activity.getString(R.string.hide), fold.getText().toString());
        fold.performClick();
        // When folded, the item buttons lose their text and keep only their icons; the second
        // press brings the titles back.
        assertEquals("", ((Button) items.getChildAt(1)).getText().toString());
        fold.performClick();
        assertEquals(activity.getString(R.string.title_videos), ((Button) items.getChildAt(1)).getText().toString());

        items.getChildAt(1).performClick();
        assertEquals(1, bar.getSelectedItemPosition());
        // The listener receives the item's id, not its position.
        assertEquals(List.of(R.id.action_video), clicked);
    }

    @Test
    public void toolbarVisibilityIsSavedPerPage() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ToolbarVisibilityController category = new ToolbarVisibilityController(new LinearLayout(activity), "category");
        category.toggleVisibility();
        assertFalse(category.isVisible());

        // A new controller for the same page name reads back the saved hidden state, while another
        // page name starts visible, so the state is kept per name.
        assertFalse(new ToolbarVisibilityController(new LinearLayout(activity), "category").isVisible());
        assertTrue(new ToolbarVisibilityController(new LinearLayout(activity), "searchfile").isVisible());
    }
}
