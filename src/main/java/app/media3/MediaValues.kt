/*
 * Builds one ContentValues row that describes a media file, either from a File on disk or from a
 * MediaStore cursor row plus its collection Uri. Both constructors fill the same core keys: name,
 * path, absolutename, storage, type, subtype, extension, length, date_modified and the four tag
 * keys. The cursor constructor also adds contenturi and duration, plus width and height for images
 * and videos. Tags are read by extension: mp3/m4a through MediaMetadataRetriever, jpg/jpeg through
 * XMP then EXIF, and anything else from cursor columns or defaults. Each tag reader returns a
 * four-element array in the order artist, album, genre, title, which the constructors store into
 * values by index.
 */
package app.media3

import android.annotation.SuppressLint
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.media.MediaMetadataRetriever
import android.net.Uri
import android.provider.MediaStore
import android.util.Log
import app.media.MediaUtils
import app.media.GenreUtils
import app.media.MediaType
import com.drew.imaging.ImageMetadataReader
import com.drew.metadata.exif.ExifIFD0Directory
import com.drew.metadata.xmp.XmpDirectory
import java.io.File
import java.io.InputStream
import java.util.Locale

class MediaValues {
    private val context : Context
    /**
     * The assembled row; callers can read it, but only this class's constructors write it.
     */
    var values : ContentValues
        private set
    /**
     * Storage volume root paths, consulted only by findStorage from the File-based constructor.
     */
    private var storageRoots : List<String>

    /**
     * Base constructor that both other constructors delegate to, so values starts empty and
     * storageRoots is loaded before any put.
     */
    @SuppressLint("Range")
    constructor(context: Context) {
        this.context = context
        this.values = ContentValues()
        this.storageRoots = MediaUtils.getStorageVolumes(context)
    }

    internal constructor(context: Context, mFile: File, mType : MediaType) : this(context) {
        val path = MediaUtils.getCanonicalPathSafe(mFile)
        val extension = MediaUtils.getFileExtension(mFile)
        this.values.put("name", mFile.getName())
        this.values.put("path", MediaUtils.getCanonicalPathSafe(mFile.getParentFile()))
        this.values.put("absolutename", path)
        this.values.put("storage", findStorage(path))
        this.values.put("type", mType.getName())
        // GIFs get subtype VIDEO; the HEIC check below runs afterwards and, when it matches,
        // overwrites whatever subtype was set here with the probed type.
        if (MediaUtils.isGifPath(path)) {
            this.values.put("subtype", MediaType.VIDEO.getName())
        } else {
            this.values.put("subtype", mType.getName())
        }
        if (MediaUtils.isHeicImage(path)) {
            val subtype = MediaUtils.probeMediaType(path)
            this.values.put("subtype", subtype.getName())
        }
        this.values.put("extension", extension)
        // Indexes 0 to 3 follow the order readFileTags returns: artist, album, genre, title.
        val tags = readFileTags(mFile)
        this.values.put("artist", tags[0])
        this.values.put("album", tags[1])
        this.values.put("genre", tags[2])
        this.values.put("title", tags[3])
        // lastModified() gives milliseconds since the epoch; an exception here leaves both keys
        // unset instead of failing the whole row.
        try {
            this.values.put("length", mFile.length())
            this.values.put("date_modified", mFile.lastModified())
        } catch (e: Exception) {
        }
    }

