package com.dalbefen.nxplayer.mainui;

import app.media.model.MediaFilter;

/**
 * Static helpers that PickActivity's MainView methods forward to, passing itself as the view.
 */
public final class MainViewActions {

    public static void openFolder(MainView view, MediaFilter filter) {

    }

    public static void showTitle(MainView view, String title) {

    }

    public static void showClassification(MainView view) {

    }

    public static void goBack(MainView view) {

    }

    public static void showItem(MainView mainView, int position, String itemType, boolean refresh) {

    }
}
