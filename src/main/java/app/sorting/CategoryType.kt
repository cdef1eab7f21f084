/*
 * Chooses which attribute groups media into categories, keeping a separate preference for audio,
 * video and image; labels come from string resources. load reads the per-type preference with its
 * own default and passes it to parse, and save writes the constant's key back under the same
 * per-type preference key.
 */
package app.sorting

import android.content.Context
import app.media.MediaType
import app.media.PrefUtils
import com.dalbefen.ffplayer.R

enum class CategoryType(val key: String) {
    FOLDER("folder") {
        override fun getLabel(context: Context): String = context.getString(R.string.folder)
    },
    ARTIST("artist") {
        override fun getLabel(context: Context): String = context.getString(R.string.artist)
    },
    ALBUM("album") {
        override fun getLabel(context: Context): String = context.getString(R.string.album)
    },
    GENRE("genre") {
        override fun getLabel(context: Context): String = context.getString(R.string.genre)
    },
    FILETYPE("filetype") {
        override fun getLabel(context: Context): String = context.getString(R.string.filetype)
    };

    abstract fun getLabel(context: Context): String

    companion object {
        /**
         * Audio defaults to ARTIST and video and image to FOLDER. Any other media type returns
         * FOLDER without reading preferences.
         */
        fun load(context: Context, mediaType: MediaType): CategoryType {
            return when (mediaType) {
                MediaType.AUDIO -> {
                    val categoryType = PrefUtils.getString2(context, "classification.audio.categorytype", ARTIST.key)
                    parse(categoryType)
                }
                MediaType.VIDEO -> {
                    val categoryType = PrefUtils.getString2(context, "classification.video.categorytype", FOLDER.key)
                    parse(categoryType)
                }
                MediaType.IMAGE -> {
                    val categoryType = PrefUtils.getString2(context, "classification.image.categorytype", FOLDER.key)
                    parse(categoryType)
                }
                else -> FOLDER
            }
        }

        /**
         * Other media types are not stored, in line with load never reading them.
         */
        fun save(context: Context, mediaType: MediaType, categoryType: CategoryType) {
            when (mediaType) {
                MediaType.AUDIO -> PrefUtils.putString(context, "classification.audio.categorytype", categoryType.key)
                MediaType.VIDEO -> PrefUtils.putString(context, "classification.video.categorytype", categoryType.key)
                MediaType.IMAGE -> PrefUtils.putString(context, "classification.image.categorytype", categoryType.key)
                else -> {}
            }
        }

        /**
         * Matches literal strings equal to each constant's key. Null or unrecognized values fall
         * back to FOLDER, so changing a key string would reset stored choices to FOLDER.
         */
        fun parse(categoryType: String?): CategoryType {
            return when (categoryType) {
                "artist" -> ARTIST
                "folder" -> FOLDER
                "filetype" -> FILETYPE
                "album" -> ALBUM
                "genre" -> GENRE
                else -> FOLDER
            }
        }
    }
}
