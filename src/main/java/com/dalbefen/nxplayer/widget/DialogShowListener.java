/*
 * Once the config dialog is shown, replaces its positive button's click handler with a
 * ConfirmClickListener, because the button exists only then. It carries the activity, the real
 * navigation view and the selected id that the confirm handler needs.
 */
package com.dalbefen.nxplayer.widget;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Button;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomnavigation.BottomNavigationView;

final class DialogShowListener implements DialogInterface.OnShowListener {
    final Activity activity;
    final BottomNavigationView navView;
    final int selectedId;

    DialogShowListener(Activity activity, BottomNavigationView navView, int selectedId) {
        this.activity = activity;
        this.navView = navView;
        this.selectedId = selectedId;
    }

    @Override
    public void onShow(DialogInterface dialog) {
        AlertDialog alertDialog = (AlertDialog)dialog;
        Button btn = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
        btn.setOnClickListener(new ConfirmClickListener(this, dialog));
    }
}
