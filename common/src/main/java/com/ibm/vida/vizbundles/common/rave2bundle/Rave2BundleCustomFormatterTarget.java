/*
 * Places a custom formatter can apply to: four axis sides, labels, the legend, or all.
 */
package com.ibm.vida.vizbundles.common.rave2bundle;

public enum Rave2BundleCustomFormatterTarget {
    bottom,
    top,
    left,
    right,
    label,
    legend,
    all;

    /**
     * Only the four side names parse; other text gives null, and a null argument throws
     * NullPointerException.
     */
    public static Rave2BundleCustomFormatterTarget parse(String orientation) {
        switch (orientation) {
            case "left":
                return left;
            case "right":
                return right;
            case "bottom":
                return bottom;
            case "top":
                return top;
            default:
                return null;
        }
    }
}
