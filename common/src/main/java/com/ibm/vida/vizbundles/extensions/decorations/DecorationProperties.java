package com.ibm.vida.vizbundles.extensions.decorations;

import com.ibm.vida.vizbundles.extensions.common.IPoint;
import com.ibm.vida.vizbundles.extensions.common.PointImpl;
import com.ibm.vipr.renderingservice.api.IRSColor;
import com.ibm.vipr.renderingservice.property.Font;
import com.ibm.vipr.renderingservice.property.Length;
import com.ibm.vipr.renderingservice.property.LengthUnit;
import com.ibm.vipr.renderingservice.util.ColorUtil;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * The properties a decoration is created from, as the host gives them (e.g. a parsed JSON object):
 * each value is either of the property's type already, or its text (a CSS colour, length or font,
 * an enum constant name), a number, a list or an array. A key that is absent or null takes the
 * default, except that a string or an enum given as null is null (e.g. a shape of none).
 */
public class DecorationProperties {

	private final Map<String, ?> values;

	public DecorationProperties(Map<String, ?> _values) {
		// A null map acts as empty, so every getter returns its default.
		values = _values != null ? _values : Collections.<String, Object>emptyMap();
	}

	private boolean has(String _key) {
		return values.containsKey(_key);
	}

	public String getString(String _key, String _default) {
		Object value = values.get(_key);
		// has() is needed because get() returns null both for an absent key and for one mapped to
		// null.
		return has(_key) ? (value != null ? value.toString() : null) : _default;
	}

	public boolean getBoolean(String _key, boolean _default) {
		Object value = values.get(_key);
		if (value instanceof Boolean)
			return (Boolean) value;
		// Text gives true only for "true", ignoring case, so "yes" or "1" gives false. A null
		// value takes the default, unlike getString.
		return value != null ? Boolean.parseBoolean(value.toString()) : _default;
	}

	public double getDouble(String _key, double _default) {
		Object value = values.get(_key);
		// Text is trimmed and parsed. Unparsable text throws NumberFormatException.
		return value != null ? toDouble(value) : _default;
	}

	public int getInt(String _key, int _default) {
		Object value = values.get(_key);
		// This rounds half up, so 2.5 gives 3 and -2.5 gives -2. Values beyond the int range wrap
		// in the cast.
		return value != null ? (int) Math.round(toDouble(value)) : _default;
	}

	public IRSColor getColor(String _key, IRSColor _default) {
		Object value = values.get(_key);
		if (value == null)
			return _default;
		return value instanceof IRSColor ? (IRSColor) value : ColorUtil.parse(value.toString());
	}

	/** @return the length; a plain number is taken as pixels */
	public Length getLength(String _key, Length _default) {
		Object value = values.get(_key);
		if (value == null)
			return _default;
		if (value instanceof Length)
			return (Length) value;
		if (value instanceof Number)
			return new Length(((Number) value).doubleValue(), LengthUnit.Pixel);
		return Length.parse(value.toString());
	}

	/** @return the font, from a Font or a CSS font shorthand; null if not set */
	public Font getFont(String _key) {
		Object value = values.get(_key);
		if (value == null)
			return null;
		return value instanceof Font ? (Font) value : Font.parse(value.toString());
	}

	/**
	 * @return the enum constant; text matches a constant's name ignoring case, '_' and '-'
	 *         (so "DATA_VALUE", "dataValue" and "data-value" are the same)
	 * @throws IllegalArgumentException if the text names no constant
	 */
	public <E extends Enum<E>> E getEnum(Class<E> _type, String _key, E _default) {
		Object value = values.get(_key);
		// A key mapped to null gives null, meaning none. Only an absent key takes the default.
		if (value == null)
			return has(_key) ? null : _default;
		if (_type.isInstance(value))
			return _type.cast(value);
		String text = normalize(value.toString());
		for (E constant : _type.getEnumConstants()) {
			if (normalize(constant.name()).equals(text))
				return constant;
		}
		// Unknown text fails rather than falling back to the default, so a typo is reported.
		throw new IllegalArgumentException("\"" + value + "\" is no " + _type.getSimpleName());
	}

	/** @return the numbers of a list or array, rounded to integers; null if not set */
	public int[] getInts(String _key) {
		// This is null when unset and an empty array for an empty list. Text items are parsed like
		// getDouble's.
		List<Object> list = toList(values.get(_key));
		if (list == null)
			return null;
		int[] result = new int[list.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = (int) Math.round(toDouble(list.get(i)));
		return result;
	}

	/**
	 * @return the points of a list or array whose items are points, {x, y} maps or [x, y] pairs;
	 *         an empty array if not set
	 */
	public IPoint[] getPoints(String _key) {
		List<Object> list = toList(values.get(_key));
		if (list == null)
			return new IPoint[0];
		IPoint[] result = new IPoint[list.size()];
		for (int i = 0; i < result.length; i++)
			result[i] = toPoint(list.get(i));
		return result;
	}

	/** @return the point: an IPoint, an {x, y} map or an [x, y] pair; null if not set */
	public IPoint getPoint(String _key) {
		Object value = values.get(_key);
		return value != null ? toPoint(value) : null;
	}

	/** @return the nested properties (a map) of a part of the decoration; null if not set */
	@SuppressWarnings("unchecked")
	public DecorationProperties getChild(String _key) {
		Object value = values.get(_key);
		if (value == null)
			return null;
		// Absent or null gives null, so the part is not shown. A value that is not a map throws.
		if (!(value instanceof Map))
			throw new IllegalArgumentException("\"" + _key + "\" is no set of properties");
		return new DecorationProperties((Map<String, ?>) value);
	}

	private static String normalize(String _name) {
		return _name.replace("_", "").replace("-", "").toLowerCase();
	}

	private static double toDouble(Object _value) {
		return _value instanceof Number ? ((Number) _value).doubleValue() : Double.parseDouble(_value.toString().trim());
	}

	private static List<Object> toList(Object _value) {
		if (_value == null)
			return null;
		if (_value instanceof List)
			return new ArrayList<Object>((List<?>) _value);
		// Reflection reads arrays of primitives as well as object arrays. Array.get boxes each
		// item.
		if (!_value.getClass().isArray())
			throw new IllegalArgumentException("Not a list: " + _value);
		List<Object> list = new ArrayList<Object>();
		for (int i = 0, n = Array.getLength(_value); i < n; i++)
			list.add(Array.get(_value, i));
		return list;
	}

	@SuppressWarnings("unchecked")
	private static IPoint toPoint(Object _value) {
		if (_value instanceof IPoint)
			return (IPoint) _value;
		if (_value instanceof Map) {
			DecorationProperties point = new DecorationProperties((Map<String, ?>) _value);
			// A coordinate missing from the map takes 0.
			return new PointImpl(point.getDouble("x", 0), point.getDouble("y", 0));
		}
		List<Object> pair = toList(_value);
		// A pair must hold exactly two items. A value that is neither list nor array has already
		// thrown "Not a list".
		if (pair.size() != 2)
			throw new IllegalArgumentException("Not a point: " + _value);
		return new PointImpl(toDouble(pair.get(0)), toDouble(pair.get(1)));
	}
}
