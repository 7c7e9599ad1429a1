/*
 * Static helpers that give Java code loose, script-style behaviour. Ordering checks compare two
 * Strings lexicographically and convert any other pair to double through ObjectConverter, then
 * share one switch on a private comparison kind. Alongside these sit null-safe equality,
 * conversions between arrays, lists and JSONArray, type checks, joining, bounded substrings, and
 * number parsing that returns NaN instead of throwing.
 */
package com.ibm.vida.rave.core.internal.nativeImpl;

import com.ibm.json.java.JSONArray;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * A class containing general language helper methods
 * @private
 */
public final class Lang {
	
	private static enum CompareTypes {
		LESS_THAN, GREATER_THAN, EQUAL
	}

	public static boolean greaterThan(final Object a, final Object b) {
		return compareObjects(a, b, CompareTypes.GREATER_THAN);
	}

	public static boolean lessThan(final Object a, final Object b) {
		return compareObjects(a, b, CompareTypes.LESS_THAN);
	}

	/**
	 * Built from two separate comparisons, so each operand may be converted twice; a NaN operand
	 * fails both, giving false.
	 */
	public static boolean greaterThanOrEqual(final Object a, final Object b) {
		return Lang.greaterThan(a, b) || Lang.equalTo(a, b);
	}

	private static boolean equalTo(final Object a, final Object b) {
		return compareObjects(a, b, CompareTypes.EQUAL);
	}

	public static boolean lessThanOrEqual(final Object a, final Object b) {
		return lessThan(a, b) || equalTo(a, b);
	}

	private static boolean compareObjects(final Object a, final Object b, final CompareTypes compareType) {
		if (Lang.isString(a) && Lang.isString(b)) {
			return compareStrings(a == null ? "" : ObjectConverter.toString(a), b == null ? "" : ObjectConverter.toString(b),
					compareType);
		} else {
			return compareNumbers(ObjectConverter.toDouble(a),
					ObjectConverter.toDouble(b), compareType);
		}
	}

	private static boolean compareStrings(final String a, final String b, final CompareTypes compareType) {
		// The sign of compareTo is tested against zero, so "apple" against "banana" gives a
		// negative result and LESS_THAN holds.
		int result = a.compareTo(b);
		return compareNumbers(result, 0, compareType);
	}

	/**
	 * Comparisons follow IEEE rules, so NaN on either side makes every case false.
	 */
	private static boolean compareNumbers(final double _a, final double _b, final CompareTypes compareType) {
		switch (compareType) {
		case LESS_THAN:
			return _a < _b;
		case GREATER_THAN:
			return _a > _b;
		case EQUAL:
			return _a == _b;
		}
		// shouldn't get here
		return false;
	}

	/**
	 * Uses equals rather than numeric conversion, so Integer 1 and Double 1.0 are unequal here,
	 * though equalTo treats them as equal.
	 */
	public static boolean isEqual(final Object a, final Object b) {
		return a == null ? b == null : a.equals(b);
	}

	public static boolean isNotEqual(final Object a, final Object b) {
		return !isEqual(a, b);
	}

	public static <T> List<T> toList(final T[] array) {
		List<T> list = new ArrayList<T>(array.length);
		for (T a : array) {
			list.add(a);
		}
		return list;
	}

	public static <T> ArrayEx<T> toArray(final T[] array) {
		ArrayEx<T> arr = new ArrayEx<T>(array.length);
		int i = 0;
		// Copies elements into the new ArrayEx by index, from zero, in source order.
		for (T a : array)
			arr.set(i++, a);
		return arr;
	}

	public static double[] asPrimitiveDouble(final List<Double> list) {
		double[] arr = new double[list.size()];
		int i = 0;
		for (Double a : list) {
			arr[i++] = ObjectConverter.asDouble(a);
		}
		return arr;
	}
	
	public static <E> JSONArray toJSONArray(final List<E> array) {
		JSONArray jsonArray = new JSONArray();
		for (E a : array) {
			// Nested Lists are converted recursively into nested JSONArrays; every other element,
			// null included, is added unchanged.
			if (a instanceof List) {
				@SuppressWarnings("unchecked")
				List<E> castToList = (List<E>) a;
				jsonArray.add(Lang.toJSONArray(castToList));
			} else {
				jsonArray.add(a);
			}
		}
		return jsonArray;
	}

	public static Integer[] asInteger(final double[] range) {
		Integer[] ints = new Integer[range.length];
		for (int index = 0; index < range.length; index++) {
			// The int cast truncates toward zero, so -2.7 becomes -2 and NaN becomes 0.
			ints[index] = (int) range[index];
		}

		return ints;
	}

	public static Double[] asDouble(double[] range) {
		Double[] arr = new Double[range.length];
		for (int i = 0; i < range.length; i++)
			arr[i] = range[i];
		return arr;
	}

	public static boolean isNumber(final Object o) {
		return (o instanceof Number);
	}

	public static boolean isBoolean(final Object o) {
		return (o instanceof Boolean);
	}

	public static boolean isArray(final Object o) {
		return o != null && o.getClass().isArray();
	}

	public static boolean isList(final Object o) {
		return (o instanceof List);
	}

	public static boolean isString(final Object o) {
		return (o instanceof String);
	}

	/**
	 * Returns true for null and for Lists, since neither matches any of the four excluded checks.
	 */
	public static boolean isObject(final Object o) {
		return !Lang.isNumber(o) && !Lang.isBoolean(o) && !Lang.isArray(o) && !Lang.isString(o);
	}

	public static <T> T undefined() {
		return null;
	}

	/**
	 * Unboxes the argument, so a null Double throws NullPointerException.
	 */
	public static boolean isFinite(final Double d) {
		return !Double.isInfinite(d) && !Double.isNaN(d);
	}
	
	/**
	 * An empty array yields an empty string; elements are appended through StringBuilder, so a
	 * null element appears as "null".
	 */
	public static String join(final Object[] arr, final String separator) {
		if (arr.length == 0)
			return "";
		StringBuilder sb = new StringBuilder();
		sb.append(arr[0]);
		for (int i = 1; i < arr.length; i++) {
			sb.append(separator);
			sb.append(arr[i]);
		}
		return sb.toString();
	}

	public static String join(final List<?> arr, final String separator) {
		if (arr.size() == 0)
			return "";
		StringBuilder sb = new StringBuilder();
		sb.append(arr.get(0));
		for (int i = 1; i < arr.size(); i++) {
			sb.append(separator);
			sb.append(arr.get(i));
		}
		return sb.toString();
	}

	public static double now() {
		return System.currentTimeMillis();
	}
	
	/**
	 * Text that Double.parseDouble rejects with NumberFormatException, such as "abc", yields NaN.
	 */
	public static double parseNumber(final String n) {
		try {
			return Double.parseDouble(n);
		} catch (final NumberFormatException e) {
			return Double.NaN;
		}
	}

	/**
	 * Both indices are clamped to the string length, so substring("abc", 1, 10) returns "bc".
	 */
	public static String substring(final String s, final int beginIndex, int endIndex) {
		return s.substring(Math.min(beginIndex, s.length()), Math.min(endIndex, s.length()));
	}

}
