package com.ibm.vida.rave.render.internal.style;

/**
 * Shares the value 1000 with StyleTypes.FILL, so these two codes cannot be told apart by number.
 */
public final class FontUnitType {
    // font size values
    public static final int PX = 1000;
}
