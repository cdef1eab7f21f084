/*
 * Wraps a database Cursor of media rows. It turns one row into a MediaItem, or every row into
 * PlaylistEntry objects, and reads all columns by name as strings. Each read moves the cursor to
 * its row first, so readItem and readAll can be called in any order; close releases the cursor.
 */
package app.media2

import android.database.Cursor
import android.net.Uri
import app.media.MediaItem
import app.media.MediaType
import app.media.TimeUtils
import app.playlist.PlaylistEntry
import java.io.File

class MediaCursor(private val cursor: Cursor) {
  init {
    cursor.moveToFirst()
  }

  fun close() {
    cursor.close()
  }

  fun getCount(): Int {
    return cursor.count
  }

  /**
   * pos isn't checked against getCount(). Reading past the end leaves readString returning empty
   * strings.
   */
  fun readItem(pos: Int): MediaItem {
    cursor.moveToPosition(pos)

    val sabsolute_name = readString("absolutename")
    val scontent_uri = readString("contenturi")
    val slabel = readString("storage")
    val stype = readString("type")
    val ssubtype = readString("subtype")
    val splaylist = readString("playlist")
    val sduration = readString("duration")
    val swidth = readString("width")
    val sheight = readString("height")
    val ssize = readString("length")
    val stitle = readString("title")
    val sartist = readString("artist")
    val salbum = readString("album")
    val sdate_modified = readString("date_modified")

    val item = MediaItem()

    item.setFile(File(sabsolute_name))
    // If there is no content URI, the item's URI is built from its file path.
    if (scontent_uri.isEmpty()) {
      item.setUri(Uri.fromFile(item.getFile()))
    } else {
      item.setUri(Uri.parse(scontent_uri))
    }
    item.setLabel(slabel)
    item.setType(MediaType.fromName(stype))
    item.setSubType(MediaType.fromName(ssubtype))

    item.setTitle(stitle)
    item.setArtist(sartist)
    item.setAlbum(salbum)

    // Resolution is set only when both sides are present and nonzero. For example, "1920" and
    // "1080" give "1920x1080".
    if (swidth.isNotEmpty() && swidth != "0" && sheight.isNotEmpty() && sheight != "0") {
      item.setResolution("${swidth}x$sheight")
    }

    // An empty or "0" duration becomes -1. A non-numeric value makes toLong throw, and that is not
    // caught here.
    item.setDuration(if (sduration.isEmpty() || sduration == "0") -1 else (sduration.toLong()))
    item.setSize(if (ssize.isEmpty()) -1 else (ssize.toLong()))

    item.setLastModified(if (sdate_modified.isEmpty()) -1 else (sdate_modified.toLong()))

    item.setTags(splaylist)

    // An item counts as loaded when its type's key metadata is present: duration for video and
    // audio, or both width and height for images. Other types are always unloaded.
    when (item.getType()) {
      MediaType.VIDEO, MediaType.AUDIO -> item.setLoaded(sduration.isNotEmpty())
      MediaType.IMAGE -> item.setLoaded(swidth.isNotEmpty() && sheight.isNotEmpty())
      else -> {
        item.setLoaded(false)
      }
    }

    return item
  }

  fun readAll(): List<PlaylistEntry> {
    val result = mutableListOf<PlaylistEntry>()

    cursor.moveToPosition(-1)

    val total = cursor.count

    for (i in 0 until total) {
      val index = i
      cursor.moveToPosition(index)

      var sabsolute_name = readString("absolutename")
      val scontent_uri = readString("contenturi")
      val sduration = readString("duration")
      val stitle = readString("title")
      val salbum = readString("album")
      val lduration = if (sduration.isEmpty() || sduration == "0") -1 else (sduration.toLong())

      // Under scoped storage, a non-empty content URI replaces the file path as the entry's
      // location.
      if (TimeUtils.isScopedStorage() && scontent_uri.isNotEmpty()) {
        sabsolute_name = scontent_uri
      }

      val entry = PlaylistEntry(sabsolute_name)
      entry.setInfo(lduration, salbum, stitle)
      result.add(entry)
    }

    return result
  }

  /**
   * Any exception during the read, for example from a missing column whose index is -1, yields an
   * empty string. Callers therefore treat absent and empty columns alike.
   */
  private fun readString(column: String) : String {
    try {
      val index = cursor.getColumnIndex(column)
      return cursor.getString(index)
    } catch (e: Exception) {
      return ""
    }
  }
}
