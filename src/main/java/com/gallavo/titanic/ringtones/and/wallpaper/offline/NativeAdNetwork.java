package com.gallavo.titanic.ringtones.and.wallpaper.offline;

/**
 * The native ad network. No SDK stands behind it, so it shows no ad.
 */
public final class NativeAdNetwork extends AdNetwork {
}
