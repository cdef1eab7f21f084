/*
 * Receives each value RemoteController parses from a player reply, one method per reply kind.
 */
package com.dalbefen.nxplayer.player.remote

import app.media.MediaType

interface StateListener {
    fun setTitle(title: String)
    fun setState(state: PlayerState)
    fun setPlaying(isPlaying: Boolean)
    fun setDuration(duration: Long)
    fun setPosition(position: Long)
    fun setType(type: MediaType)
    fun setPrevNext(prevNext: Boolean)
}
