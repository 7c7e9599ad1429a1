package com.ibm.vida.rave.ext.text.internal.nativeImpl;

import java.awt.Font;
import java.awt.font.FontRenderContext;

public class TextLength {
    /**
     * Returns the length of the text if using a 10 point font 
     * @param text the text to measure
     * @param fontStr font family
     * @param fontStyle font style name
     */
    public static double getTenPtLength(String text, String fontStr, String fontStyle) {
        
        // Only bold-like names and italic change the style. "small-caps" is also measured as bold,
        // and any other name, including null, stays plain.
        int style = Font.PLAIN;
        if ("bold".equals(fontStyle) || "bolder".equals(fontStyle) || "small-caps".equals(fontStyle)) {
            style = Font.BOLD;
        } else if ("italic".equals(fontStyle)) {
            style = Font.ITALIC;
        }
        
        Font font = new Font(fontStr, style, 10);    
        FontRenderContext frc = new FontRenderContext(font.getTransform(), true, true);
        // This is the width at 10 points. Callers scale it linearly, so 20 points is taken as
        // twice this width.
        return font.getStringBounds(text, frc).getWidth();
    }
}
