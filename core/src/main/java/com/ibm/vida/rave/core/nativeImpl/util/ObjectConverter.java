package com.ibm.vida.rave.core.nativeImpl.util;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.nativeImpl.time.Date;
import com.ibm.vida.rave.core.time.IDate;

import java.math.BigDecimal;
import java.util.List;

/**
 * Conversions between values with the rules of JavaScript: <code>+x</code>, <code>String(x)</code>,
 * <code>!!x</code>.
 */
public final class ObjectConverter {

	private ObjectConverter() {
	}

	/**
	 * Converts a value to a number like JavaScript's unary plus: null and "" become 0, booleans 1 or 0,
	 * strings are parsed (NaN when they are not numbers), dates give their time, arrays of one element
	 * their element's number, anything else NaN.
	 */
	public static double toDouble(final Object o) {
		if (o == null) {
			return 0;
		}
		if (o instanceof Number) {
			return ((Number) o).doubleValue();
		}
		if (o instanceof Boolean) {
			return ((Boolean) o) ? 1 : 0;
		}
		if (o instanceof String) {
			return parse((String) o);
		}
		if (o instanceof Character) {
			return parse(o.toString());
		}
		if (o instanceof IDate) {
			return ((IDate) o).getTime();
		}
		if (o instanceof java.util.Date) {
			return ((java.util.Date) o).getTime();
		}
		if (o instanceof List) {
			List<?> list = (List<?>) o;
			// [] gives 0, ["7"] gives 7, and [1, 2] gives NaN.
			return list.isEmpty() ? 0 : list.size() == 1 ? toDouble(list.get(0)) : Double.NaN;
		}
		return Double.NaN;
	}

	private static double parse(final String string) {
		final String s = string.trim();
		if (s.isEmpty()) {
			return 0;
		}
		// These are handled before the last-character check below, which would turn them into NaN.
		switch (s) {
		case "Infinity":
		case "+Infinity":
			return Double.POSITIVE_INFINITY;
		case "-Infinity":
			return Double.NEGATIVE_INFINITY;
		default:
			break;
		}
		if (s.startsWith("0x") || s.startsWith("0X")) {
			try {
				// "0x1F" gives 31. Digits beyond the range of a long give NaN.
				return Long.parseLong(s.substring(2), 16);
			} catch (NumberFormatException e) {
				return Double.NaN;
			}
		}
		final char last = s.charAt(s.length() - 1);
		if (!Character.isDigit(last) && last != '.') {
			// rejects Java-only forms such as "1d", "2f" or "NaN"
			return Double.NaN;
		}
		try {
			// "1e3" gives 1000, ".5" gives 0.5 and "5." gives 5.
			return Double.parseDouble(s);
		} catch (NumberFormatException e) {
			return Double.NaN;
		}
	}

	/** The number of the value (see {@link #toDouble(Object)}) as a Double; null stays null. */
	public static Double asDouble(final Object o) {
		if (o == null) {
			return null;
		}
		return o instanceof Double ? (Double) o : Double.valueOf(toDouble(o));
	}

	/** The number of the value truncated to an int; NaN becomes 0. */
	public static int toInt(final Object o) {
		final double d = toDouble(o);
		// The cast truncates toward zero and saturates: -3.9 gives -3, and Infinity gives
		// Integer.MAX_VALUE.
		return Double.isNaN(d) ? 0 : (int) d;
	}

	/** The number of the value truncated to an Integer; null stays null. */
	public static Integer asInteger(final Object o) {
		if (o == null) {
			return null;
		}
		return o instanceof Integer ? (Integer) o : Integer.valueOf(toInt(o));
	}

	/** The number of the value truncated to a long; NaN becomes 0. */
	public static long toLong(final Object o) {
		final double d = toDouble(o);
		return Double.isNaN(d) ? 0 : (long) d;
	}

	/** 1 for true, 0 for false. */
	public static int toNumber(final boolean b) {
		return b ? 1 : 0;
	}

	/** Whether the value is not a number: null (undefined) or a value whose number is NaN. */
	public static boolean isNaN(final Object o) {
		return o == null || Double.isNaN(toDouble(o));
	}

