/*
 * Maps each media category to a fixed lowercase folder name, and back again through safeValueOf.
 */
package app.media.mapping

enum class MediaCategory {
    AUDIOS {
        override fun getFolderName(): String {
            return "audios"
        }
    },
    VIDEOS {
        override fun getFolderName(): String {
            return "videos"
        }
    },
    IMAGES {
        override fun getFolderName(): String {
            return "images"
        }
    },
    PLAYLISTS {
        override fun getFolderName(): String {
            return "playlists"
        }
    },
    FAVORITES {
        override fun getFolderName(): String {
            return "favorites"
        }
    },
    SEARCH {
        override fun getFolderName(): String {
            return "search"
        }
    };

    abstract fun getFolderName(): String?

    companion object {
        // This is the inverse of getFolderName for the six names it knows; null or any other
        // string, including a name in a different case such as "Audios", falls back to PLAYLISTS
        // instead of throwing as valueOf would.
        fun safeValueOf(value: String?): MediaCategory {
            return when (value) {
                "audios" -> AUDIOS
                "videos" -> VIDEOS
                "images" -> IMAGES
                "playlists" -> PLAYLISTS
                "favorites" -> FAVORITES
                "search" -> SEARCH
                else -> PLAYLISTS
            }
        }
    }
}
