/*
 * Playlist ordering choice kept under one fixed preference key and defaulting to ORIGINAL when
 * nothing is stored; each constant carries its stored key and a localized label.
 */
package app.sorting

import android.content.Context
import app.media.PrefUtils
import com.dalbefen.ffplayer.R

enum class PlaylistSort(val key: String) {
    ORIGINAL("original") {
        override fun getLabel(context: Context): String = context.getString(R.string.sort_original)
    },
    NAME("name") {
        override fun getLabel(context: Context): String = context.getString(R.string.sort_name)
    },
    MODIFIED("modified") {
        override fun getLabel(context: Context): String = context.getString(R.string.sort_modified)
    };
    abstract fun getLabel(context: Context): String

    companion object {
        fun load(context: Context): PlaylistSort {
            val sortingType = PrefUtils.getString2(context, "playlist.sorting.type", ORIGINAL.key)
            return parse(sortingType)
        }

        fun save(context: Context, categoryType: PlaylistSort) {
            PrefUtils.putString(context, "playlist.sorting.type", categoryType.key)
        }

        /**
         * Null or unknown keys map to MODIFIED, not to the ORIGINAL default that load uses when
         * the preference is absent, so an unreadable value and a missing one give different
         * results.
         */
        fun parse(sortingType: String?): PlaylistSort {
            return when (sortingType) {
                "original" -> ORIGINAL
                "name" -> NAME
                else -> MODIFIED
            }
        }
    }
}
