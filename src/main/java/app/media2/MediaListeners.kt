package app.media2

import app.media.MediaType
import app.media.model.MediaItem

/**
 * The library's listener interfaces. Every method has an empty body, so an implementer overrides
 * only the events it needs.
 */
interface MediaListeners {

    interface HistoryListener {
        fun onHistoryStart() {}

        fun onHistoryStop() {}

        fun onHistoryChange(count: Int) {}

        /**
         * Passes the media type and the index of a single history entry.
         */
        fun onHistoryItem(mediaType: MediaType?, index: Int) {}
    }

    interface PlaybackListener {
        fun onPlaylistChanged(playlist: MediaItem?) {}

        fun onShuffleChanged(enabled: Boolean) {}

        fun onPlay() {}

        fun onItemChanged(playlist: MediaItem?) {}

        fun onComplete() {}

        fun onRequest(path: String?, type: MediaType?, external: Boolean) {}

        fun onError(detail: String?) {}
    }
}
