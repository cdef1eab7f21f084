/*
 * Holds one GIF's URLs and metadata, filled in by fromMedia from a GIPHY SDK Media object and then
 * read by callers to pick what to show or play. fromMedia copies nullable SDK fields into non-null
 * strings, so an absent value stays the empty string, and each lookup method treats empty as
 * missing. getPreviewUrl chooses among the still, the sized GIF and the original GIF.
 * resolveGifSource and resolveMp4Source read the same source-mode preference through PrefUtils and
 * map it to a stored URL, falling back to the original URL when the preferred one is empty.
 */
package app.gif

import android.content.Context
import app.media.PrefUtils
import com.dalbefen.ffplayer.R
import com.giphy.sdk.core.models.Image
import com.giphy.sdk.core.models.Images
import com.giphy.sdk.core.models.Media
import com.giphy.sdk.core.models.User

/**
 * A single GIF item with its URLs and metadata, built from a media object.
 */
class GifItem {
    var id: String = ""
    var title: String = ""
    var stillUrl: String = ""         // still preview image
    var originalGifUrl: String = ""   // original GIF
    var originalMp4Url: String = ""   // original MP4
    var loopingMp4Url: String = ""    // looping MP4
    var mp4Url: String = ""           // fixed-height or fixed-width MP4
    var gifUrl: String = ""           // fixed-height or fixed-width GIF
    var username: String = ""
    var sourceTld: String = ""
    var width: Int = 0
    var height: Int = 0
    /**
     * Taken from the original rendition's gifSize, so it describes the original GIF and not the
     * sized or MP4 variants.
     */
    var size: Int = 0

    /**
     * Both sides must be positive, so width 480 and height 270 give "480x270", while a zero from a
     * missing original rendition gives "".
     */
    val dimensions: String
        get() = if (width > 0 && height > 0) "${width}x$height" else ""

    /**
     * Returns the URL to show: with [preview] the still image comes first,
     * otherwise the animated GIF; the original GIF is the last resort.
     */
    fun getPreviewUrl(preview: Boolean): String {
        // The original GIF is returned even when it is empty too, so callers can receive "".
        return if (preview) {
            // For preview: prefer still, then GIF, then original
            when {
                stillUrl.isNotEmpty() -> stillUrl
                gifUrl.isNotEmpty() -> gifUrl
                else -> originalGifUrl
            }
        } else {
            // Otherwise: prefer animated GIF
            when {
                gifUrl.isNotEmpty() -> gifUrl
                stillUrl.isNotEmpty() -> stillUrl
                else -> originalGifUrl
            }
        }
    }

    /**
     * Resolves the GIF source URL based on the user's preference.
     */
    fun resolveGifSource(context: Context): String {
        // The key and its default come from string resources, so the mode compared below is that
        // stored string and not a number.
        val mode = PrefUtils.getString2(
            context,
            context.getString(R.string.pref_key_gif_source_mode),
            context.getString(R.string.pref_gif_source_mode_default_value)
        )
        // Mode "2" and any unknown value both fall to the original GIF here, because only MP4 has
        // a looping variant.
        return when (mode) {
            "1" -> if (gifUrl.isNotEmpty()) gifUrl else originalGifUrl
            else -> originalGifUrl
        }
    }

    /**
     * Resolves the MP4 source URL based on the user's preference.
     */
    fun resolveMp4Source(context: Context): String {
        val mode = PrefUtils.getString2(
            context,
            context.getString(R.string.pref_key_gif_source_mode),
            context.getString(R.string.pref_gif_source_mode_default_value)
        )
        // Each branch ends at originalMp4Url when its preferred URL is empty; for example mode "2"
        // with no looping rendition returns the original MP4.
        return when (mode) {
            "0" -> originalMp4Url
            "1" -> if (mp4Url.isNotEmpty()) mp4Url else originalMp4Url
            "2" -> if (loopingMp4Url.isNotEmpty()) loopingMp4Url else originalMp4Url
            else -> originalMp4Url
        }
    }

