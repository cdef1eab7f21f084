/*
 * Application subclass that, on process start, initializes the mobile ads SDK unless the ad-free
 * preference is set, sets consent metadata, detects codec support and then exposes itself through
 * a static accessor.
 */
package com.dalbefen.nxplayer.app

import android.app.Application
import android.content.Context
import app.media.MediaUtils
import app.media.PrefUtils
import androidx.multidex.MultiDexApplication
import com.google.android.gms.ads.MobileAds
import com.unity3d.ads.metadata.MetaData

class App : MultiDexApplication() {

    companion object {

        private lateinit var instance: Application

        fun getAppContext(): Context = getApplication().applicationContext

        fun getApplication(): Application = instance
    }

    override fun onCreate() {
        super.onCreate()

        if (!PrefUtils.getBoolean2(this, "billing.adfree", false)) {
            MobileAds.initialize(applicationContext)
        }

        val metaData = MetaData(this)
        metaData.set("gdpr.consent", true)
        metaData.commit()

        MediaUtils.detectCodecSupport(this, true)

        // getAppContext and getApplication throw until this assignment runs, because instance is
        // lateinit.
        instance = this
    }

}
