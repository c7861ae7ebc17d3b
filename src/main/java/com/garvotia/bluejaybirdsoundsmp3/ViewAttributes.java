/*
 * Holds the attribute id array named AspectRatioImageView. Views read its entries from a
 * TypedArray by position: adjust at 0, parentId at 1, widthRatio at 2 and heightRatio at 3.
 */
package com.garvotia.bluejaybirdsoundsmp3;

/**
 * Attribute sets that the app's views read by position.
 */
public final class ViewAttributes {
    private ViewAttributes() {
    }

    public static final class Styleable {
        /** adjust, parentId, widthRatio, heightRatio: ascending ids, as obtainStyledAttributes needs. */
        public static final int[] AspectRatioImageView = {
            R.attr.adjust, R.attr.parentId, R.attr.widthRatio, R.attr.heightRatio};

        private Styleable() {
        }
    }
}
