/*
 * Final class with no members, so it holds no state and runs no code.
 */
package com.gallavo.titanic.ringtones.and.wallpaper.offline;

@SuppressWarnings("unused")
public final class PlaceholderHolder {

    }
