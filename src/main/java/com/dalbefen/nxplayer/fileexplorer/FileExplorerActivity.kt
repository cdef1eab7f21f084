/*
 * Hosts the file explorer fragment under a themed toolbar with up navigation, and owns a banner ad
 * manager whose pause, resume and destroy calls follow the activity lifecycle.
 */
package com.dalbefen.nxplayer.fileexplorer

import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import app.base.BaseActivity
import app.media.ThemeHelper
import com.dalbefen.ffplayer.R
import com.dalbefen.nxplayer.widget.AdBannerManager

class FileExplorerActivity : BaseActivity() {

    private var widget: AdBannerManager? = null

    override fun onSupportNavigateUp(): Boolean {
        // Up acts as back.
        super.onBackPressed()
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // setTheme comes before setContentView so the inflated layout uses the chosen theme.
        setTheme(ThemeHelper.getThemedResource(this, ThemeHelper.appThemes))

        setContentView(R.layout.activity_fileexplorer)

        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        val actionBar = supportActionBar
        actionBar?.setDisplayHomeAsUpEnabled(true)
        actionBar?.setTitle(getString(R.string.title_files))

        // On recreation the fragment manager restores the existing fragment, so adding it only on
        // a fresh start avoids a duplicate.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                    .add(R.id.contentFrame, FileExplorerFragment.newInstance(), "fileexplorer")
                    .commit()
        }

        widget = AdBannerManager(this)
    }

    override fun onDestroy() {
        super.onDestroy()
        widget?.destroyAd()
    }

    override fun onPause() {
        super.onPause()
        widget?.pauseAd()
    }

    override fun onResume() {
        super.onResume()
        widget?.resumeAd()
    }

}
