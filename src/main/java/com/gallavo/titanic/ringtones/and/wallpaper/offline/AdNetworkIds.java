/*
 * Holds integer ids that identify ad networks for the interstitial helpers.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

/**
 * The ad networks an interstitial helper can stand for.
 */
public final class AdNetworkIds {

    public static final int adMob = 1;

    private AdNetworkIds() {
    }
}
