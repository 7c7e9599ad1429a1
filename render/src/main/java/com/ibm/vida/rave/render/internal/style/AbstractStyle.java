/*
 * Base for render styles: holds an opacity, 1.0 unless set, that subclasses combine with their
 * color and type code.
 */
package com.ibm.vida.rave.render.internal.style;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.color.RGB;

public abstract class AbstractStyle {

    protected double opacity = 1.0;

    public final double getOpacity() {
        return opacity;
    }

    public void setOpacity(double opacity) {
        this.opacity = opacity;
    }

    public boolean isVisible() {
        return opacity > 0;
    }

    public abstract int getType();

    /**
     * Returns the color for this style.
     * 
     * @return RGB
     */
    public abstract RGB getColor();

    /**
     * Multiplies the color's alpha by the style opacity, e.g. alpha 0.5 at opacity 0.4 gives 0.2;
     * getColor must not return null here.
     */
    public RGB calculateColorWithOpacity() {
        RGB color = getColor();
        return Rave.rgba(color.getR(), color.getG(), color.getB(), color.getA() * opacity);
    }

}
