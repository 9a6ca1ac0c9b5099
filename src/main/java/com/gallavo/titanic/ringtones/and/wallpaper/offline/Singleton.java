package com.gallavo.titanic.ringtones.and.wallpaper.offline;

/**
 * Single instance created lazily through a nested holder class.
 */

public final class Singleton {

    private Singleton() {
        // intentionally empty
    }

    static final class Holder {
        /**
         * The JVM initializes Holder once and only on first access, so every reader gets the same
         * instance.
         */
        public static final Singleton instance = new Singleton();
    }
}