    companion object {
        /**
         * Splits on single spaces and uppercases the first character of each word. A word left
         * empty by two adjacent spaces makes chars[0] throw, and the catch in fromMedia then
         * leaves the title empty.
         */
        private fun toTitleCase(string: String): String {
            var whole = ""
            for (word in string.split(" ")) {
                val chars = word.trim { it <= ' ' }.toCharArray()
                chars[0] = Character.toUpperCase(chars[0])
                whole += String(chars) + " "
            }
            return whole.trim()
        }

        /**
         * Each field is set only when its SDK value is non-null, so missing parts keep their
         * defaults of "" or 0.
         */
        fun fromMedia(media: Media): GifItem {
            val item = GifItem()
            item.id = media.id

            // Title from the metadata, else from the URL slug
            if (media.title != null && media.title!!.isNotEmpty()) {
                item.title = media.title!!
            } else if (media.url != null && media.url!!.isNotEmpty()) {
                try {
                    // Takes the text between the last "/" and the last "-", so a path ending in
                    // "/funny-cat-abc" yields "funny-cat" and then "Funny Cat". If the last "-"
                    // comes before the last "/", substring throws and the catch below leaves the
                    // title empty.
                    var name = if (media.url!!.lastIndexOf("/") >= 0) {
                        if (media.url!!.lastIndexOf("-") >= 0) {
                            media.url!!.substring(
                                media.url!!.lastIndexOf("/") + 1,
                                media.url!!.lastIndexOf("-")
                            )
                        } else {
                            media.url!!
                        }
                    } else {
                        media.url!!
                    }
                    name = name.replace("-", " ")
                    item.title = toTitleCase(name)
                } catch (ignored: Exception) {}
            }

            // Reached when the metadata title, the URL and the slug parsing all give nothing, so
            // every item ends with a non-empty title.
            if (item.title.isEmpty()) {
                item.title = "GIF"
            }

            // Images
            if (media.images != null) {
                val images: Images = media.images!!

                // fixed-height still, else fixed-width still
                if (images.fixedHeightStill != null) {
                    // Both still sources use gifUrl, so stillUrl is a GIF-format image.
                    item.stillUrl = images.fixedHeightStill!!.gifUrl
                } else if (images.fixedWidthStill != null) {
                    item.stillUrl = images.fixedWidthStill!!.gifUrl
                }

                if (images.original != null) {
                    val original: Image = images.original!!
                    if (original.gifUrl != null) {
                        item.originalGifUrl = original.gifUrl!!  // gif
                    }
                    if (original.mp4Url != null) {
                        item.originalMp4Url = original.mp4Url!!  // mp4
                    }
                    item.width = original.width
                    item.height = original.height
                    item.size = original.gifSize
                }

                // fixed-height MP4, else fixed-width MP4
                if (images.fixedHeight != null) {
                    val fixedHeight: Image = images.fixedHeight!!
                    if (fixedHeight.mp4Url != null) {
                        item.mp4Url = fixedHeight.mp4Url!!
                    }
                }
                // Fixed-width is consulted only when fixed-height gave no MP4, so fixed-height
                // wins whenever both exist.
                if (item.mp4Url.isEmpty()) {
                    if (images.fixedWidth != null) {
                        val fixedWidth: Image = images.fixedWidth!!
                        if (fixedWidth.mp4Url != null) {
                            item.mp4Url = fixedWidth.mp4Url!!
                        }
                    }
                }

                // fixed-height GIF, else fixed-width GIF
                if (images.fixedHeight != null) {
                    val fixedHeight: Image = images.fixedHeight!!
                    if (fixedHeight.gifUrl != null) {
                        item.gifUrl = fixedHeight.gifUrl!!  // fixed-height GIF
                    }
                }
                // Same precedence as for the MP4 above: fixed-height first, fixed-width only as a
                // fallback.
                if (item.gifUrl.isEmpty()) {
                    if (images.fixedWidth != null) {
                        val fixedWidth: Image = images.fixedWidth!!
                        if (fixedWidth.gifUrl != null) {
                            item.gifUrl = fixedWidth.gifUrl!!  // fixed-width GIF
                        }
                    }
                }

                if (images.looping != null) {
                    val looping: Image = images.looping!!
                    if (looping.mp4Url != null) {
                        item.loopingMp4Url = looping.mp4Url!!
                    }
                }
            }

            if (media.user != null) {
                val user: User = media.user!!
                // displayName takes precedence; username is used only when displayName is null.
                if (user.displayName != null) {
                    item.username = user.displayName!!
                } else if (user.username != null) {
                    item.username = user.username!!
                }
            }

            // Copied as-is; an absent value leaves sourceTld as "".
            if (media.sourceTld != null) {
                item.sourceTld = media.sourceTld!!
            }

            return item
        }
    }
}
