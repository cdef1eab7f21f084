/*
 * Declares the screen a LibraryPresenter drives: an empty state, a loading indicator, typed
 * progress messages and the item list, attached to its presenter through Attachable.
 */
package app.classification;

import app.base.Attachable;

import app.media.model.MediaItem;

import java.util.List;

interface LibraryView extends Attachable<LibraryPresenter> {

    void showEmpty();

    void setLoading(boolean show);

    /**
     * The presenter sends type 0, 1 or 2; for type 2 the message is null.
     */
    void showMessage(int type, String message);

    void showItems(List<MediaItem> list);

}
