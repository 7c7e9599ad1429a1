package com.ibm.vida.rave.ext.legend;

/**
 * An object whose properties can be filled in to set values that don't always
 * have a one-to-one correspondence with the output of the draw on function.
 */
public class ExtraLegendEntry {

    /** The color to use for this entry. If null, do not override */
    private String _color = null;

    /** The size of the symbol to draw. Negative values are ignored */
    private double _size = 0;

    /** The type of the symbol to draw. If null, do not override */
    private String _shape = null;

    /**
     * The flags record whether a setter accepted a value, because the fields alone cannot tell an
     * unset size from an explicit 0 or an unset color from null.
     */
    private boolean _colorSet = false;
    private boolean _sizeSet = false;
    private boolean _shapeSet = false;

    /**
     * Protected constructor for internal use
     */
    protected ExtraLegendEntry() { }

    /**
     * Provide a color string for this entry
     *
     * @param color The new color
     *
     * @return <tt>this</tt>
     */
    public ExtraLegendEntry color(String color) {
        // A null color is ignored, so any earlier color and its set flag stay as they were.
        if (color != null) {
            _color = color;
            _colorSet = true;
        }

        return this;
    }

    /**
     * Provide a size for the symbol for this entry
     *
     * @param size The new symbol size
     *
     * @return <tt>this</tt>
     */
    public ExtraLegendEntry size(double size) {
        // Negative sizes are ignored. Zero is accepted and marks the size as set.
        if (size >= 0) {
            _size = size;
            _sizeSet = true;
        }

        return this;
    }

    /**
     * Provide a shape to represent this legend entry
     *
     * @param shape The new shape
     *
     * @return <tt>this</tt>
     */
    public ExtraLegendEntry shape(String shape) {
        // Only these ten exact, case-sensitive names are accepted. Any other string, or null,
        // leaves the earlier shape and shapeSet unchanged.
        if (shape != null &&
            (shape.equals("square") ||
            (shape.equals("circle") ||
            (shape.equals("triangle-up") ||
            (shape.equals("triangle-down") ||
            (shape.equals("triangle-left") ||
            (shape.equals("triangle-right") ||
            (shape.equals("diamond") ||
            (shape.equals("cross") ||
            (shape.equals("horizontal-rectangle") ||
            (shape.equals("vertical-rectangle")))))))))))) {
            // shapeSet becomes true only when the name is on the accepted list.
            _shape = shape;
            _shapeSet = true;
        }

        return this;
    }

    /**
     * @return The provided color string or <tt>null</tt>
     */
    public String color() {
        return _color;
    }

    /**
     * @return The provided size or <tt>0</tt>
     */
    public double size() {
        return _size;
    }

    /**
     * @return The provided shape or <tt>null</tt>
     */
    public String shape() {
        return _shape;
    }

    /**
     * @return <tt>true</tt> if the color has been set
     */
    public boolean colorSet() {
        return _colorSet;
    }

    /**
     * @return <tt>true</tt> if the size has been set
     */
    public boolean sizeSet() {
        return _sizeSet;
    }

    /**
     * @return <tt>true</tt> if the shape has been set
     */
    public boolean shapeSet() {
        return _shapeSet;
    }
}
