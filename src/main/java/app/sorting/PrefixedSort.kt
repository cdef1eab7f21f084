/*
 * Name-or-modified sort choice stored under a caller-supplied prefix, so different lists keep
 * independent settings. Prefix p is stored under "p.sorting.type", and the default is NAME.
 */
package app.sorting

import android.content.Context
import app.media.PrefUtils
import com.dalbefen.ffplayer.R

enum class PrefixedSort(val key: String) {
    NAME("name") {
        override fun getLabel(context: Context): String = context.getString(R.string.sort_name)
    },
    MODIFIED("modified") {
        override fun getLabel(context: Context): String = context.getString(R.string.sort_modified)
    };
    abstract fun getLabel(context: Context): String

    companion object {
        fun load(context: Context, prefix: String): PrefixedSort {
            val categoryType = PrefUtils.getString2(context, "$prefix.sorting.type", NAME.key)
            return parse(categoryType)
        }

        fun save(context: Context, prefix: String, categoryType: PrefixedSort) {
            PrefUtils.putString(context, "$prefix.sorting.type", categoryType.key)
        }

        /**
         * Any key other than "name", including null, gives MODIFIED.
         */
        fun parse(categoryType: String?): PrefixedSort {
            return if (categoryType == NAME.key) NAME else MODIFIED
        }
    }
}
