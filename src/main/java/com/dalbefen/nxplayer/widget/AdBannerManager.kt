/*
 * Shows a Google AdMob banner in the host activity and hides it for a fixed period after the user
 * opens an ad. On construction, when PackageFilters.isAllowedPackage passes for the
 * "billing.adfree" key, it either sets the banner up at once or, if an ad-free period stored in
 * preferences is still running, schedules setup for when that period ends. Setup reuses an AdView
 * from the layout, or builds one sized to the container width once layout happens. loadAd then
 * attaches listeners, and opening an ad starts a new ad-free period. One Timer in refreshTimer
 * holds whichever delayed show or setup is pending.
 */
package com.dalbefen.nxplayer.widget

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewTreeObserver
import android.widget.LinearLayout
import app.media.PackageFilters
import app.media.PrefUtils
import com.dalbefen.ffplayer.R
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdSize
import com.google.android.gms.ads.AdView
import java.util.Timer
import java.util.TimerTask

/**
 * Manage Google advertisement view
 */
class AdBannerManager(private val hostActivity: Activity) {
    private var adView: AdView? = null
    private var adLayout: LinearLayout? = null
    private val activity: Activity = hostActivity
    private val showDelayMs = 1000L
    /**
     * Stays 0 until the first onAdClosed, so the first onAdOpened always passes the 6 s interval
     * check.
     */
    private var lastAdClosedTime: Long = 0
    private val adIntervalMs = 6 * 1000L // time interval between 2 ads
    /**
     * 300 000 ms (5 minutes), counted from the time stored under "noad.start_time".
     */
    private val adFreeDurationMs = 300 * 1000L // how long non-ad periods
    /**
     * Each schedule method cancels the previous timer before creating a new one, so at most one
     * delayed show or setup is pending.
     */
    private var refreshTimer: Timer? = null

    init {
        if (PackageFilters.isAllowedPackage(activity, "billing.adfree")) {
            val adFreeTimeLeft = remainingAdFreeTime()
            if (adFreeTimeLeft > 0) {
                // handle ad bundle for 5 minutes (hard coded)
                scheduleAdSetup(adFreeTimeLeft)
            } else {
                setupAd()
            }
        }
    }

    /**
     * Example: a start time stored 120 000 ms ago leaves 300 000 - 120 000 = 180 000 ms. The
     * default "0" makes the elapsed time huge, so the result clamps to 0 and the ad is set up at
     * once.
     */
    private fun remainingAdFreeTime(): Long {
        val adStartTime : Long = PrefUtils.getString2(activity, "noad.start_time", "0").toLong()

        val currentTime = System.currentTimeMillis()
        val value = adFreeDurationMs - (currentTime - adStartTime)
        return if (value <= 0) 0 else value
    }

    /**
     * TimerTask runs on the timer's own thread, so the view changes are posted to the UI thread.
     * After the delay the banner is made visible and resumed.
     */
    private fun scheduleAdShow(showDelayMs: Long) {
        refreshTimer?.cancel()
        refreshTimer = Timer()
        refreshTimer?.schedule(object : TimerTask() {
            override fun run() {
                activity.runOnUiThread {
                    adLayout?.visibility = View.VISIBLE
                    adView?.resume()
                }
            }
        }, showDelayMs)
    }

    /**
     * setupAd finds and creates views, so it is posted to the UI thread rather than run on the
     * timer thread.
     */
    private fun scheduleAdSetup(showDelayMs: Long) {
        refreshTimer?.cancel()
        refreshTimer = Timer()
        refreshTimer?.schedule(object : TimerTask() {
            override fun run() {
                activity.runOnUiThread {
                    setupAd()
                }
            }
        }, showDelayMs)
    }

