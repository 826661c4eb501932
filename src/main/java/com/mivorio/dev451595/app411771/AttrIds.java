package com.mivorio.dev451595.app411771;

/**
 * The styleables that the widgets read.
 */
public final class AttrIds {

    private AttrIds() {
    }

    public static final class Styleable {
        public static final int[] TintableImageView = R.styleable.TintableImageView;

        private Styleable() {
        }
    }
}
