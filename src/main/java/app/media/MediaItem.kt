/*
 * Holds one media entry (a file or content URI plus display metadata) and turns it into the short
 * text lines shown for it. The source is set through assignFile or setSource, which also derive
 * the type. loadMetadata then fills in artist, album, title, duration and size fields from the
 * media itself, at most once. getSummary and getInfoHtml read those fields, with a fixed order of
 * preference among them. The remaining members mostly store or return single fields.
 */
package app.media

import android.content.Context
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.os.Build
import android.text.Html
import android.text.Spanned
import android.text.format.Formatter
import com.dalbefen.nxplayer.app.App
import java.io.File

class MediaItem {
    /**
     * Kept alongside uri: assignFile and setSource set both together, while setFile and setUri
     * change only one of them.
     */
    private var file: File? = null
    private var uri: Uri? = null
    private var title: String? = null
    private var artist: String? = null
    private var duration: Long = 0
    /**
     * Stored only through setSize; getSummary's metadata branch formats this value, whereas
     * getFormattedSize and getInfoHtml read the file length instead.
     */
    private var size: Long = 0
    private var album: String? = null
    private var width = 0
    private var height = 0
    private var resolution: String? = null
    private var loaded = false
    private var lastModified: Long = 0
    private var label: String? = null
    /**
     * Encoded as bracketed entries run together, as parsed by getTagList.
     */
    private var tags = ""
    private var type: MediaType = MediaType.ANY
    private var subType: MediaType = MediaType.ANY

    fun assignFile(f: File) {
        file = f
        type = MediaUtils.getPathMediaType(MediaUtils.getFileName(f))
        uri = Uri.fromFile(f)
    }

    /**
     * With includeMeta, a usable artist wins, giving "Artist" or "Artist - Album". Otherwise the
     * result is built from duration, resolution (video or image only) and the stored size, e.g.
     * "[3:20] • 1920x1080 • 12 MB". Without includeMeta, the first usable value is taken in this
     * order: resolution, artist/album, then the file's on-disk size (empty when the file is
     * missing).
     */
    fun getSummary(c: Context, includeMeta: Boolean): String {
        if (includeMeta) {
            // Artists containing "<unknown>" count as absent, the same as null or empty.
            return if (!artist.isNullOrEmpty() && !artist.toString()
                    .contains("<unknown>")
            ) {
                (if (album.isNullOrEmpty()) artist
                else artist + " - " + album) ?: ""
            } else {
                var t: String? = null
                if (duration > 0) {
                    t = "[" + TimeUtils.formatDuration(duration) + "]"
                }
                if ((type === MediaType.VIDEO || type === MediaType.IMAGE) && !resolution.isNullOrEmpty()) {
                    t = if (t == null) resolution
                    else t + " • " + resolution
                }
                if (t == null) {
                    Formatter.formatFileSize(c, size)
                } else {
                    t + " • " + Formatter.formatFileSize(c, size)
                }
            }
        } else {
            var t: String? = null
            if ((type === MediaType.VIDEO || type === MediaType.IMAGE) && !resolution.isNullOrEmpty()) {
                t = resolution
            }
            if (t == null && !artist.isNullOrEmpty() && !artist.toString()
                    .contains("<unknown>")
            ) {
                t = artist
                if (!album.isNullOrEmpty()) {
                    t = "$t - $album"
                }
            }
            if (t == null) {
                t = getFormattedSize(c)
            }
            return t ?: ""
        }
    }
    
    /**
     * Strips the outer brackets and splits on "][". For example "[a][b]" gives ["a", "b"] and "[]"
     * gives one empty entry. A string not wrapped in brackets gives an empty list.
     */
    fun getTagList(): MutableList<String?> {
        val tagsList: MutableList<String?> = ArrayList()
        if (tags.isNotEmpty() && tags.startsWith("[") && tags.endsWith("]")) {
            tagsList.addAll(tags.substring(1, tags.length - 1).split("]["))
        }
        return tagsList
    }

