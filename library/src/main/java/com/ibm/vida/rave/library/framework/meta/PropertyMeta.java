package com.ibm.vida.rave.library.framework.meta;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.library.property.PropertyOption;

import java.util.List;

/**
 * Common properties for all properties
 */
public abstract class PropertyMeta<E> {

	/**
	 * Use NONE to specify no parent for the property
	 */
	public static final int NONE = -1;

	/**
	 * String Property
	 */
	public static final String STRING = "string";

	/**
	 * Boolean Property
	 */
	public static final String BOOLEAN = "boolean";

	/**
	 * Numeric Property
	 */
	public static final String NUMERIC = "numeric";

	/**
	 * Enum Property
	 */
	public static final String ENUM = "enum";

	/**
	 * Font Property
	 */
	public static final String FONT = "font";

	/**
	 * Color Property
	 */
	public static final String COLOR = "color";

	/**
	 * Palette Property
	 */
	public static final String PALETTE = "palette";

	/**
	 * Length Property
	 */
	public static final String LENGTH = "length";

	/**
	 * Padding Property
	 */
	public static final String PADDING = "padding";

	/**
	 * Dasharray Property
	 */
	public static final String DASHARRAY = "dasharray";

	/**
	 * Array Property
	 */
	public static final String ARRAY = "array";

	/**
	 * Object Property
	 */
	public static final String OBJECT = "object";

	/**
	 * JSONObject Property
	 */
	public static final String JSONOBJECT = "jsonobject";

	/**
	 * GeoJSON Property
	 */
	public static final String GEOJSON = "geojson";

	/**
	 * Shadow Property
	 */
	public static final String SHADOW = "shadow";
	
	/**
	 * Unknown type 
	 */
	public static final String UNKNOWN_TYPE = "UNKNOWN_TYPE";

	/**
	 * Unique integer value associated with each of the above types.
	 */
	public static final int STRING_ID = 10;
	/**
	 * Ids run from 10 to 24. Their order differs from the string constants above (NUMERIC is 11,
	 * BOOLEAN is 12). A new type needs an unused number to keep the ids unique.
	 */
	public static final int NUMERIC_ID = 11;
	public static final int BOOLEAN_ID = 12;
	public static final int ENUM_ID = 13;
	public static final int FONT_ID = 14;
	public static final int COLOR_ID = 15;
	public static final int PALETTE_ID = 16;
	public static final int LENGTH_ID = 17;
	public static final int PADDING_ID = 18;
	public static final int DASHARRAY_ID = 19;
	public static final int ARRAY_ID = 20;
	public static final int OBJECT_ID = 21;
	public static final int JSONOBJECT_ID = 22;
	public static final int GEOJSON_ID = 23;
	public static final int SHADOW_ID = 24;
	/**
	 * This has the same value as NONE but a different meaning, so a bare -1 does not tell which
	 * one is meant.
	 */
	public static final int UNKNOWN_TYPE_ID = -1;

	/**
	 * Gets the identifier for this property
	 * 
	 * @return the property identifier
	 */
	public abstract String id();

	/**
	 * Gets a simple identifier for the property. Useful for creating labels.
	 * 
	 * @return the identifier
	 */
	public abstract String simpleId();

	/**
	 * Gets the name of the property
	 * 
	 * @return the name
	 */
	public abstract String name();

	/**
	 * Gets a short english description of the property
	 * 
	 * @return the description
	 */
	public abstract String description();

	/**
	 * Gets the icon of the property
	 * 
	 * @return the icon
	 */
	public abstract String icon();

	/**
	 * Gets the parent object of the property. Test this item to see if there is
	 * a parent for it. If this is the primary object, then no parent will be
	 * available
	 * 
	 * @return the parent property
	 */
	public abstract PropertyMeta<Object> parent();

	/**
	 * Gets the value type of this property
	 * 
	 * @return the type
	 */
	public abstract String type();

	/**
	 * Gets the integer id of the value type (one of the *_ID constants)
	 * 
	 * @return the type id
	 */
	public abstract int typeId();

	/**
	 * Reports if the property is required or not
	 * 
	 * @return the boolean
	 */
	public abstract boolean required();

	/**
	 * Default value assigned to the element (if any)
	 * 
	 * @return the value
	 */
	public abstract Object defaultValue();

	/**
	 * This is the counterpart of defaultValue(). BundleConfigurationImpl.toJSON exports whatever
	 * defaultValue() returns, unchanged.
	 */
	public abstract void setDefaultValue(Object defaultValue);

	/**
	 * Possible values of the element, if any
	 * 
	 * @return the options if any
	 */
	public abstract List<PropertyOption<E>> options();

	/**
	 * To validate the value based on the current meta property
	 * 
	 * @param value
	 *            the value to be checked
	 * @return true if the value is within the range
	 */
	public abstract boolean validateValue(Object value);

	/**
	 * To get the view, which should be reset after value modification
	 * 
	 * @return the view id
	 */
	public abstract String resetView();

	/**
	 * Used by the property presentation engine in order to create an
	 * independent meta for the property presentation reference.
	 * 
	 * @param source
	 *            the source meta
	 * @return the copy
	 */
	public abstract PropertyMeta copy(PropertyMeta<Object> source);

	/**
	 * toJSON iterates this result for every referenced property, so it must not be null there.
	 */
	public abstract ArrayEx<String> tags();

}
