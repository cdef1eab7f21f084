package app.sorting

import android.content.Context
import app.media.PrefUtils
import com.dalbefen.ffplayer.R

enum class PrefixedSort(private val key: String) {
    NAME("name") {
        override fun getLabel(context: Context): String = context.getString(R.string.sort_name)
    },
    MODIFIED("modified") {
        override fun getLabel(context: Context): String = context.getString(R.string.sort_modified)
    };
    abstract fun getLabel(context: Context): String

    fun getKey2(): String {
        return key
    }

    companion object {
        /**
         * Reads "<prefix>.sorting.type". For example, prefix "audio" gives "audio.sorting.type".
         * The default is NAME.
         */
        fun load(context: Context, prefix: String): PrefixedSort {
            val categoryType = PrefUtils.getString2(context, "$prefix.sorting.type", NAME.getKey2())
            return parse(categoryType)
        }

        fun save(context: Context, prefix: String, categoryType: PrefixedSort) {
            PrefUtils.putString(context, "$prefix.sorting.type", categoryType.getKey2())
        }

        fun parse(categoryType: String?): PrefixedSort {
            // Anything other than "name", including null or an unknown value, becomes MODIFIED.
            return if (categoryType == NAME.getKey2()) NAME else MODIFIED
        }
    }
}
