/*
 * Holds the broadcast action names shared by PlayerBridge and the player: the first group are
 * requests the bridge sends, the second group are replies the bridge's receiver listens for, and
 * extraKey names the extra carrying each payload.
 */
package com.dalbefen.nxplayer.player.remote

object IntentActions {
    @JvmField val pauseAction = "com.dalbefen.ffplayerplayercontrol.pause"
    @JvmField val playAction = "com.dalbefen.ffplayerplayercontrol.play"
    @JvmField val stopAction = "com.dalbefen.ffplayerplayercontrol.stop"
    @JvmField val setPositionAction = "com.dalbefen.ffplayerplayercontrol.setposition"
    @JvmField val prevAction = "com.dalbefen.ffplayerplayercontrol.prev"
    @JvmField val nextAction = "com.dalbefen.ffplayerplayercontrol.next"
    @JvmField val getTypeAction = "com.dalbefen.ffplayerplayercontrol.gettype"
    @JvmField val getTitleAction = "com.dalbefen.ffplayerplayercontrol.gettitle"
    @JvmField val getPositionAction = "com.dalbefen.ffplayerplayercontrol.getposition"
    @JvmField val getDurationAction = "com.dalbefen.ffplayerplayercontrol.getduration"
    @JvmField val getPrevNextAction = "com.dalbefen.ffplayerplayercontrol.getprevnext"
    @JvmField val getIsPlayingAction = "com.dalbefen.ffplayerplayercontrol.getisplaying"
    @JvmField val getStateAction = "com.dalbefen.ffplayerplayercontrol.getstate"

    /**
     * Each reply action pairs with a request above, e.g. getTitleAction is answered by
     * titleAction; PlayerBridge registers its receiver for exactly these seven.
     */
    @JvmField val typeAction = "com.dalbefen.ffplayerplayercontrol.type"
    @JvmField val titleAction = "com.dalbefen.ffplayerplayercontrol.title"
    @JvmField val positionAction = "com.dalbefen.ffplayerplayercontrol.position"
    @JvmField val durationAction = "com.dalbefen.ffplayerplayercontrol.duration"
    @JvmField val prevNextAction = "com.dalbefen.ffplayerplayercontrol.prevnext"
    @JvmField val isPlayingAction = "com.dalbefen.ffplayerplayercontrol.isplaying"
    @JvmField val stateAction = "com.dalbefen.ffplayerplayercontrol.state"

    /**
     * Used both for the setposition argument and for every reply value.
     */
    @JvmField val extraKey = "value"
}
