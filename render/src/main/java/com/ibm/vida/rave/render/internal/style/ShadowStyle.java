/*
 * Shadow style carrying x and y offsets, a blur radius and a color, built directly or parsed
 * through CSSUtil.parseShadowStyle.
 */
package com.ibm.vida.rave.render.internal.style;

import com.ibm.vida.rave.core.color.RGB;
import com.ibm.vida.rave.core.css.CSSSize;
import com.ibm.vida.rave.core.internal.css.CSSUtil;

public class ShadowStyle extends AbstractStyle {

    public final CSSSize offset_x;
    public final CSSSize offset_y;
    public final CSSSize blur_radius;
    public final RGB color;

    /**
     * Opacity is never set here, so it stays at 1.0.
     */
    public ShadowStyle(CSSSize h_shadow, CSSSize v_shadow, CSSSize blur_radius, RGB color) {
        this.offset_x = h_shadow;
        this.offset_y = v_shadow;
        this.blur_radius = blur_radius;
        this.color = color;
    }

    /**
     * Returns null when the parser does; otherwise expects entries ordered x offset, y offset,
     * blur radius, color and casts each one.
     */
    public static ShadowStyle parse(Object value) {
        Object[] style = CSSUtil.parseShadowStyle(value);
        if (style == null) {
            return null;
        } else {
            return new ShadowStyle((CSSSize) style[0], (CSSSize) style[1], (CSSSize) style[2], (RGB) style[3]);
        }
    }

	public int getType() {
		return StyleTypes.SHADOW;
	}

	public RGB getColor() {
		return color;
	}
    
}
