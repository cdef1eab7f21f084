/*
 * Holds one toolbar entry's id, title and its two icon resources.
 */
package com.dalbefen.nxplayer.widget.toolbar

class ToolBarItem(val id: Int, val title: String, val collapsedIcon: Int, val expandedIcon: Int)
