/*
 * Stand-in for Google Mobile Ads' InterstitialAd. No network and no ad: a request with an ad unit
 * id reports loaded on the main thread (one without fails as an invalid request); show() reports
 * the ad opened and, after the time an ad stays on screen, closed.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public final class InterstitialAd {

    /** How long the ad stays on screen before it reports closed. */
    static final long DISPLAY_MILLIS = 1000L;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener listener = new AdListener() {
    };
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void loadAd(AdRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (adUnitId == null || adUnitId.isEmpty()) {
                    listener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
                } else {
                    loaded = true;
                    listener.onAdLoaded();
                }
            }
        });
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        listener.onAdOpened();
        // The close is posted on a fixed timer, unlike the real ad, which reports closed only once
        // the user dismisses it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                listener.onAdClosed();
            }
        }, DISPLAY_MILLIS);
    }
}
