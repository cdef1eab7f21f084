/*
 * Offers one notify method per playback event, each taking the listener and the event's data.
 * Every body is empty, so none of them reaches the listener or has any effect.
 */
package app.media2;

import app.media.MediaType;
import app.media.model.MediaItem;

public final class PlaybackNotifierKt {
    public static void notifyError(MediaDatabase.PlaybackListener listener, String message) { }

    /**
     * newPlaylist is accepted and ignored, like the other arguments.
     */
    public static void notifyRequest(MediaDatabase.PlaybackListener listener, String path, MediaType type,
                                     boolean newPlaylist) { }

    public static void notifyComplete(MediaDatabase.PlaybackListener listener) { }

    public static void notifyItemChanged(MediaDatabase.PlaybackListener listener, MediaItem playlist) { }

    public static void notifyShuffle(MediaDatabase.PlaybackListener listener, boolean shuffled) { }

    public static void notifyPlaylistChanged(MediaDatabase.PlaybackListener listener, MediaItem playlist) { }

    public static void notifyPlay(MediaDatabase.PlaybackListener listener) { }
}
