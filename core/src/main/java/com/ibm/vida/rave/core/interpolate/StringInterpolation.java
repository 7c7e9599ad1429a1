package com.ibm.vida.rave.core.interpolate;

import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * d3.interpolateString: interpolates the numbers embedded in two strings. The text of the end string b is kept,
 * and each number of b that differs from the number at the same position in a is interpolated.
 */
public final class StringInterpolation implements InterpolatorFactory<Object> {

	public static final StringInterpolation INSTANCE = new StringInterpolation();

	/**
	 * This matches signed integers, decimals such as "1.", ".5" and "1.5", and optional exponents.
	 * find picks them out from left to right.
	 */
	private static final Pattern NUMBER = Pattern.compile("[-+]?(?:\\d+\\.?\\d*|\\.?\\d+)(?:[eE][-+]?\\d+)?");

	private StringInterpolation() {
	}

	@Override
	public Interpolator<Object> create(Object a, Object b) {
		// If the conversion gives null, String.valueOf turns it into the text "null".
		final String sa = String.valueOf(ObjectConverter.toString(a));
		final String sb = String.valueOf(ObjectConverter.toString(b));
		final Matcher am = NUMBER.matcher(sa);
		final Matcher bm = NUMBER.matcher(sb);

		// s holds the fixed parts, and null where an interpolated number goes; q the number interpolators
		final List<String> s = new ArrayList<>();
		final List<Integer> qIndex = new ArrayList<>();
		final List<Interpolator<Object>> qInterpolator = new ArrayList<>();
		int bi = 0;
		// Numbers pair up by position. Once either string runs out, the rest of b is fixed text
		// and the extra numbers of a are dropped. For example, "x1 y2" to "x1 y5" gives the parts
		// {"x1 y", null} and one interpolator for 2 to 5.
		while (am.find() && bm.find()) {
			if (bm.start() > bi) {
				appendFixed(s, sb.substring(bi, bm.start()));
			}
			// Equal text keeps the number fixed. "1.0" and "1" differ as text, so they are
			// interpolated.
			if (am.group().equals(bm.group())) {
				appendFixed(s, bm.group());
			} else {
				s.add(null);
				qIndex.add(s.size() - 1);
				qInterpolator.add(NumberInterpolation.INSTANCE.create(am.group(), bm.group()));
			}
			bi = bm.end();
		}
		if (bi < sb.length()) {
			appendFixed(s, sb.substring(bi));
		}

		final Interpolator<String> joined = join(s, qIndex, qInterpolator);
		// The method reference adapts the Interpolator<String> to an Interpolator<Object>.
		return joined::interpolate;
	}

	/**
	 * @param s the parts of the string, null where an interpolated number goes
	 * @param qIndex the indexes of those parts
	 * @param qInterpolator the interpolators of their numbers
	 * @return an interpolator that joins the parts, with the numbers at t put in
	 */
	static Interpolator<String> join(List<String> s, final List<Integer> qIndex,
			final List<Interpolator<Object>> qInterpolator) {
		// On each call the number slots are overwritten, while the fixed parts never change.
		final String[] parts = s.toArray(new String[s.size()]);
		return new Interpolator<String>() {
			@Override
			public String interpolate(double t) {
				for (int i = 0; i < qIndex.size(); i++) {
					parts[qIndex.get(i)] = ObjectConverter.toString(qInterpolator.get(i).interpolate(t));
				}
				return String.join("", parts);
			}
		};
	}

	/** Append fixed text, joining it to the last part when that is fixed text too. */
	private static void appendFixed(List<String> s, String text) {
		// Merging keeps consecutive fixed text in one part, so every null slot stays at the index
		// recorded for it.
		final int last = s.size() - 1;
		if (last >= 0 && s.get(last) != null) {
			s.set(last, s.get(last) + text);
		} else {
			s.add(text);
		}
	}
}
