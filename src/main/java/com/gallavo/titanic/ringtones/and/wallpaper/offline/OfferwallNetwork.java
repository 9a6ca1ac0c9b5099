package com.gallavo.titanic.ringtones.and.wallpaper.offline;

/**
 * The offerwall network. No SDK stands behind it, so it shows no ad.
 */
public final class OfferwallNetwork extends AdNetwork {
}
