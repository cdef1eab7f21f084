/*
 * Two ways to order categories, each with a stored key and a localized label. load and save keep
 * the choice under one fixed preference key and default to NAME when nothing is stored.
 */
package app.sorting

import android.content.Context
import app.media.PrefUtils
import com.dalbefen.ffplayer.R

enum class CategorySort(val key: String) {
    NAME("name") {
        override fun getLabel(context: Context): String = context.getString(R.string.sort_name)
    },
    COUNT("count") {
        override fun getLabel(context: Context): String = context.getString(R.string.sort_count)
    };

    abstract fun getLabel(context: Context): String

    companion object {
        fun load(context: Context): CategorySort {
            val sortingType = PrefUtils.getString2(context, "categories.sorting.type", NAME.key)
            return parse(sortingType)
        }

        fun save(context: Context, categoryType: CategorySort) {
            PrefUtils.putString(context, "categories.sorting.type", categoryType.key)
        }

        /**
         * Only the exact key "name" gives NAME; null or any other string gives COUNT.
         */
        fun parse(sortingType: String?): CategorySort {
            return if (sortingType == NAME.key) NAME else COUNT
        }
    }
}
