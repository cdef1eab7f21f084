/*
 * Shows a banner ad in the activity's ad layout and lets it be closed and reopened. The
 * constructor looks up the views only when PackageFilters.isAllowedPackage(activity,
 * "billing.adfree") passes; otherwise the view fields stay null, and each public method repeats
 * that check before touching them. Reopening goes through setAdClosed(false), which calls
 * scheduleAdRefresh. That runs at most once per 60 seconds, based on a start time persisted in
 * preferences. After a 2-second Timer delay it switches to the UI thread and either re-shows an
 * already loaded ad or loads a new one. closedByUser and adHidden are shared between the close
 * handler, the timer task and the ad listener.
 */
package com.dalbefen.nxplayer.widget;

import android.app.Activity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;

import app.media.PackageFilters;
import app.media.PrefUtils;

import com.dalbefen.ffplayer.R;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.Timer;
import java.util.TimerTask;

public class AdBanner {
    private LinearLayout adLayout, notifyLayout;
    private ImageButton closeButton;
    private AdView adView;
    private Activity activity;
    private Timer refreshTimer;
    /**
     * Set only by setAdClosed; while true, a freshly loaded ad in closeable mode is kept hidden.
     */
    private boolean closedByUser = false;
    private boolean closeable = false;
    /**
     * Epoch milliseconds of the last scheduled refresh. The initial -1 is always more than 60000
     * ms before the current time, so the first refresh is never throttled.
     */
    private long lastAdTime = -1;
    /**
     * True when an ad finished loading while closed, so the next refresh only makes the layout
     * visible instead of requesting another ad.
     */
    private boolean adHidden = false;

    public AdBanner(Activity activity, boolean closeable) {
        this.activity = activity;
        // Returning here leaves closeable false and every view field null.
        if (!PackageFilters.isAllowedPackage(activity, "billing.adfree"))
            return;

        this.closeable = closeable;
        adLayout = (LinearLayout)activity.findViewById(R.id.ad_layout);
        adView = (AdView)activity.findViewById(R.id.ad_view);
        notifyLayout = (LinearLayout)activity.findViewById(R.id.ad_notify_layout);

        // The value is stored as a string; Long.parseLong throws NumberFormatException if the
        // stored text is not a number.
        String time = PrefUtils.getString2(this.activity, "noad.player.start_time", "-1");
        lastAdTime = Long.parseLong(time);

        if (this.closeable) {
            closeButton = (ImageButton)activity.findViewById(R.id.ad_closebutton);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setAdClosed(true);
                }
            });
        }
    }

    /**
     * Passing closed=false starts a refresh through scheduleAdRefresh; either value is ignored
     * unless closeable is true.
     */
    public AdBanner(Activity activity, boolean closeable, boolean closed) {
        this(activity, closeable);
        setAdClosed(closed);
    }

    private void scheduleAdRefresh() {
        // Cancelling first means at most one refresh task is pending. It also means a throttled
        // call leaves no task at all.
        if (refreshTimer != null)
            refreshTimer.cancel();

        long currentTime = System.currentTimeMillis();
        // Example: lastAdTime 100000 and now 130000 gives a difference of 30000, so nothing is
        // scheduled. A stored time later than now also passes, so a future timestamp cannot block
        // refreshes.
        if (currentTime - lastAdTime > 60000 || lastAdTime > currentTime) {
            lastAdTime = currentTime;

            // Persisting the time makes the 60-second spacing hold across new AdBanner instances,
            // which read it in the constructor.
            PrefUtils.putString(this.activity, "noad.player.start_time", String.valueOf(currentTime));
            refreshTimer = new Timer();
            refreshTimer.schedule(new TimerTask() {
                @Override
                public void run() {
                    // TimerTask runs on the Timer's background thread, but view calls must happen
                    // on the UI thread.
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            adView.resume();
                            if (adHidden) {
                                adLayout.setVisibility(View.VISIBLE);
                                enableCloseButton();
                            } else
                                loadAd();
                        }
                    });
                }
            }, 2000);
        }
    }

    private void enableCloseButton() {
        closeButton.setEnabled(true);
        adHidden = false;
    }

    /**
     * The listener is attached after loadAd; callbacks are expected to arrive later on the UI
     * thread.
     */
    private void loadAd() {
        AdRequest adRequest = new AdRequest.Builder().build();
        adHidden = false;
        adView.loadAd(adRequest);

        adView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // In closeable mode, an ad that loads after the user closed the banner is hidden
                // and flagged with adHidden. The notify layout is shown either way.
                if (closeable) {
                    if (closedByUser) {
                        adHidden = true;
                        adLayout.setVisibility(View.GONE);
                    } else {
                        adLayout.setVisibility(View.VISIBLE);
                        enableCloseButton();
                    }
                    notifyLayout.setVisibility(View.VISIBLE);
                } else {
                    adLayout.setVisibility(View.VISIBLE);
                    enableCloseButton();
                }
            }
        });
    }

    public void destroy() {
        if (!PackageFilters.isAllowedPackage(activity, "billing.adfree"))
            return;
        // The timer is cancelled only when adView exists, which is the case whenever the
        // constructor got past its check.
        if (adView != null) {
            adView.destroy();
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
        }
    }

    public void pause() {
        if (!PackageFilters.isAllowedPackage(activity, "billing.adfree"))
            return;
        if (adView != null)
            adView.pause();
    }

    public void updateAdVisibility() {
        if (!PackageFilters.isAllowedPackage(activity, "billing.adfree")) {
            // adLayout is null when the constructor returned early, hence this null check.
            if (adLayout != null)
                adLayout.setVisibility(View.GONE);
        } else if (adView != null)
            adView.resume();
    }

    public void setAdClosed(boolean closed) {
        // Without closeable, closing is ignored, so the banner stays as loadAd left it.
        if (!PackageFilters.isAllowedPackage(activity, "billing.adfree") || !closeable)
            return;
        closedByUser = closed;
        if (closed) {
            // Cancelling the pending task stops a scheduled refresh from making the layout visible
            // again after the user closed it.
            if (refreshTimer != null) {
                refreshTimer.cancel();
                refreshTimer = null;
            }
            adLayout.setVisibility(View.GONE);
            adView.pause();
        } else
            scheduleAdRefresh();
    }
}
