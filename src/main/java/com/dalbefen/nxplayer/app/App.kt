package com.dalbefen.nxplayer.app

import android.app.Application
import android.content.Context
import app.media.MediaUtils
import app.media.PrefUtils
import b.q.b_2
import com.google.android.gms.ads.m
import com.unity3d.ads.metadata.MetaData

class App : b_2() {

    companion object {

        private lateinit var instance: Application

        fun getAppContext(): Context = getApplication().applicationContext

        fun getApplication(): Application = instance
    }

    override fun onCreate() {
        super.onCreate()

        if (!PrefUtils.getBoolean(this, "billing.adfree", false)) {
            m.b(applicationContext)
        }

        val metaData = MetaData(this)
        metaData.set("gdpr.consent", true)
        metaData.commit()

        MediaUtils.detectCodecSupport(this, true)

        instance = this
    }

}
