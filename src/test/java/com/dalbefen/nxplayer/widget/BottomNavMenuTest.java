/*
 * Builds a bottom bar with BottomNavMenu, opens its config dialog and works it from the test. The
 * dialog writes each slot's type straight into the "menu.type.item" + index prefs, and slot()
 * reads them back. OK either rebuilds the bar from those prefs or, when a type repeats, keeps the
 * dialog open and shows an error toast.
 */
package com.dalbefen.nxplayer.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.Menu;
import android.widget.Spinner;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.media.PrefUtils;

import com.dalbefen.ffplayer.R;
import com.google.android.material.bottomnavigation.BottomNavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/**
 * The bottom-bar config dialog: picking a type another slot holds swaps the two slots, and OK
 * refuses slots that repeat.
 */
@RunWith(RobolectricTestRunner.class)
public class BottomNavMenuTest {

    private Activity activity;
    private BottomNavigationView navView;
    private AlertDialog dialog;

    private void showDialog() {
        activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        navView = new BottomNavigationView(activity);
        // The bar is built before the dialog opens, so both start from the same stored slots.
        BottomNavMenu.rebuildBottomNav(activity, navView, -1);
        BottomNavMenu.showConfigDialog(activity, navView, -1);
        ShadowLooper.idleMainLooper();
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private int slot(int i) {
        // -1 is the default passed for a slot that has nothing stored.
        return PrefUtils.getInt2(activity, "menu.type.item" + i, -1);
    }

    @Test
    public void pickingATypeAnotherSlotHoldsSwapsThemAndOkRebuildsTheBar() {
        showDialog();
        // Defaults: audio, video, image, gif.
        Spinner first = dialog.findViewById(R.id.spinner_item1);
        // Position 1 is video in the default order, so slot 0 takes video, and slot 1, which held
        // video, takes audio (0); the second spinner moves to match.
        first.setSelection(1);
        ShadowLooper.idleMainLooper();
        assertEquals(1, slot(0));
        assertEquals(0, slot(1));
        assertEquals(0, ((Spinner) dialog.findViewById(R.id.spinner_item2)).getSelectedItemPosition());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertFalse(dialog.isShowing());
        Menu menu = navView.getMenu();
        // After OK the menu lists video, then audio, and index 4 is the fixed "more" item that
        // follows the four slots.
        assertEquals(R.id.action_video, menu.getItem(0).getItemId());
        assertEquals(R.id.action_audio, menu.getItem(1).getItemId());
        assertEquals(R.id.action_more, menu.getItem(4).getItemId());
    }

    @Test
    public void okRefusesSlotsThatRepeat() {
        showDialog();
        // Slot 3 stored as Audio, which slot 0 already holds.
        PrefUtils.putInt(activity, "menu.type.item3", 0);

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(dialog.isShowing());
        assertEquals(activity.getString(R.string.custombottomnav_err), ShadowToast.getTextOfLatestToast());
    }
}
