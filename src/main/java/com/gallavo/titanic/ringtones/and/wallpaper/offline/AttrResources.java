package com.gallavo.titanic.ringtones.and.wallpaper.offline;

/**
 * The app's styleable attribute sets, as its custom views read them.
 */
final class AttrResources {

    private AttrResources() {
    }

    static final class Styleable {

        /** fit, heightRatio, ratioView, widthRatio, in that index order. */
        static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

        private Styleable() {
        }
    }
}
