package com.dalbefen.nxplayer.mainui;

import app.media.model.MediaFilter;
import app.media.model.MediaItem;

/**
 * MainView interface for managing the main user interface flow.
 */
public interface MainView {

    void openFolder(MediaFilter filter);

    void showClassification();

    /**
     * PickActivity sets the activity title to the category's localized title.
     */
    void showCategory(MediaItem category);

    void showItem(int position, String itemSource, boolean display);

    void goBack();

    void showTitle(String title);
}
