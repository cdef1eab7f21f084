/*
 * Static helpers that MainView implementations forward their calls to. showItem keeps one progress
 * dialog helper in static state, creating it for the view that reports progress and dropping it
 * after the hide step.
 */
package com.dalbefen.nxplayer.mainui;

import android.content.Context;

import app.media.model.MediaFilter;

import com.dalbefen.nxplayer.widget.ProgressDialogHelper;

public final class MainViewActions {

    /**
     * Shared static pair: the helper always belongs to progressOwner, and both are null between
     * progress runs.
     */
    private static MainView progressOwner;
    private static ProgressDialogHelper progressHelper;

    public static void openFolder(MainView view, MediaFilter filter) {

    }

    public static void showTitle(MainView view, String title) {

    }

    public static void showClassification(MainView view) {

    }

    public static void goBack(MainView view) {

    }

    /**
     * Scan progress for a view that is a Context (the picker): 0 shows, 1 updates, 2 hides.
     */
    public static void showItem(MainView mainView, int position, String itemType, boolean refresh) {
        // A different view, or none yet, gets a fresh helper built with the view as its Context,
        // so the view must be a Context or the cast fails.
        if (progressOwner != mainView) {
            progressOwner = mainView;
            progressHelper = new ProgressDialogHelper((Context) mainView);
        }
        progressHelper.update(position, itemType, refresh);
        // After the hide step both fields are cleared, so a later call such as position 0 builds a
        // new helper.
        if (position == 2) {
            progressOwner = null;
            progressHelper = null;
        }
    }
}
