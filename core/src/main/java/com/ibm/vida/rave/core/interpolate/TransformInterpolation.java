/*
 * Parses two transform strings into translate, rotate, skew and scale parts, then builds a list of
 * text parts. Parts that match at both ends stay fixed text, and each changed number becomes a
 * null slot with its own number interpolator. StringInterpolation.join fills the slots at each t.
 */
package com.ibm.vida.rave.core.interpolate;

import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.transform.Transform;
import com.ibm.vida.rave.core.transform.TransformParser;

import java.util.ArrayList;
import java.util.List;

/**
 * d3.interpolateTransform: interpolates two SVG transform strings by decomposing each into translate, rotate,
 * skewX and scale, and interpolating those parts.
 */
public final class TransformInterpolation implements InterpolatorFactory<String> {

	public static final TransformInterpolation INSTANCE = new TransformInterpolation();

	private TransformInterpolation() {
	}

	@Override
	public Interpolator<String> create(String a, String b) {
		final Transform ta = transform(a), tb = transform(b);
		// s holds the text parts, with null where an interpolated number goes
		final List<String> s = new ArrayList<>();
		final List<Integer> qi = new ArrayList<>();
		final List<Interpolator<Object>> qx = new ArrayList<>();

		// The five parts put the x and y null slots at size-4 and size-2.
		if (ta.translate[0] != tb.translate[0] || ta.translate[1] != tb.translate[1]) {
			add(s, "translate(", null, ",", null, ")");
			number(qi, qx, s.size() - 4, ta.translate[0], tb.translate[0]);
			number(qi, qx, s.size() - 2, ta.translate[1], tb.translate[1]);
		} else if (tb.translate[0] != 0 || tb.translate[1] != 0) {
			s.add("translate(" + pair(tb.translate) + ")");
		} else {
			// An empty part keeps the list non-empty, so each later pop has trailing text to
			// extend.
			s.add("");
		}

		double ra = ta.rotate, rb = tb.rotate;
		if (ra != rb) {
			// Taking the shorter turn: from 170 to -170 the gap is 340, so rb becomes 190 and the
			// angle moves only 20 degrees.
			if (ra - rb > 180) {
				rb += 360;
			} else if (rb - ra > 180) {
				ra += 360;
			}
			// Merges this text into the previous trailing text instead of adding a separate fixed
			// part.
			add(s, pop(s) + "rotate(", null, ")");
			number(qi, qx, s.size() - 2, ra, rb);
		} else if (rb != 0) {
			s.add(pop(s) + "rotate(" + num(rb) + ")");
		}

		if (ta.skew != tb.skew) {
			add(s, pop(s) + "skewX(", null, ")");
			number(qi, qx, s.size() - 2, ta.skew, tb.skew);
		} else if (tb.skew != 0) {
			s.add(pop(s) + "skewX(" + num(tb.skew) + ")");
		}

		if (ta.scale[0] != tb.scale[0] || ta.scale[1] != tb.scale[1]) {
			add(s, pop(s) + "scale(", null, ",", null, ")");
			number(qi, qx, s.size() - 4, ta.scale[0], tb.scale[0]);
			number(qi, qx, s.size() - 2, ta.scale[1], tb.scale[1]);
		} else if (tb.scale[0] != 1 || tb.scale[1] != 1) {
			s.add(pop(s) + "scale(" + pair(tb.scale) + ")");
		}

		// Two identity transforms leave a single empty part, so every t gives "".
		return StringInterpolation.join(s, qi, qx);
	}

	/** The decomposed transform of a string; no transform is the identity. */
	private static Transform transform(String s) {
		// A null or blank string counts as the identity rather than being parsed.
		return s == null || s.trim().isEmpty() ? new Transform(null) : TransformParser.create(s);
	}

	private static void add(List<String> s, String... parts) {
		for (String part : parts) {
			s.add(part);
		}
	}

	private static String pop(List<String> s) {
		return s.remove(s.size() - 1);
	}

	private static void number(List<Integer> qi, List<Interpolator<Object>> qx, int index, double a, double b) {
		qi.add(index);
		qx.add(NumberInterpolation.INSTANCE.create(a, b));
	}

	private static String num(double v) {
		return ObjectConverter.toString(v);
	}

	private static String pair(double[] v) {
		return num(v[0]) + "," + num(v[1]);
	}
}
