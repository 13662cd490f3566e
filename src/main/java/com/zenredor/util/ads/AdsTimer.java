/*
 * Keeps one banner view per ad location and refreshes them all on a shared 30-second timer.
 * setBannerView stores the view, replacing any earlier view for that location, and then restarts
 * the timer. Each tick runs on the Timer's own thread and uses View.post to run showNextAd on each
 * registered view's UI thread.
 */
package com.zenredor.util.ads;

import android.util.Log;

import com.zenredor.ui.BannerAdView;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class AdsTimer {
    private static final int AD_REFRESH_INTERVAL = 30000;
    private static AdsTimer instance;

    private Map<BannerAdView.AD_LOCATION, BannerAdView> bannerViewsMap = new HashMap<>();
    private Timer timer;


    private static class AdReloadingTimer extends TimerTask {
        @Override
        public void run() {
            // Locked on the map so that a registration cannot change it in the middle of this
            // iteration.
            synchronized (instance.bannerViewsMap) {
                for (BannerAdView.AD_LOCATION location : instance.bannerViewsMap.keySet()) {
                    final BannerAdView bannerAdView = instance.bannerViewsMap.get(location);
                    bannerAdView.post(new Runnable() {
                        @Override
                        public void run() {
                            bannerAdView.showNextAd();
                        }
                    });
                }
            }
            Log.e("AD TIMER", "OnRun()");
        }
    }

    private AdsTimer() {
    }

    public static void setBannerView(BannerAdView.AD_LOCATION adLocation, BannerAdView bannerView) {
        if (instance == null) {
            instance = new AdsTimer();
        }
        synchronized (instance.bannerViewsMap) {
            instance.bannerViewsMap.put(adLocation, bannerView);
        }
        // Always reset the timer, which already exists
        if (instance.timer != null) {
            instance.timer.cancel();
            instance.timer.purge();
        }
        // Because every call restarts the timer, the first refresh comes 30000 ms after the latest
        // registration and then repeats every 30000 ms.
        instance.timer = new Timer();
        instance.timer.schedule(new AdReloadingTimer(), AD_REFRESH_INTERVAL, AD_REFRESH_INTERVAL);
    }
}
