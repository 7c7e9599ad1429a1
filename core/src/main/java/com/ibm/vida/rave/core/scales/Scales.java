package com.ibm.vida.rave.core.scales;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.internal.scales.Ranger;

/**
 * The scale factory (Rave.scale, d3.scale).
 */
public final class Scales {

	/**
	 * Shared factory. Each method builds a new scale, so two callers never share scale state.
	 */
	public static final Scales INSTANCE = new Scales();

	private static final int[] CATEGORY20B = { 0x393b79, 0x5254a3, 0x6b6ecf, 0x9c9ede, 0x637939, 0x8ca252, 0xb5cf6b,
			0xcedb9c, 0x8c6d31, 0xbd9e39, 0xe7ba52, 0xe7cb94, 0x843c39, 0xad494a, 0xd6616b, 0xe7969c, 0x7b4173,
			0xa55194, 0xce6dbd, 0xde9ed6 };

	private Scales() {
	}

	/** @return a linear scale with the domain and range [0, 1] */
	public LinearScale linear() {
		return new LinearScale(null, null, null, null);
	}

	/** @return a base 10 log scale with the domain [1, 10] and the range [0, 1] */
	public LogScale log() {
		// Built on a fresh linear scale, so it shares nothing with other scales.
		return new LogScale(linear(), true, new ArrayEx<Object>(1.0, 10.0)).domain(new ArrayEx<Object>(1.0, 10.0));
	}

	/** @return an ordinal scale with an empty domain and range */
	public OrdinalScale ordinal() {
		return new OrdinalScale(new ArrayEx<Object>(), new Ranger("range", new ArrayEx<Object>(), 0, 0));
	}

	/** @return an ordinal scale whose range is the 20 colours of d3's category20b */
	public OrdinalScale category20b() {
		final ArrayEx<Object> colors = new ArrayEx<Object>();
		for (int color : CATEGORY20B) {
			// %06x pads to six hex digits, so every entry is a 7-character "#rrggbb" string even
			// when the high bits of the value are zero.
			colors.add(String.format("#%06x", color));
		}
		// A new list and a new ordinal scale are made on each call.
		return ordinal().range(colors);
	}

	/** @return a quantize scale with the domain [0, 1] and the range [0, 1] */
	public QuantizeScale quantize() {
		// The range values are the integers 0 and 1. Data below 0.5 map to 0, and 0.5 and above
		// map to 1, because k = 2 and floor(2 * 0.5) = 1.
		return new QuantizeScale(0, 1, new ArrayEx<Object>(0, 1));
	}

	/** @return a threshold scale with the domain [0.5] and the range [0, 1] */
	public ThresholdScale threshold() {
		return new ThresholdScale(new ArrayEx<Object>(.5), new ArrayEx<Object>(0, 1));
	}
}
