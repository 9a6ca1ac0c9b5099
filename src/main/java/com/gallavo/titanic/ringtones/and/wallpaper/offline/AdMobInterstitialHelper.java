/*
 * Loads and shows an AdMob interstitial for one ad unit id, and pauses the app's audio while it is
 * on screen. loadInterstitial builds a fresh InterstitialAd and attaches a listener, and show acts
 * only once that ad reports loaded. show records the activity in shared base-class state and asks
 * AudioService to pause. The listener's close callback reads that same state to resume the audio
 * or clear the shown flag, then notifies the base class. reset and destroy drop the ad, so the
 * next load starts over.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class AdMobInterstitialHelper extends InterstitialHelperBase {

    /**
     * Null until a load starts, and null again after a failed load, a close, reset or destroy;
     * isLoaded and show treat null as not ready.
     */
    InterstitialAd interstitialAd;
    /**
     * Set once at construction and applied to every ad this helper builds.
     */
    private String adUnitId;

    public AdMobInterstitialHelper(String id) {
        adUnitId = id;
    }

    // True when the unit id is still the unreplaced pool id template
    private boolean isPoolAdUnit() {
        return "${andromo.ads.interstitial.andromo.admob.pool.id}".equals(adUnitId);
    }

    @Override
    protected final boolean loadInterstitial(final Activity activity) {
        boolean isLoaded = false;
        if (activity != null) {
            // Each call builds a new ad object and replaces any previous one; the ad is tied to
            // the application context rather than to the activity passed in.
            interstitialAd = new InterstitialAd(activity.getApplicationContext());
            interstitialAd.setAdUnitId(adUnitId);

            if (interstitialAd != null) {
                if (!interstitialAd.isLoaded()) {
                    AdRequest adRequest = buildAdRequest();
                    interstitialAd.setAdListener(new AdListener() {
                        @Override
                        public final void onAdLoaded() {
                            isPoolAdUnit();
                        }

                        @Override
                        public final void onAdFailedToLoad(int errorCode) {
                            isPoolAdUnit();
                            // Clearing the reference makes isLoaded false and show a no-op until
                            // the next loadInterstitial call.
                            interstitialAd = null;
                            onInterstitialLoadFailed();
                        }

                        @Override
                        public final void onAdOpened() {
                            isPoolAdUnit();
                        }

                        @Override
                        public final void onAdClosed() {
                            interstitialAd = null;
                            Context context = interstitialActivity;
                            // The audio service is used only when show recorded an activity and
                            // startService found the service; otherwise only the cleanup below
                            // runs.
                            if (context != null && serviceExists) {
                                endInterstitial(context);
                                if (pendingAudioItem != null) {
                                    // resume the audio that was paused for the interstitial
                                    Intent intent = new Intent(
                                            "com.gallavo.titanic.ringtones.and.wallpaper.offline.audio.action.PLAY_IF_PAUSED",
                                            null,
                                            context,
                                            AudioService.class);
                                    intent.putExtra("com.gallavo.titanic.ringtones.and.wallpaper.offline.extra.AUDIO_ITEM",
                                            pendingAudioItem);
                                    context.startService(intent);
                                    pendingAudioItem = null;
                                } else {
                                    // With no audio to resume, the shown flag is cleared here;
                                    // when audio is resumed, the flag stays as show set it.
                                    interstitialShown = false;
                                }
                            }
                            interstitialActivity = null;
                            onInterstitialClosed();
                        }
                    });
                    interstitialAd.loadAd(adRequest);
                }
                // True means a request was issued for a non-null activity, not that an ad has
                // arrived; readiness comes from isLoaded().
                isLoaded = true;
            }
        }
        return isLoaded;
    }

    @Override
    protected final boolean isLoaded() {
        return interstitialAd != null && interstitialAd.isLoaded();
    }

    @Override
    protected final boolean show(Activity activity) {
        boolean showed = false;
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            // The activity, the begin call and the shown flag are set before the pause request, so
            // onAdClosed can undo them.
            interstitialActivity = activity;
            beginInterstitial(activity);
            interstitialShown = true;
            Intent intent = new Intent(
                    "com.gallavo.titanic.ringtones.and.wallpaper.offline.audio.action.PAUSE_IF_PLAYING",
                    null,
                    activity,
                    AudioService.class);
            ComponentName cn = activity.startService(intent);
            // startService returns null when no matching service is found; the state set above is
            // then rolled back at once, but the ad is still shown.
            serviceExists = cn != null;
            if (!serviceExists) {
                interstitialActivity = null;
                interstitialShown = false;
                endInterstitial(activity);
            }
            interstitialAd.show();
            showed = true;
        }
        return showed;
    }

    @Override
    protected final void reset() {
        if (interstitialAd != null) {
            interstitialAd = null;
        }
    }

    @Override
    protected final void destroy() {
        if (interstitialAd != null) {
            interstitialAd = null;
        }
    }

    @Override
    protected final int getNetworkId() {
        return AdNetworkIds.adMob;
    }

    private static AdRequest buildAdRequest() {
        AdRequest.Builder builder = new AdRequest.Builder();

        builder.addTestDevice("B3EEABB8EE11C2BE770B684D95219ECB");
        addTestDevices(builder, Arrays.asList("C3A07D917FB812C0D983BB0E8D5D9AF5", "54ECB63777CA3A9837821C6F65597541", "39AC1E0681DF6192A1296E1C7D59C841","EE6ADD045A3DB3B101625D6445959A80","62D023E4E59CB4BA182D1FE9D285D0E5","227AC149C3E11155016989EEA03C7765","40D0E80D3564CD8BAB1502DD480FCC84","E478379C828DDE4B9ED70FA2DF3EA108","C51A0605F37ACDBBE2B50644DF698F1B"));

        String extraTestDevices = "";
        if (!extraTestDevices.isEmpty()) {
            List<String> emptyList = new ArrayList<>();
            // The pattern removes spaces around each comma, so "a , b" yields a and b.
            List<String> devices = extraTestDevices.isEmpty() ? emptyList : Arrays.asList(extraTestDevices.split("\\s*,\\s*"));
            addTestDevices(builder, devices);
        }

        return builder.build();
    }

    /**
     * Adds each id in list order and returns the same builder; a null builder or an empty list
     * leaves it unchanged, and the list itself must not be null.
     */
    private static AdRequest.Builder addTestDevices(AdRequest.Builder builder, List<String> testDevices) {
        if (builder != null && !testDevices.isEmpty()) {
            for (int i = 0; i < testDevices.size(); i++) {
                builder.addTestDevice(testDevices.get(i));
            }
        }
        return builder;
    }
}