    /**
     * Reads the cursor's current row; DATA, _ID, RELATIVE_PATH, SIZE, DATE_MODIFIED and DURATION
     * must be in the projection, or getColumnIndexOrThrow throws IllegalArgumentException out of
     * the constructor.
     */
    internal constructor(context: Context, uri: Uri, cursor: Cursor, mediaType : MediaType) : this(context) {
        val path = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA))
        val file = File(path)
        val extension = MediaUtils.getFileExtension(file)
        this.values.put("name", file.getName())
        this.values.put("path", MediaUtils.getCanonicalPathSafe(file.getParentFile()))
        this.values.put("absolutename", path)
        this.values.put("type", mediaType.getName())
        this.values.put("extension", extension)

        // The item Uri is the collection Uri with the row's _ID appended, so _ID 42 gives a Uri
        // ending in /42; it is also the source for HEIC probing and tag reading.
        val videoContentUri = ContentUris.withAppendedId(uri, cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns._ID)))
        this.values.put("contenturi", videoContentUri.toString())

        // Storage is the text before the relative path, minus its separating slash. For
        // /storage/emulated/0/Music/a.mp3 with RELATIVE_PATH Music/, indexOf is 20 and
        // substring(0, 19) yields /storage/emulated/0. If the relative path is not found, indexOf
        // is -1, substring(0, -2) throws, and storage becomes root.
        val relativePath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.RELATIVE_PATH))
        try {
            this.values.put("storage", path.substring(0,path.indexOf(relativePath)-1))
        } catch (e: Exception) {
            this.values.put("storage", "root")
        }

        val size = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.SIZE))
        this.values.put("length", size)
        // MediaStore reports DATE_MODIFIED in seconds since the epoch.
        val dateModified = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATE_MODIFIED))
        this.values.put("date_modified", dateModified)

        if (mediaType == MediaType.VIDEO || mediaType == MediaType.IMAGE) {
            var width = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.WIDTH))
            this.values.put("width", width)
            var height = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.VideoColumns.HEIGHT))
            this.values.put("height", height)
        }

        val duration = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DURATION))
        this.values.put("duration", duration)

        // Unlike the File constructor, this is one if-else chain, so a GIF path never reaches the
        // HEIC probe, and the probe receives the content Uri string rather than the file path.
        if (MediaUtils.isGifPath(path)) {
            this.values.put("subtype", MediaType.VIDEO.getName())
        } else if (MediaUtils.isHeicImage(path)) {
            val subtype = MediaUtils.probeMediaType(videoContentUri.toString())
            this.values.put("subtype", subtype.getName())
        } else {
            this.values.put("subtype", mediaType.getName())
        }

        val tags = readCursorTags(cursor, videoContentUri, path, mediaType)
        this.values.put("artist", tags[0])
        this.values.put("album", tags[1])
        this.values.put("genre", tags[2])
        this.values.put("title", tags[3])
    }

    /**
     * Title comes from TITLE, then DISPLAY_NAME, then finally from the file name. For audio, the
     * artist and album columns default to <unknown>, which is non-empty, so the parent-folder
     * album fallback at the end never applies to audio rows; only genre is read from the file
     * itself through the content Uri.
     */
    @SuppressLint("Range")
    private fun readCursorTags(cursor : Cursor, uri: Uri, path : String, mediaType : MediaType) : Array<String> {
        var title = getColumnOrDefault(cursor, MediaStore.Files.FileColumns.TITLE, "")
        if (title.isEmpty()) {
            title = getColumnOrDefault(cursor, MediaStore.Files.FileColumns.DISPLAY_NAME, "")
        }
        val extension = MediaUtils.getFileExtension(File(path))
        val file = File(path)
        var artist : String?
        var album : String?
        var genre : String?
        if (isAudioSuffix(extension)) {
            // for audio files
            artist = getColumnOrUnknown(cursor, MediaStore.Files.FileColumns.ARTIST)
            album = getColumnOrUnknown(cursor, MediaStore.Files.FileColumns.ALBUM)
            // The retriever is released in finally whether setDataSource or extraction fails; a
            // failure only clears genre.
            val metadata = MediaMetadataRetriever()
            try {
                metadata.setDataSource(this.context, uri)
                genre = GenreUtils.normalizeGenre(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
            } catch (ex : Exception) {
                genre = null
                Log.d("db", ex.toString())
            } finally {
                metadata.release()
            }
        } else if (isImageSuffix(extension)) {
            // for JPG files
            artist = null
            album = null
            var stream : InputStream? = null
            // A failure to open or parse lands in the outer catch and discards both artist and
            // album. A failure while walking the XMP properties lands in the inner catch and keeps
            // what was found.
            try {
                stream = this.context.contentResolver.openInputStream(uri)
                val metadata = ImageMetadataReader.readMetadata(stream)
                val xmpDirectory = metadata.getFirstDirectoryOfType(XmpDirectory::class.java)
                val data = xmpDirectory?.xmpProperties
                try {
                    if (data != null) {
                        // Keys are matched case-insensitively by substring, and the first
                        // non-empty artist match wins. For a dc:subject key, the first array item
                        // dc:subject[1] is preferred, falling back to that key's own value. The
                        // loop stops once both artist and album are set.
                        for (key in data.keys) {
                            if (key.lowercase(Locale.getDefault()).contains("artist") || key.lowercase(Locale.getDefault()).contains("dc:creator")) {
                                if (artist.isNullOrEmpty()) {
                                    artist = data.get(key)
                                }
                            }
                            if (key.lowercase(Locale.getDefault()).contains("album") && album.isNullOrEmpty()) {
                                album = data.get(key)
                            }
                            if (key.lowercase(Locale.getDefault()).contains("dc:subject") && album.isNullOrEmpty()) {
                                album = data.get("dc:subject[1]")
                                if (album == null) {
                                    album = data.get(key)
                                }
                            }
                            if (!artist.isNullOrEmpty() && !album.isNullOrEmpty()) {
                                break
                            }
                        }
                    }
                    // EXIF IFD0 is consulted only when XMP supplied no artist.
                    if (artist.isNullOrEmpty()) {
                        val exifDirectory = metadata.getFirstDirectoryOfType(ExifIFD0Directory::class.java)
                        if (exifDirectory != null) {
                            // EXIF "Artist" tag
                            artist = exifDirectory.getString(315)
                        }
                    }
                } catch (ex: Exception) {
                    // keep the values read so far
                }
            } catch (e : Exception) {
                artist = null
                album = null
            }
            try {
                stream?.close()
            } catch (e : Exception) {
            }
            // JPEG files never carry a genre here, so it resolves to <unknown> below.
            genre = null

        } else {
            // for other files
            artist = getColumnOrUnknown(cursor, MediaStore.Files.FileColumns.ARTIST)
            album = getColumnOrUnknown(cursor, MediaStore.Files.FileColumns.ALBUM)
            genre = null
        }
        // Empty values are replaced: artist and genre by <unknown>, album by the parent folder
        // name, and title by MediaUtils.getTitle of the file name. For example, /DCIM/Trip/x.jpg
        // with no album tag gives album Trip.
        return arrayOf(
            if (artist.isNullOrEmpty()) "<unknown>" else artist,
            if (album.isNullOrEmpty()) file.getParentFile().getName() else album,
            if (genre.isNullOrEmpty()) "<unknown>" else genre,
            if (title.isEmpty()) MediaUtils.getTitle(file.getName()) else title
        )
    }

    /**
     * Applies the same tag rules as readCursorTags but reads the file by its canonical path, with
     * no cursor columns. For audio, title, artist and album all come from the embedded metadata.
     * For files that are neither audio nor JPEG, all four start null, so every default applies.
     */
    @SuppressLint("Range")
    private fun readFileTags(file: File) : Array<String> {
        val path : String = MediaUtils.getCanonicalPathSafe(file)
        val extension = MediaUtils.getFileExtension(file)
        var title : String? = null
        var artist : String? = null
        var album : String? = null
        var genre : String? = null
        if (isAudioSuffix(extension)) {
            // for audio files
            val metadata = MediaMetadataRetriever()
            // Any failure here only clears genre; title, artist and album keep whatever was
            // extracted before the exception.
            try {
                metadata.setDataSource(path)
                title = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE)
                artist = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST)
                album = metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM)
                genre = GenreUtils.normalizeGenre(metadata.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE))
            } catch (ex : Exception) {
                genre = null
                Log.d("db", ex.toString())
            } finally {
                metadata.release()
            }

        } else if (isImageSuffix(extension)) {
            // for JPG files
            album = null
            // Here an outer failure resets only artist; album keeps any value already found.
            try {
                val metadata = ImageMetadataReader.readMetadata(File(path))
                val xmpDirectory = metadata.getFirstDirectoryOfType(XmpDirectory::class.java)
                val data = xmpDirectory?.xmpProperties
                try {
                    if (data != null) {
                        for (key in data.keys) {
                            if (key.lowercase(Locale.getDefault()).contains("artist") || key.lowercase(Locale.getDefault()).contains("dc:creator")) {
                                if (artist.isNullOrEmpty()) {
                                    artist = data.get(key)
                                }
                            }
                            if (key.lowercase(Locale.getDefault()).contains("album") && album.isNullOrEmpty()) {
                                album = data.get(key)
                            }
                            if (key.lowercase(Locale.getDefault()).contains("dc:subject") && album.isNullOrEmpty()) {
                                album = data.get("dc:subject[1]")
                                if (album == null) {
                                    album = data.get(key)
                                }
                            }
                            if (!artist.isNullOrEmpty() && !album.isNullOrEmpty()) {
                                break
                            }
                        }
                    }
                    if (artist.isNullOrEmpty()) {
                        val exifDirectory = metadata.getFirstDirectoryOfType(ExifIFD0Directory::class.java)
                        if (exifDirectory != null) {
                            // EXIF "Artist" tag
                            artist = exifDirectory.getString(315)
                        }
                    }
                } catch (ex: Exception) {
                    // keep the values read so far
                }
            } catch (e: Exception) {
                artist = null
            }
        }

        return arrayOf(
            if (artist.isNullOrEmpty()) "<unknown>" else artist,
            if (album.isNullOrEmpty()) file.getParentFile().getName() else album,
            if (genre.isNullOrEmpty()) "<unknown>" else genre,
            if (title.isNullOrEmpty()) MediaUtils.getTitle(file.getName()) else title
        )
    }

    /**
     * Returns the first storage root that prefixes the path, so the order of storageRoots decides
     * between overlapping prefixes. For example, /storage/1234/a.jpg matches /storage/1234 but not
     * /storage/emulated/0. An unmatched path gives root; a null path throws from !! once the list
     * has at least one root.
     */
    private fun findStorage(ableToGetFromPath : String?) : String {
        for (storageRoot in this.storageRoots) {
            if (ableToGetFromPath!!.startsWith(storageRoot)) {
                return storageRoot
            }
        }
        return "root"
    }

    /**
     * Uses <unknown> as the default, which makes an absent value non-empty for the callers'
     * isNullOrEmpty checks.
     */
    @SuppressLint("Range")
    private fun getColumnOrUnknown(cursor : Cursor, column : String) : String {
        return getColumnOrDefault(cursor, column, "<unknown>")
    }

    /**
     * An empty string is returned unchanged; only a null value or a missing column yields the
     * default.
     */
    @SuppressLint("Range")
    private fun getColumnOrDefault(cursor : Cursor, column : String, defaultValue : String) : String {
        try {
            val value : String? = cursor.getString(cursor.getColumnIndexOrThrow(column))
            return value ?: defaultValue
        } catch (e : Exception) {
            // A missing or null column yields the default, so the DISPLAY_NAME fallback runs
            // when TITLE is absent, null or an empty string.
            return defaultValue
        }
    }

    /**
     * Only mp3 and m4a count as audio, compared in lower case, so MP3 matches but flac or ogg go
     * to the other-files branch.
     */
    private fun isAudioSuffix(oldSuffix: String) : Boolean {
        val suffix = oldSuffix.lowercase(Locale.getDefault())
        return suffix == "mp3" || suffix == "m4a"
    }

    /**
     * Only jpg and jpeg get XMP/EXIF tag reading; heic, png and other images take the other-files
     * path.
     */
    private fun isImageSuffix(oldSuffix : String) : Boolean {
        val suffix = oldSuffix.lowercase(Locale.getDefault())
        return suffix == "jpg" || suffix == "jpeg"
    }

    companion object {
        /**
         * Returns a new instance; exceptions from the cursor constructor propagate to the caller
         * rather than turning into null.
         */
        fun create(context: Context, uri: Uri, cursor: Cursor, mediaType : MediaType) : MediaValues? {
            return MediaValues(context, uri, cursor, mediaType)
        }
    }
}
