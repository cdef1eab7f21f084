/*
 * Hosts one audio player fragment, tagged "audioplayer", under the audio player theme, and offers
 * each key-up event to that fragment before the base activity sees it.
 */
package com.dalbefen.nxplayer.player.audio

import android.os.Bundle
import android.view.KeyEvent
import app.base.BaseActivity
import com.dalbefen.ffplayer.R

class AudioPlayerActivity : BaseActivity() {
    private var audioFragment: AudioPlayerFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.AppTheme_Dark_NoActionBar_AudioPlayer)
        setContentView(R.layout.activity_container)
        // After recreation no fragment is added; the restored one is looked up by its tag so
        // media keys still reach it.
        if (savedInstanceState == null) {
            audioFragment = AudioPlayerFragment.newInstance()
            val fragmentManager = supportFragmentManager
            val fragmentTransaction = fragmentManager.beginTransaction()
            fragmentTransaction.add(R.id.contentFragment, audioFragment!!, "audioplayer")
            fragmentTransaction.commit()
        } else {
            audioFragment = supportFragmentManager.findFragmentByTag("audioplayer") as? AudioPlayerFragment
        }
    }

    override fun onKeyUp(keyCode: Int, event: KeyEvent?): Boolean {
        // Returns true only when the fragment reports the key handled; a null fragment or a false
        // answer passes the key on to super.
        if (audioFragment?.handleMediaKey(keyCode, event) == true) return true
        return super.onKeyUp(keyCode, event)
    }
}
