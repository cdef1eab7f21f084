/*
 * Converts a MediaLocator to and from a query string: the url parameter carries the Base64 of the
 * path, and the type parameter carries the type's short code. When a parameter is missing, decode
 * falls back to the whole input.
 */
package com.dalbefen.nxplayer.network.httpserver.command

import android.net.Uri
import android.util.Base64
import app.media.MediaType
import app.media.MediaUtils

// Provide a dedicated codec for media streaming and download URIs between the client and the server
class MediaUrlCodec {
    companion object {
        fun decode(url: String): MediaLocator {
            val uri = Uri.parse(url)
            val typeCode = uri.getQueryParameter("type")
            var tUrl = url
            val mediaUrl = uri.getQueryParameter("url")
            // Query decoding turns a '+' in the Base64 text into a space, so the plus is restored
            // before decoding.
            if (mediaUrl != null) tUrl = mediaUrl.replace(" ", "+")
            // Without a type parameter, the type is resolved from the still-encoded text, not from
            // the decoded path.
            val subType = if (typeCode != null) MediaType.fromCode(typeCode) else MediaUtils.resolvePathMediaType(tUrl)
            val decoded = String(Base64.decode(tUrl.toByteArray(), Base64.DEFAULT))
            return MediaLocator(subType, decoded)
        }

        fun encode(status: MediaLocator): String {
            val encoded = Base64.encodeToString(status.url.toByteArray(),
                Base64.NO_WRAP)
            return "?url=${encoded}" + "&" + "type=${status.mediaType.getShortCode()}"
        }
    }
}
