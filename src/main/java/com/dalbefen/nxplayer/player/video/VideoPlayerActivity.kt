/*
 * Hosts VideoPlayerFragment fullscreen with the screen kept on. It adds the fragment under the tag
 * "videoplayer" on a fresh start and finds it again by that tag after recreation. Key-up and touch
 * events are offered to the fragment before the activity's default handling.
 */
package com.dalbefen.nxplayer.player.video

import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.WindowManager
import app.base.BaseActivity
import com.dalbefen.ffplayer.R

class VideoPlayerActivity : BaseActivity() {

    private var fragment: VideoPlayerFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTheme(R.style.AppTheme_Dark_NoActionBar_Fullscreen_VideoPlayer)
        setContentView(R.layout.activity_container)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        // Only a fresh start adds the fragment. After recreation the restored fragment is looked
        // up by its tag.
        if (savedInstanceState == null) {
            fragment = VideoPlayerFragment.newInstance()
            supportFragmentManager.beginTransaction()
                .add(R.id.contentFragment, fragment!!, "videoplayer")
                .commit()
        } else {
            fragment = supportFragmentManager.findFragmentByTag("videoplayer") as? VideoPlayerFragment
        }
    }

    /**
     * handleBackKey sees every key-up, not only back. A true result consumes it; a missing
     * fragment falls through to the default.
     */
    override fun onKeyUp(keyCode: Int, event: KeyEvent): Boolean {
        if (fragment?.handleBackKey(keyCode, event) == true) {
            return true
        }
        return super.onKeyUp(keyCode, event)
    }

    /**
     * Touches the activity receives go to onTouchShowControls first; only an unconsumed touch
     * reaches the default handling.
     */
    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (fragment?.onTouchShowControls(event) == true) {
            return true
        }
        return super.onTouchEvent(event)
    }
}
