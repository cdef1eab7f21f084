/*
 * The presenter pushes playlist groups here, with a flag telling whether loading finished.
 */
package app.playlist2;

import java.util.List;

import app.base.Attachable;
import app.playlist.PlaylistGroup;

interface PlaylistView extends Attachable<PlaylistPresenter> {

    void showItems(List<PlaylistGroup> items, boolean loaded);
}