    /**
     * Uses the same order of preference as the short summary, but marks the value in italics and
     * falls back to the file's size and relative modification date. It returns null when none of
     * resolution, artist or an existing file is available.
     */
    fun getInfoHtml(c: Context, includeSize: Boolean): Spanned? {
        var t: String? = null
        val res = resolution
        if ((type === MediaType.VIDEO || type === MediaType.IMAGE) && !res.isNullOrEmpty()) {
            t = "<i>" + resolution + "</i>"
        }
        if (t == null) {
            val artistName = artist
            t = if (!artistName.isNullOrEmpty() && !artistName.toString().contains("<unknown>")) {
                val al = album
                if (al.isNullOrEmpty()) "<i>$artistName</i>"
                else "<i>$artistName</i> - $al"
            } else {
                val f = file
                if (f != null && MediaUtils.existsSafe(f)) {
                    if (includeSize) {
                        val sizeText = Formatter.formatFileSize(c, f.length())
                        "<i>$sizeText</i> " +
                            TimeUtils.formatRelativeDate(c, f.lastModified())
                    } else {
                        "<i>" + TimeUtils.formatRelativeDate(c, f.lastModified()) + "</i>"
                    }
                } else {
                    null
                }
            }
        }
        if (t == null) {
            return null
        }
        // FROM_HTML_MODE_LEGACY exists only from API 24, so older devices use the deprecated
        // single-argument parse.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Html.fromHtml(t, Html.FROM_HTML_MODE_LEGACY)
        } else {
            Html.fromHtml(t)
        }
    }

    /**
     * Extraction runs at most once per item. A missing file leaves loaded false, so a later call
     * retries; an item with a content URI is read through the URI without the file check.
     */
    fun loadMetadata() {
        if (loaded) {
            return
        }
        val f = file
        val u = uri
        val isContent = u != null && MediaUtils.isContentUri(u)
        if (f == null || (!isContent && !MediaUtils.existsSafe(f))) {
            return
        }
        // Set before extraction starts, so an extraction that throws is not retried on later
        // calls.
        loaded = true
        when (type) {
			MediaType.AUDIO, MediaType.VIDEO -> {
                val mmr = MediaMetadataRetriever()
                try {
                    // For content URIs the file holds only a display name, so the existence check
                    // is bypassed for them.
                    if (isContent || MediaUtils.existsSafe(f)) {
                        mmr.setDataSource(App.getApplication(), uri)
                        val rawArtist = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                        val rawAlbum = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)
                        val rawTitle = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
                        if (!rawArtist.isNullOrEmpty()) {
                            artist = rawArtist
                        }
                        if (!rawAlbum.isNullOrEmpty()) {
                            album = rawAlbum
                        }
                        if (!rawTitle.isNullOrEmpty()) {
                            title = rawTitle
                        }
                        val rawDuration = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                        // The retriever reports duration as a millisecond string. A non-numeric
                        // value throws here, and the outer catch skips the rest of extraction,
                        // including the video size.
                        if (rawDuration != null && rawDuration.toInt() > 0) {
                            duration = rawDuration.toLong()
                        }
                        if (type === MediaType.VIDEO) {
                            val rawWidth = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)
                            val rawHeight = mmr.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)
                            // The resolution text is built from the raw strings, so it is set
                            // whenever both keys are present, even if parsing them to Int failed.
                            if (!rawWidth.isNullOrEmpty() && !rawHeight.isNullOrEmpty()) {
                                try {
                                    width = rawWidth.toInt()
                                    height = rawHeight.toInt()
                                } catch (e: Exception) {
                                }
                                resolution = "${rawWidth}x${rawHeight}"
                            }
                        }
                    }
                } catch (e: Exception) {
                } finally {
                    mmr.release()
                }
            }

			MediaType.IMAGE -> {
                try {
                    val opt = BitmapFactory.Options()
                    // Bounds-only decoding fills outWidth and outHeight without allocating pixels.
                    // On failure they stay non-positive, which is why they are checked before use.
                    opt.inJustDecodeBounds = true
                    
                    val resolver = App.getApplication().contentResolver
					// A null uri throws here, and the empty catch below absorbs it, leaving the
					// size unset.
					val fileUri = uri!!

                    val input = resolver.openInputStream(fileUri)
                    BitmapFactory.decodeStream(input, null, opt)
                    input?.close()

                    val w = opt.outWidth
                    val h = opt.outHeight

                    if (w > 0 && h > 0) {
                        width = w
                        height = h
                        resolution = "${w}x${h}"
                    }
                } catch (e: Exception) {}
            }
            // These types have no extractable metadata, yet loaded is still true afterwards.
            MediaType.ANY, MediaType.STREAM -> {
            }
        }
    }

    /**
     * Reads the live file length, so it can differ from the stored size field.
     */
    fun getFormattedSize(c: Context): String {
        val f = file
        if (f == null || !MediaUtils.existsSafe(f)) {
            return ""
        }
        return Formatter.formatFileSize(c, f.length())
    }

    val fileName: String
        get() = MediaUtils.getFileName(file)

    fun getTitleText(): String? {
        return title
    }

	/**
	 * The branch chooses which field must be non-null. Under scoped storage a null uri throws;
	 * otherwise a null file throws.
	 */
	fun getUri(): Uri {
		return if (TimeUtils.isScopedStorage())
			uri!!
		else
			Uri.fromFile(file!!)
	}

	val displayName: String
		get() {
			return if (TimeUtils.isScopedStorage())
				uri.toString()
			else
				MediaUtils.getFileName(file)
		}

	fun getDuration(): Long {
		return duration
	}

	/**
	 * Unlike the summary methods, this does not filter "<unknown>". An album alone gives just the
	 * album, and neither field set gives null.
	 */
	fun getArtistAndAlbum(): String? {
		var info: String? = null
		if (!artist.isNullOrEmpty()) {
			info = artist
		}
		if (!album.isNullOrEmpty()) {
			info = if (info != null) {
				"$info - $album"
			} else {
				album
			}
		}
		return info
	}

	fun getAlbum(): String? {
        return album
    }

    fun getArtist(): String? {
        return artist
    }

    fun getLastModified(): Long {
        return lastModified
    }

    fun getDurationMs(): Long {
        return duration
    }

    fun getFile(): File? {
        return file
    }

    fun getHeight(): Int {
        return height
    }

    fun getSize(): Long {
        return size
    }

    fun getType(): MediaType {
        return type
    }

    fun getResolution(): String? {
        return resolution
    }

    fun getLabel(): String? {
        return label
    }

    fun getSubType(): MediaType {
        return subType
    }

    fun getTags(): String {
        return tags
    }

    fun getTitle(): String? {
        return title
    }

    fun getWidth(): Int {
        return width
    }

    fun isLoaded(): Boolean {
        return loaded
    }

    fun setAlbum(album: String?) {
        this.album = album
    }

    fun setArtist(artist: String?) {
        this.artist = artist
    }

	fun setUri(sanitizedUri: Uri?) {
		uri = sanitizedUri
	}

    fun setLastModified(lastModified: Long) {
        this.lastModified = lastModified
    }

    fun setDuration(duration: Long) {
        this.duration = duration
    }

    fun setFile(file: File?) {
        this.file = file
    }

    fun setSize(size: Long) {
        this.size = size
    }

    fun setType(type: MediaType) {
        this.type = type
    }

    fun setLoaded(loaded: Boolean) {
        this.loaded = loaded
    }

    fun setResolution(resolution: String?) {
        this.resolution = resolution
    }

    fun setLabel(label: String?) {
        this.label = label
    }

    fun setSubType(subType: MediaType) {
        this.subType = subType
    }

	fun setTags(tags: String) {
		this.tags = tags
	}

	fun setTitle(title: String?) {
		this.title = title
	}

	/**
	 * For content URIs the path is replaced by the provider's display name, so file wraps that
	 * name and type is derived from it. Other sources keep the raw string as the path.
	 */
	fun setSource(context: Context, source: String) {
		var finalPath = source
		val uri: Uri = Uri.parse(source)
		this.uri = uri
		if (MediaUtils.isContentUri(uri)) {
			finalPath = MediaUtils.getDisplayName(context, uri)
		}
		file = File(finalPath)
		type = MediaUtils.getPathMediaType(finalPath)
	}
}
