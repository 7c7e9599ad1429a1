/*
 * Read-only view of chart settings: orientation, font, background colour, and whether the X, Y and
 * Y2 axes each have space.
 */
package com.ibm.vida.vizbundles.common.rendering.decorations;

import com.ibm.vipr.renderingservice.api.IRSColor;
import com.ibm.vipr.renderingservice.property.Font;

public interface IProperties {
    
    boolean isHorizontal();
    
    Font getFont();
    
    IRSColor getBackgroundColor();
    
    boolean hasSpaceOnXAxis();
    
    boolean hasSpaceOnYAxis();
    
    boolean hasSpaceOnY2Axis();
}
