/*
 * Checks that a PlaylistManager holding no items, once switched to shuffle mode, returns null from
 * both next and previous.
 */
package com.dalbefen.nxplayer.player;

import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The play order that the players step through.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    @Test
    public void shuffleOnAnEmptyListGivesNoItem() {
        PlaylistManager playlist = new PlaylistManager();
        // Shuffle is chosen while the list is still empty, so there is no order to draw an item
        // from.
        playlist.setPlayMode(PlaylistManager.PlayMode.SHUFFLE);
        assertNull(playlist.next());
        assertNull(playlist.previous());
    }
}
