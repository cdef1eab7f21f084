/*
 * Holds a snapshot of player fields and converts it to and from a small XML document. toXml writes
 * a playerstate root with one child per field in a fixed order, and parseXml assigns each
 * recognised child back to its field. The bridge fills it from a state reply, and the command
 * handler turns it into XML for its own state reply.
 */
package com.dalbefen.nxplayer.player.remote

import android.util.Xml
import app.media.MediaType
import java.io.StringReader
import java.io.StringWriter
import org.xmlpull.v1.XmlPullParser

class PlayerState {
    var type = MediaType.ANY
    var title: String = ""
    var position: Long = 0L
    var duration: Long = 0L
    var playing: Boolean = false
    var prevNext: Boolean = false

    /**
     * Returns false if parsing throws, e.g. for malformed XML or a position such as "12.5" that
     * toLong rejects. Fields assigned before the failure keep their new values, and tags missing
     * from the input leave fields unchanged.
     */
    fun parseXml(data: String): Boolean {
        try {
            val parser = Xml.newPullParser()
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false)
            val reader = StringReader(data)
            parser.setInput(reader)
            // nextTag moves to the root element; its name matches no case below, so only its
            // children are read.
            parser.nextTag()
            var currentTag: String?
            var eventType = parser.eventType
            while (eventType != XmlPullParser.END_DOCUMENT) {
                when (eventType) {
                    XmlPullParser.START_TAG -> {
                        currentTag = parser.name
                        if (currentTag != null) {
                            when (currentTag) {
                                "type" -> {
                                    type = MediaType.fromName(parser.nextText())
                                }
                                "title" -> {
                                    title = parser.nextText()
                                }
                                "isplaying" -> {
                                    // toBoolean is true only for "true" in any letter case; any
                                    // other text gives false.
                                    playing = parser.nextText().toBoolean()
                                }
                                "prevnext" -> {
                                    prevNext = parser.nextText().toBoolean()
                                }
                                "position" -> {
                                    position = parser.nextText().toLong()
                                }
                                "duration" -> {
                                    duration = parser.nextText().toLong()
                                }
                            }
                        }
                    }
                }
                // nextText has already moved to the end tag of a read child, so next continues
                // with the following sibling.
                eventType = parser.next()
            }
            reader.close()
        } catch (e: Exception) {
            return false
        }
        return true
    }

    /**
     * Writes type, title, isplaying, prevnext, position and duration under playerstate, using the
     * same tag names parseXml matches. Any serializer exception yields an empty string, which
     * RemoteController skips after its "state:" prefix.
     */
    fun toXml(): String {
        try {
            val xmlSerializer = Xml.newSerializer()
            val writer = StringWriter()
            xmlSerializer.setOutput(writer)
            // Declares UTF-8 encoding and standalone yes in the XML header.
            xmlSerializer.startDocument("utf-8", true)
            xmlSerializer.startTag(null, "playerstate")

            xmlSerializer.startTag(null, "type")
            xmlSerializer.text(type.getName())
            xmlSerializer.endTag(null, "type")

            xmlSerializer.startTag(null, "title")
            xmlSerializer.text(title)
            xmlSerializer.endTag(null, "title")

            xmlSerializer.startTag(null, "isplaying")
            xmlSerializer.text(playing.toString())
            xmlSerializer.endTag(null, "isplaying")

            xmlSerializer.startTag(null, "prevnext")
            xmlSerializer.text(prevNext.toString())
            xmlSerializer.endTag(null, "prevnext")

            xmlSerializer.startTag(null, "position")
            xmlSerializer.text(position.toString())
            xmlSerializer.endTag(null, "position")

            xmlSerializer.startTag(null, "duration")
            xmlSerializer.text(duration.toString())
            xmlSerializer.endTag(null, "duration")

            xmlSerializer.endTag(null, "playerstate")
            xmlSerializer.endDocument()
            return writer.toString()
        } catch (e: Exception) {
            return ""
        }
    }
}
