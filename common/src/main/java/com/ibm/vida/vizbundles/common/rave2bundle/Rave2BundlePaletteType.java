/*
 * Maps the rendering service's palette kinds onto the bundle's categorical and continuous names.
 */
package com.ibm.vida.vizbundles.common.rave2bundle;

import com.ibm.vipr.renderingservice.api.PaletteType;

public enum Rave2BundlePaletteType {
    categorical,
    continuous;

    /**
     * Cat and Cont map across; any other value, including null, throws IllegalArgumentException.
     */
    public static Rave2BundlePaletteType valueOf(PaletteType type) {
        if (type == PaletteType.Cat) {
            return categorical;
        } else if (type == PaletteType.Cont) {
            return continuous;
        } else {
            throw new IllegalArgumentException("Invalid palette type " + type);
        }
    }
}
