/*
 * Ascending or descending order stored per prefix under "<prefix>.sorting.order", defaulting to
 * INCREASE. Its suffix differs from the one PrefixedSort uses, so both can share a prefix.
 */
package app.sorting

import android.content.Context
import app.media.PrefUtils

enum class SortOrder(val key: String) {
    INCREASE("increase"),
    DECREASE("decrease");

    companion object {
        fun load(context: Context, prefix: String): SortOrder {
            val sortingType = PrefUtils.getString2(context, "$prefix.sorting.order", INCREASE.key)
            return parse(sortingType)
        }

        fun save(context: Context, prefix: String, categoryType: SortOrder) {
            PrefUtils.putString(context, "$prefix.sorting.order", categoryType.key)
        }

        /**
         * Only "increase" maps to INCREASE; null or anything else gives DECREASE.
         */
        fun parse(sortingType: String?): SortOrder {
            return if (sortingType == INCREASE.key) INCREASE else DECREASE
        }
    }
}
