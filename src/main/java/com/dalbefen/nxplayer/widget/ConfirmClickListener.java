/*
 * Handles the config dialog's positive button. It reads the four slot preferences and, if any two
 * hold the same type, shows an error toast and keeps the dialog open. Otherwise it rebuilds the
 * real bottom bar with the stored selected id and dismisses the dialog.
 */
package com.dalbefen.nxplayer.widget;

import android.content.DialogInterface;
import android.view.View;
import android.widget.Toast;

import app.media.PrefUtils;

import com.dalbefen.ffplayer.R;

class ConfirmClickListener implements View.OnClickListener {
    final DialogShowListener outer;
    final DialogInterface dialog;

    ConfirmClickListener(DialogShowListener dl, DialogInterface parent) {
        this.outer = dl;
        this.dialog = parent;
    }

    @Override
    public void onClick(View v) {
        int index0 = PrefUtils.getInt2(outer.activity, "menu.type.item0", BottomNavMenu.defaultMenuTypes[0]);
        int index1 = PrefUtils.getInt2(outer.activity, "menu.type.item1", BottomNavMenu.defaultMenuTypes[1]);
        int index2 = PrefUtils.getInt2(outer.activity, "menu.type.item2", BottomNavMenu.defaultMenuTypes[2]);
        int index3 = PrefUtils.getInt2(outer.activity, "menu.type.item3", BottomNavMenu.defaultMenuTypes[3]);

        // These six comparisons cover every pair among the four slots.
        if (index0 == index1 || index0 == index2 || index0 == index3 ||
            index1 == index2 || index1 == index3 || index2 == index3) {

            Toast.makeText(outer.activity, R.string.custombottomnav_err, Toast.LENGTH_LONG).show();
            return;
        }

        BottomNavMenu.rebuildBottomNav(outer.activity, outer.navView, outer.selectedId);
        dialog.dismiss();
    }
}
