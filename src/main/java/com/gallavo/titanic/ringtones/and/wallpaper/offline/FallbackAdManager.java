/*
 * Keeps one static reference per ad network and forwards activity start, resume and pause, in a
 * fixed order, to each network that has been created. As a FallbackListener it picks the next
 * banner network after a failure by walking numbered fallback slots, from one past the shared
 * fallbackIndex up to maxFallbackIndex. A chosen network gets this manager as its listener and is
 * loaded into its own view inside the failed placeholder. All state is static, so every instance
 * shares the same index and the same networks.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

import android.app.Activity;
import android.view.View;

/**
 * Forwards lifecycle calls to the ad networks and picks the next
 * fallback ad network when one is requested.
 */

public final class FallbackAdManager implements FallbackListener {

    /**
     * While this is false, getNextFallbackNetwork skips every slot and picks no network.
     */
    private static final boolean fallbackEnabled = false;
    private static final boolean loggingEnabled = false;

    /**
     * Each network field stays null until it is created, and the lifecycle forwarders skip the
     * null ones.
     */
    private static PrimaryAdNetwork primaryNetwork;
    private static NoOpAdNetworkL noOpNetworkL;
    private static InterstitialNetwork interstitialNetwork;
    private static VideoAdNetwork videoNetwork;
    private static NativeAdNetwork nativeNetwork;
    private static FallbackBannerNetwork fallbackBannerNetwork;
    private static NoOpAdNetworkO noOpNetworkO;
    private static RewardAdNetwork rewardNetwork;
    private static NoOpAdNetworkN noOpNetworkN;
    private static NoOpAdNetworkM noOpNetworkM;
    private static OfferwallNetwork offerwallNetwork;

    /**
     * Last slot tried; it is shared by every instance and set back to 0 by resetFallbackIndex.
     */
    private static int fallbackIndex = 0;
    /**
     * Evaluates to 9 either way: max(1, 9) when fallbackEnabled is true and max(0, 9) when it is
     * false.
     */
    private static final int maxFallbackIndex = Math.max((fallbackEnabled) ? 1 : 0, 9);
    // Fallback slot values (private)
    private static int slotC = -1;
    private static int slotD = -1;
    private static int slotE = -1;
    private static int slotF = -1;
    private static int slotG = -1;
    private static int slotH = 0;
    private static int slotI = -1;
    private static int slotJ = -1;
    private static int slotK = -1;
    private static int slotL = -1;
    private static int slotM = -1;
    private static int slotN = -1;
    private static int slotO = -1;
    private static int slotP = -1;
    private static int slotQ = -1;
    private static int slotR = -1;
    private static int slotS = -1;
    private static int slotT = -1;
    private static int slotU = -1;
    private static int slotV = -1;
    private static int slotW = -1;
    private static int slotX = -1;
    private static boolean resetPending = false;

    /**
     * Forwards to every created network in field order; start and pause use the same order.
     */
    static void onResume(Activity activity) {
        if (primaryNetwork != null) primaryNetwork.onResume(activity);
        if (noOpNetworkL != null) noOpNetworkL.onResume(activity);
        if (interstitialNetwork != null) interstitialNetwork.onResume(activity);
        if (videoNetwork != null) videoNetwork.onResume(activity);
        if (nativeNetwork != null) nativeNetwork.onResume(activity);
        if (fallbackBannerNetwork != null) fallbackBannerNetwork.onResume(activity);
        if (noOpNetworkO != null) noOpNetworkO.onResume(activity);
        if (rewardNetwork != null) rewardNetwork.onResume(activity);
        if (noOpNetworkN != null) noOpNetworkN.onResume(activity);
        if (noOpNetworkM != null) noOpNetworkM.onResume(activity);
        if (offerwallNetwork != null) offerwallNetwork.onResume(activity);
    }

    static void onResumeHook() {
    }

    static void onStart(Activity activity) {
        if (primaryNetwork != null) primaryNetwork.onStart(activity);
        if (noOpNetworkL != null) noOpNetworkL.onStart(activity);
        if (interstitialNetwork != null) interstitialNetwork.onStart(activity);
        if (videoNetwork != null) videoNetwork.onStart(activity);
        if (nativeNetwork != null) nativeNetwork.onStart(activity);
        if (fallbackBannerNetwork != null) fallbackBannerNetwork.onStart(activity);
        if (noOpNetworkO != null) noOpNetworkO.onStart(activity);
        if (rewardNetwork != null) rewardNetwork.onStart(activity);
        if (noOpNetworkN != null) noOpNetworkN.onStart(activity);
        if (noOpNetworkM != null) noOpNetworkM.onStart(activity);
        if (offerwallNetwork != null) offerwallNetwork.onStart(activity);
    }

    static void onPauseHook() {
    }

    static void onPause(Activity activity) {
        if (primaryNetwork != null) primaryNetwork.onPause(activity);
        if (noOpNetworkL != null) noOpNetworkL.onPause(activity);
        if (interstitialNetwork != null) interstitialNetwork.onPause(activity);
        if (videoNetwork != null) videoNetwork.onPause(activity);
        if (nativeNetwork != null) nativeNetwork.onPause(activity);
        if (fallbackBannerNetwork != null) fallbackBannerNetwork.onPause(activity);
        if (noOpNetworkO != null) noOpNetworkO.onPause(activity);
        if (rewardNetwork != null) rewardNetwork.onPause(activity);
        if (noOpNetworkN != null) noOpNetworkN.onPause(activity);
        if (noOpNetworkM != null) noOpNetworkM.onPause(activity);
        if (offerwallNetwork != null) offerwallNetwork.onPause(activity);
    }

    static void onDestroyHook() {
    }

    @Override
    public final void resetFallbackIndex() {
        // The next getNextFallbackNetwork call then starts at slot 1.
        fallbackIndex = 0;
    }

    @Override
    public final void getNextFallbackNetwork(Activity activity, View adPlaceHolder) {
        // Without a placeholder there is no view to load into, and the index is left untouched.
        if (adPlaceHolder != null) {
            int index = fallbackIndex + 1;
            // The index advances even when no network is found, so repeated calls keep moving
            // forward.
            fallbackIndex = index;
            BannerAdNetwork nextNetwork;

            // go through the remaining fallback slots
            while (true) {
                // Trace with fallbackEnabled false and fallbackIndex 0: index starts at 1, and
                // every pass takes the skip branch. At 10 it passes maxFallbackIndex 9, so the
                // loop ends with no network and fallbackIndex stays 1.
                if (index > maxFallbackIndex) {
                    nextNetwork = null;
                    break;
                }
                if (!fallbackEnabled || index != -1) {
                    index++;
                    continue;
                }
                fallbackIndex = index;
                // The fallback banner network is created on its first pick and reused after that.
                if (fallbackBannerNetwork == null) {
                    fallbackBannerNetwork = new FallbackBannerNetwork();
                }
                nextNetwork = fallbackBannerNetwork;
                break;
            }

            if (nextNetwork != null) {
                // Registers this manager as the chosen network's fallback listener and marks the
                // pick as a fallback.
                nextNetwork.fallbackListener = this;
                nextNetwork.incrementedFallback = true;
            }

            // if there are no more fall backs to try, nothing else to do
            if (nextNetwork != null) {
                View nextPlaceHolder = ViewFinder.findView(adPlaceHolder, nextNetwork.getAdViewId());
                // Loads only if the network's view id resolves to a view inside the failed
                // placeholder; otherwise nothing is loaded.
                if (nextPlaceHolder != null) {
                    nextNetwork.loadAd(activity, nextPlaceHolder);
                }
            }
        }
    }
}
