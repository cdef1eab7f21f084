/*
 * Lists the media categories along with their persisted names, one-letter codes and localized
 * count labels. Each constant overrides the three abstract methods. The companion lookups map
 * names or codes back to constants and fall back to ANY. Anything stored with getName or
 * getShortCode round-trips through fromName or fromCode.
 */
package app.media

import android.content.Context
import com.dalbefen.ffplayer.R

enum class MediaType {
    ANY {
        override fun getName(): String {
            return "any"
        }

        override fun getShortCode(): String {
            return "x"
        }

        // ANY ignores the count and always uses the same generic label.
        override fun getCountLabel(c: Context, count: Int): String {
            return c.getString(R.string.any)
        }
    },
    VIDEO {
        override fun getName(): String {
            return "video"
        }

        override fun getShortCode(): String {
            return "v"
        }

        override fun getCountLabel(c: Context, count: Int): String {
            // Only counts above one use the plural resource; zero and negative counts get the
            // singular.
            if (count > 1) {
                return c.getString(R.string.videosforcount)
            } else {
                return c.getString(R.string.videoforcount)
            }
        }
    },
    AUDIO {
        override fun getName(): String {
            return "audio"
        }

        override fun getShortCode(): String {
            return "a"
        }

        override fun getCountLabel(c: Context, count: Int): String {
            if (count > 1) {
                return c.getString(R.string.audiosforcount)
            } else {
                return c.getString(R.string.audioforcount)
            }
        }
    },
    IMAGE {
        override fun getName(): String {
            return "image"
        }

        override fun getShortCode(): String {
            return "i"
        }

        override fun getCountLabel(c: Context, count: Int): String {
            if (count > 1) {
                return c.getString(R.string.imagesforcount)
            } else {
                return c.getString(R.string.imageforcount)
            }
        }
    },
    STREAM {
        override fun getName(): String {
            return "stream"
        }

        override fun getShortCode(): String {
            return "s"
        }

        override fun getCountLabel(c: Context, count: Int): String {
            if (count > 1) {
                return c.getString(R.string.streamsforcount)
            } else {
                return c.getString(R.string.streamforcount)
            }
        }
    };

    abstract fun getName(): String?

    abstract fun getShortCode(): String?

    abstract fun getCountLabel(c: Context, count: Int): String?

    companion object {
        // Null or unrecognised names give ANY.
        fun fromName(name: String?): MediaType {
            if (name != null) {
                when (name) {
                    "video" -> return VIDEO
                    "audio" -> return AUDIO
                    "image" -> return IMAGE
                    "stream" -> return STREAM
                }
            }
            return ANY
        }

        // Inverse of getShortCode. Null or unknown codes give ANY, matching fromName.
        fun fromCode(code: String?): MediaType {
            if (code != null) {
                when (code) {
                    "v" -> return VIDEO
                    "a" -> return AUDIO
                    "i" -> return IMAGE
                    "s" -> return STREAM
                }
            }
            return ANY
        }
    }
}
