package com.ibm.vida.rave.ext.layout.cloud;

import com.ibm.rave.codegenerator.annotations.JsonObject;
import com.ibm.vida.rave.core.collections.ArrayEx;

/**
 * A word of a {@link CloudLayout}. The caller sets {@link #text} and {@link #value}; the layout sets the rest: the
 * font settings of the word, its position ({@link #x}, {@link #y}: the centre of the word, relative to the centre of
 * the cloud once placed) and its extent around that position ({@link #x0} to {@link #x1}, {@link #y0} to
 * {@link #y1}).
 */
@JsonObject
public class CloudDataNode {
    /** The word. */
    public String text;
    /** The value the default font size is derived from (its square root). */
    public double value;

    /**
     * Font family, style and weight, set by the layout.
     */
    public String font;
    public String style;
    public String weight;
    /** The rotation in degrees. */
    public int rotate;
    /** The font size in pixels. */
    public int size;
    public int padding;

    public int x;
    public int y;
    public int x0;
    public int y0;
    public int x1;
    public int y1;
    /** The width of the word's sprite (a multiple of 32) and its height, in pixels. */
    public double width;
    /**
     * With width a multiple of 32, each sprite row takes width / 32 integers: a 64-pixel-wide word
     * uses 2 per row, for height rows.
     */
    public double height;

    /** Where the word was drawn on the layout's canvas, or null if it has not been. */
    public Integer xoff;
    public Integer yoff;
    /** Whether the word has been drawn and measured. */
    public boolean hasText;
    /** The word's 1-bit mask, 32 pixels per integer, row by row; null once the word is placed. */
    public ArrayEx<Integer> sprite;
}
