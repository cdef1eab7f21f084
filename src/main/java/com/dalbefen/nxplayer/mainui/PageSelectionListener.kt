package com.dalbefen.nxplayer.mainui

interface PageSelectionListener {
    /**
     * Listener for page change in mainUI
     */
    fun onPageSelected(position: Int)
}
