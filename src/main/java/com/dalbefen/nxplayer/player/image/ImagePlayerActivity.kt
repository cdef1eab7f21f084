/*
 * Hosts ImagePlayerFragment in a fullscreen dark activity that keeps the screen on, and forwards
 * key-up events to it. The fragment is either created and added under the tag "imageplayer" or
 * found again by that tag after recreation, so onKeyUp reaches the same fragment in both cases.
 */
package com.dalbefen.nxplayer.player.image

import android.os.Bundle
import android.view.KeyEvent
import android.view.WindowManager
import app.base.BaseActivity
import com.dalbefen.ffplayer.R

class ImagePlayerActivity : BaseActivity() {

    private var fragment: ImagePlayerFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.AppTheme_Dark_NoActionBar_Fullscreen_ImagePlayer)
        setContentView(R.layout.activity_container)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Only a fresh start adds the fragment. After recreation the restored fragment is looked up
        // by its tag.
        if (savedInstanceState == null) {
            fragment = ImagePlayerFragment.newInstance()
            supportFragmentManager.beginTransaction()
                .add(R.id.contentFragment, fragment!!, "imageplayer")
                .commit()
        } else {
            fragment = supportFragmentManager.findFragmentByTag("imageplayer") as? ImagePlayerFragment
        }
    }

    /**
     * The fragment sees each key-up first. When onCenterKey returns true the event is consumed;
     * otherwise, including when no fragment was found, the default handling runs.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (fragment?.onCenterKey(keyCode, event) == true) {
            return true
        }
        return super.onKeyUp(keyCode, event)
    }
}