	/**
	 * The truth of a value like JavaScript's <code>!!x</code>: false for null, false, 0, NaN and "",
	 * true for anything else.
	 */
	public static boolean toBoolean(final Object o) {
		if (o == null) {
			return false;
		}
		if (o instanceof Boolean) {
			return (Boolean) o;
		}
		if (o instanceof Number) {
			final double d = ((Number) o).doubleValue();
			return d != 0 && !Double.isNaN(d);
		}
		if (o instanceof String) {
			return !((String) o).isEmpty();
		}
		// Other objects are true, including an empty list and the character '0'.
		return true;
	}

	/**
	 * The string of a value like JavaScript's <code>String(x)</code> (numbers without a needless
	 * ".0", arrays joined with commas); null stays null.
	 */
	public static String toString(final Object o) {
		if (o == null) {
			return null;
		}
		if (o instanceof String) {
			return (String) o;
		}
		if (o instanceof Double || o instanceof Float) {
			// A Float is widened first, so 0.1f writes as "0.10000000149011612".
			return toString(((Number) o).doubleValue());
		}
		if (o instanceof List) {
			return o instanceof ArrayEx ? ((ArrayEx<?>) o).join(",") : listToArray((List<?>) o).join(",");
		}
		return o.toString();
	}

	/** The string of a number as JavaScript writes it. */
	public static String toString(final double d) {
		if (Double.isNaN(d)) {
			return "NaN";
		}
		if (Double.isInfinite(d)) {
			return d > 0 ? "Infinity" : "-Infinity";
		}
		if (d == 0) {
			// Both 0.0 and -0.0 write as "0".
			return "0";
		}
		final double abs = Math.abs(d);
		// Double.toString gives the shortest digits that round-trip. Stripping zeros turns "100.0"
		// into 1E+2, which toPlainString writes as "100".
		final BigDecimal decimal = new BigDecimal(Double.toString(d)).stripTrailingZeros();
		if (abs >= 1e-6 && abs < 1e21) {
			return decimal.toPlainString();
		}
		// exponential form: mantissa digits and a signed exponent
		final String digits = decimal.unscaledValue().abs().toString();
		// For 1.5e-7, Double.toString gives "1.5E-7", with unscaled value 15 and scale 8. The
		// exponent is 2 - 1 - 8 = -7, giving "1.5e-7".
		final int exponent = digits.length() - 1 - decimal.scale();
		final StringBuilder sb = new StringBuilder();
		if (d < 0) {
			sb.append('-');
		}
		sb.append(digits.charAt(0));
		if (digits.length() > 1) {
			sb.append('.').append(digits, 1, digits.length());
		}
		sb.append('e').append(exponent < 0 ? '-' : '+').append(Math.abs(exponent));
		return sb.toString();
	}

	/** The value as a String: strings as they are, other values as {@link #toString(Object)}; null stays null. */
	public static String asString(final Object o) {
		return o instanceof String ? (String) o : toString(o);
	}

	/**
	 * The value as a date: dates as they are, numbers as milliseconds since the epoch, strings parsed.
	 */
	public static IDate toDate(final Object o) {
		if (o instanceof IDate) {
			return (IDate) o;
		}
		if (o instanceof String) {
			return new Date((String) o);
		}
		// Other values go through toLong: null and NaN give the epoch, true gives 1 ms.
		return new Date(toLong(o));
	}

	/**
	 * @return an ArrayEx holding the elements of a list or an object array (the list itself when it is
	 *         an ArrayEx), typed as the caller needs; null for null
	 */
	@SuppressWarnings("unchecked")
	public static <T> ArrayEx<T> listToArray(final Object list) {
		if (list == null) {
			return null;
		}
		if (list instanceof ArrayEx) {
			// The same instance is returned, so changes to the result change the argument.
			return (ArrayEx<T>) list;
		}
		final ArrayEx<T> array = new ArrayEx<T>();
		if (list instanceof List) {
			array.addAll((List<T>) list);
		} else if (list instanceof Object[]) {
			array.push((T[]) list);
		} else {
			// Neither a list nor an object array: maps, strings and other values throw.
			throw new IllegalArgumentException("not a list: " + list);
		}
		return array;
	}
}
