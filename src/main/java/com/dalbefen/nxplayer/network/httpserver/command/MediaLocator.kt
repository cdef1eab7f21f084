/*
 * Pairs a media type with a URL, as returned by MediaUrlCodec.decode.
 */
package com.dalbefen.nxplayer.network.httpserver.command

import app.media.MediaType

class MediaLocator(mSubtype: MediaType, mURL: String) {
    val mediaType: MediaType = mSubtype
    val url: String = mURL
}
