package com.gallavo.titanic.ringtones.and.wallpaper.offline;

/**
 * The video ad network. No SDK stands behind it, so it shows no ad.
 */
public final class VideoAdNetwork extends AdNetwork {
}
