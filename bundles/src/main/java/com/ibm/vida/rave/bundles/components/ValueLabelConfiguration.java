package com.ibm.vida.rave.bundles.components;

import com.ibm.vida.rave.bundles.utilities.FontPropertyParser;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.library.framework.internal.BundleContext;

/**
 * Chainable settings for bar and column value labels. Every setter returns this, so calls can be
 * strung together, as configureFromContext does.
 */
public class ValueLabelConfiguration {
    /**
     * label at outside end of the bars or columns
     */
    public static final String COLUMN_LABEL_LOCATION_OUTSIDE_END = "outsideEnd";
    /**
     * label at center of the bars or columns
     */
    public static final String COLUMN_LABEL_LOCATION_CENTER = "center";
    /**
     * label at inside end of the bars or columns
     */
    public static final String COLUMN_LABEL_LOCATION_INSIDE_END = "insideEnd";
    /**
     * label at inside base of the bars or columns
     */
    public static final String COLUMN_LABEL_LOCATION_INSIDE_BASE = "insideBase";
    private boolean _displayLabel;
    private String _location;
    private boolean _rotate90;
    private boolean _contrastColor;
    private boolean _shadow;
    private String _defaultLocation;
    /**
     * Starts as an empty map, so labelFont() returns non-null unless a caller passes null to
     * labelFont(...).
     */
    private OMap<String, Object> _labelFontStyle = new OMap<String, Object>();

    /**
     * sets the flag to decide whether show value label
     * 
     * @param displayLabel
     *            when true, value labels are displayed.
     * @return this
     */
    public ValueLabelConfiguration displayLabel(boolean displayLabel) {
        this._displayLabel = displayLabel;
        return this;
    }

    /**
     * gets the flag to decide whether show value label
     * 
     * @return when true, value labels are displayed.
     */
    public boolean displayLabel() {
        return _displayLabel;
    }

    /**
     * sets the location of value Labels.
     * 
     * @param placement
     *            valid options are displayed as constants in this class
     * @return this
     */
    public ValueLabelConfiguration location(String placement) {
        // The value is not checked against the location constants, so any string, including null,
        // is stored as given.
        this._location = placement;
        return this;
    }

    /**
     * gets the location of value Labels, falling back to the default location when none is set.
     * 
     * @return the location of value labels
     */
    public String location() {
        // Falls back to _defaultLocation whenever ObjectConverter.toBoolean rejects the set
        // location, so any value it counts as false is treated as unset.
        return ObjectConverter.toBoolean(_location) ? _location : _defaultLocation;
    }

    /**
     * sets the flag to decide whether rotate value labels 90 degree.
     * 
     * @param rotate90
     *            when true , value labels are rotated by 90 degree.
     * @return this
     */
    public ValueLabelConfiguration rotate90(boolean rotate90) {
        this._rotate90 = rotate90;
        return this;
    }

    /**
     * gets the flag to decide whether rotate value labels 90 degree.
     * 
     * @return when true , value labels are rotated by 90 degree.
     */
    public boolean rotate90() {
        return _rotate90;
    }

    /**
     * sets the flag to indicate whether value labels use a contrast color.
     * 
     * @param use
     *            <code>true</code> when the value label colors are adjusted to contrast with the element color.
     * @return this
     */
    public ValueLabelConfiguration contrastColor(boolean use) {
        this._contrastColor = use;
        return this;
    }

    /**
     * gets the flag to indicate whether value labels use a contrast color.
     * 
     * @return <code>true</code> when the value label colors are adjusted to contrast with the element color.
     */
    public boolean contrastColor() {
        return _contrastColor;
    }

    /**
     * sets the flag to indicate shadow of value label
     * 
     * @param shadow
     *            <code>true</code> if shadow is enable, <code>false</code> otherwise
     * @return this
     */
    public ValueLabelConfiguration shadow(boolean shadow) {
        this._shadow = shadow;
        return this;
    }

    /**
     * gets the flag to indicate shadow of value label
     * 
     * @return <code>true</code> if shadow is enable, <code>false</code> otherwise
     */
    public boolean shadow() {
        return _shadow;
    }

    /**
     * sets the font of value label,
     * 
     * @param labelFontStyle
     *            font Style of the value label.
     * @return this
     */
    public ValueLabelConfiguration labelFont(OMap<String, Object> labelFontStyle) {
        // Keeps the caller's map itself rather than a copy, so later changes to that map show up
        // here.
        this._labelFontStyle = labelFontStyle;
        return this;
    }

    /**
     * gets the font of value label,
     * 
     * @return font Style of the value label.
     */
    public OMap<String, Object> labelFont() {
        return _labelFontStyle;
    }

    /**
     * configuration with values from data context
     * 
     * @param context
     *            data context
     * @return this
     */
    public ValueLabelConfiguration configureFromContext(BundleContext context) {
        // Overwrites all six settings, including any set earlier through the setters. Each
        // property takes its context value, or the property default when that value is null.
        displayLabel(ObjectConverter.toBoolean(getPropertyValueWithDefault(context,
                "column.label.display")));
        location(ObjectConverter.asString(getPropertyValueWithDefault(context,
                "column.label.location")));
        rotate90(ObjectConverter.toBoolean(getPropertyValueWithDefault(context,
                "column.label.rotate90")));
        shadow(ObjectConverter.toBoolean(getPropertyValueWithDefault(context,
                "column.label.shadow")));
        contrastColor(ObjectConverter.toBoolean(getPropertyValueWithDefault(context,
                "column.label.contrastColor")));
        // The font string is parsed as a CSS font into the style map returned by labelFont().
        labelFont(FontPropertyParser.parseCSSFont(ObjectConverter.asString(getPropertyValueWithDefault(context,
                "column.label.font"))));
        return this;
    }

    /**
     * Only null falls through to the default. Any other value, even false, is returned as is.
     */
    private Object getPropertyValueWithDefault(BundleContext context, String propertyName) {
        Object value = context.getPropertyValue(propertyName);
        return value != null ? value : context.getPropertyDefault(propertyName);
    }
}
