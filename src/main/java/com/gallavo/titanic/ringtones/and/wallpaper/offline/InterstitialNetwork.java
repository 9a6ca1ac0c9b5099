package com.gallavo.titanic.ringtones.and.wallpaper.offline;

/**
 * The interstitial ad network. No SDK stands behind it, so it shows no ad.
 */
public final class InterstitialNetwork extends AdNetwork {
}
