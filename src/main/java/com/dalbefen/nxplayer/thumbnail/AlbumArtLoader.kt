/*
 * Glide decoder that turns a Uri into a Bitmap from the picture embedded in a media file's
 * metadata. handles accepts content URIs and URIs whose media type is audio. decode opens a
 * MediaMetadataRetriever on the URI, samples the embedded picture into a bitmap and wraps it in a
 * Glide resource.
 */
package com.dalbefen.nxplayer.thumbnail

import android.graphics.Bitmap
import android.media.MediaMetadataRetriever
import android.net.Uri
import app.media.BitmapSampler
import app.media.MediaType
import app.media.MediaUtils
import com.dalbefen.nxplayer.app.App
import com.bumptech.glide.load.Options
import com.bumptech.glide.load.ResourceDecoder
import com.bumptech.glide.load.engine.Resource
import com.bumptech.glide.load.resource.SimpleResource

/**
 * Implementation of a Glide decoder to extract an embedded album art
 */
class AlbumArtLoader : ResourceDecoder<Uri, Bitmap> {

    override fun handles(source: Uri, options: Options): Boolean {
        return MediaUtils.isContentUri(source) || MediaUtils.getUriMediaType(source) == MediaType.AUDIO
    }

    /**
     * Any exception while reading or sampling is dropped, so the result is null whenever no bitmap
     * was produced.
     */
    override fun decode(source: Uri, width: Int, height: Int, options: Options): Resource<Bitmap>? {
        var bm: Bitmap? = null
        val mmr = MediaMetadataRetriever()
        try {
            mmr.setDataSource(App.getApplication(), source)
            bm = BitmapSampler.decodeSampled(mmr.embeddedPicture)
        } catch (e: Exception) {
            // ignore
        } finally {
            // The release call is wrapped so that a failure while releasing cannot replace the
            // result or escape decode.
            runCatching { mmr.release() }
        }
        return bm?.let { SimpleResource(it) }
    }
}
