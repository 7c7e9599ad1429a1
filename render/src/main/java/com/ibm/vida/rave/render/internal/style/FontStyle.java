package com.ibm.vida.rave.render.internal.style;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.css.CSSSize;
import com.ibm.vida.rave.core.css.CSSUnit;
import com.ibm.vida.rave.core.internal.css.CSSUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Values supported by this shorthand property include:
 * 
 * Font style: one of the following values: normal, italic, oblique Font weight:
 * one of the following values, or unspecified: bold, bolder, lighter, normal,
 * 100, 200, ... , 900 Font variant: one of the following values, or
 * unspecified: normal, small-caps Font size and line height: font-size ( /
 * line-height )?, where font-size is one of the following values, or
 * unspecified: <length>, <percentage>, <css2-font-size>. line-height
 * is one of the following values, or unspecified: <normal>,
 * <multiplicative-number>, <length>, <percentage> Font family: one of:
 * <font-name>, fixed, serif, sans-serif, monospace
 */
public final class FontStyle extends ShorthandStyle {

    /**
     * Must be filled in exactly the order of keys, because getValue pairs the two lists by index.
     */
    private final List<Object> values = new ArrayList<Object>();
    private static final List<String> keys = new ArrayEx<String>(new String[] { "font-style", "font-size", "font-family", "font-weight", "font-variant", "line-height" });

    private final String style;
    private final CSSSize size;
    private final String family;
    private final String lineHeight;
    private final String weight;
    private final String variant;

    /**
     * Style, family and variant are stored as "" when null. Size, weight and lineHeight are kept
     * as given and may be null.
     */
    public FontStyle(String style, String family, CSSSize size, String weight, String lineHeight, String variant) {
        String _style = style;
        String _family = CSSUtil.parseFontFamily(family);
        String _variant = variant;

        if (_style == null) {
            _style = ""; //$NON-NLS-1$
        }
        values.add(_style);
        this.style = _style;

        values.add(size);
        this.size = size;

        if (_family == null) {
            _family = ""; //$NON-NLS-1$
        }
        values.add(_family);
        this.family = _family;

        this.weight = weight;
        // Added in fourth place to match "font-weight" in keys.
        values.add(this.getWeight());

        if (_variant == null) {
            _variant = ""; //$NON-NLS-1$
        }
        values.add(_variant);
        this.variant = _variant;

        values.add(lineHeight);
        this.lineHeight = lineHeight;
    }

    /**
     * Index order from CSSUtil.parseFont is 0 style, 1 variant, 2 weight, 3 size, 4 line height, 5
     * family. Returns null unless size, weight and family all parse.
     */
    public static FontStyle parseFont(Object value) {
        String[] parsed = CSSUtil.parseFont(value);
        CSSSize _size = CSSUtil.parseSize(parsed[3]);
        String _weight = CSSUtil.parseWeight(parsed[2]);
        String _family = parsed[5];
        return (_size != null && _family != null && _weight != null) ? new FontStyle(parsed[0], _family, _size, _weight, parsed[4], parsed[1]) : null;
    }

    public final String getStyle() {
        return style;
    }

    /**
     * Requires a non-null size, as does getUnit().
     */
    public final double getSize() {
        return size.value;
    }

    public final CSSUnit getUnit() {
        return size.unit;
    }

    public final CSSSize getCSSSize() {
        return size;
    }

    public final String getFamily() {
        return family;
    }

    public final String getWeight() {
        return weight;
    }

    /**
     * A null line height prints as "normal" in toString().
     */
    private String getLineHeightAsString() {
        return (lineHeight == null) ? "normal" : lineHeight; //$NON-NLS-1$
    }

    public String getFontVariant() {
        return variant;
    }

    public String toString() {
        // The size is cast to int, so 12.5 prints as 12. Empty leading parts leave spaces that
        // trim() removes.
        String str = style + " " + variant + " " + getWeight() + " " + (int) getSize() + getUnit() + "/" + getLineHeightAsString() + " " + family; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$ //$NON-NLS-6$ //$NON-NLS-7$
        return str.trim();
    }

    public List<String> getKeys() {
        return keys;
    }

    public Object getValue(String key) {
        // Keys not in the list give null rather than an exception.
        int i = keys.indexOf(key);
        if (i > -1)
            return values.get(i);
        else
            return null;
    }

}
