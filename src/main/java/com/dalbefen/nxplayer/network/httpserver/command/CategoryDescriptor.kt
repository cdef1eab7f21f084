/*
 * Holds a category's enabled flag, optional title and its media subtype.
 */
package com.dalbefen.nxplayer.network.httpserver.command

import app.media.MediaType

class CategoryDescriptor (
    val isEnabled: Boolean,
    val title: String?,
    mType: MediaType,
    mSubType: MediaType
) {
    val mediaSubType: MediaType = mSubType
}