    /**
     * Height follows the width in dp. 720 or more gives 90, 468 to 719 gives 60, and the other
     * widths give 50. A width of 0 (container not measured) falls back to 320x50. Example: 400 dp
     * gives AdSize(400, 50).
     */
    private fun buildAdSize(width: Int): AdSize {
        return if (width >= 720) AdSize(width, 90) else if (width >= 468) {
            AdSize(width, 60)
        } else if (width == 0) {
            AdSize(320, 50)
        } else {
            AdSize(width, 50)
        }
    }

    /**
     * Without an AdView in the layout, creation waits for the main container's global layout so
     * its width is known. The listener stays registered, and the adView null check turns later
     * layout passes into no-ops.
     */
    private fun setupAd() {
        adLayout = activity.findViewById(R.id.ad_layout)
        adView = activity.findViewById(R.id.ad_view)
        if (adView != null) {
            loadAd()
        } else {
            val container = activity.findViewById<LinearLayout>(R.id.layout_main_frame_container)
            // With no container there is nothing to size against, so no ad is set up.
            if (container == null) return
            val viewTreeObserver = container.viewTreeObserver
            if (viewTreeObserver != null) {
                viewTreeObserver.addOnGlobalLayoutListener(object :
                    ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        if (adView == null) {
                            adView = AdView(activity)
                            // Example: a 1080 px container at density 3.0 gives 360 dp, which
                            // buildAdSize turns into 360x50.
                            val width: Int = pxToDp(container.width.toFloat(), activity).toInt()
                            adView!!.setAdSize(buildAdSize(width))
                            val adUnitId2 = activity.getString(R.string.banner_ad_unit_id_main_land)
                            adView!!.setAdUnitId(adUnitId2)
                            adLayout?.addView(adView)
                            loadAd()
                        }
                    }
                })
            }
        }
    }

    /**
     * Requests an ad and installs its listeners. A loaded ad makes the layout visible. An opened
     * ad stores a new start time, hides and pauses the banner, and schedules scheduleAdShow after
     * adFreeDurationMs.
     */
    private fun loadAd() {
        val adRequest2 = AdRequest.Builder().build()
        adView?.loadAd(adRequest2)
        adView?.setAdListener(object : AdListener() {
            override fun onAdOpened() {
                super.onAdOpened()
                val currentTime = System.currentTimeMillis()
                // Acts only if onAdOpened comes more than adIntervalMs (6 s) after the last onAdClosed. The
                // stored start time lets a new instance defer setup through remainingAdFreeTime.
                if (currentTime - lastAdClosedTime > adIntervalMs) {
                    PrefUtils.putString(activity, "noad.start_time",  currentTime.toString())
                    adLayout?.visibility =View.GONE
                    adView?.pause()
                    scheduleAdShow(adFreeDurationMs)
                }
            }

            override fun onAdClosed() {
                super.onAdClosed()
                // Read by the interval check in onAdOpened.
                lastAdClosedTime = System.currentTimeMillis()
            }

            override fun onAdLoaded() {
                super.onAdLoaded()
                adLayout?.visibility = View.VISIBLE
            }
        })
    }

    /**
     * Example: 720 px at density 2.0 is 360 dp.
     */
    fun pxToDp(px: Float, context: Context): Float {
        return px / context.resources
            .displayMetrics.density
    }

    /**
     * The timer is cancelled even when no adView exists yet, so a pending setup never runs.
     */
    fun destroyAd() {
        if (PackageFilters.isAllowedPackage(this.activity, "billing.adfree")) {
            if (adView != null) {
                adView!!.destroy()
            }
            refreshTimer?.cancel()
            refreshTimer = null
        }
    }

    fun pauseAd() {
        if (PackageFilters.isAllowedPackage(this.activity, "billing.adfree")) {
            if (adView != null) {
                adView!!.pause()
            }
        }
    }

    /**
     * When the package check fails, the layout is hidden instead of resumed.
     */
    fun resumeAd() {
        if (PackageFilters.isAllowedPackage(this.activity, "billing.adfree")) {
            if (adView != null) {
                adView!!.resume()
            }
        } else {
            if (adLayout != null) {
                adLayout!!.visibility = View.GONE
            }
        }
    }
}
