/*
 * Solid fill that converts its color value once through Rave.rgb and reports the FILL type.
 */
package com.ibm.vida.rave.render.internal.style;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.color.RGB;

public final class FillStyle extends AbstractStyle {
    protected final RGB color;

    public FillStyle(Object color, double opacity) {
        setOpacity(opacity);
        this.color = Rave.rgb(color);
    }

    public final RGB getColor() {
        return color;
    }

    /**
     * Visible only when opacity is above zero and the conversion produced a color.
     */
    public boolean isVisible() {
        return super.isVisible() && (color != null);
    }

    public int getType() {
        return StyleTypes.FILL;
    }
}
