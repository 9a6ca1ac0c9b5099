package com.gallavo.titanic.ringtones.and.wallpaper.offline;

/**
 * The reward ad network. No SDK stands behind it, so it shows no ad.
 */
public final class RewardAdNetwork extends AdNetwork {
}
