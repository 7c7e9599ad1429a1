/*
 * Stand-in (stubs/) for the rendering-service host API type RSContDomain: an IRSContDomain value.
 */
package com.ibm.vipr.renderingservice.util;

import com.ibm.vipr.renderingservice.data.IRSContDomain;

public class RSContDomain implements IRSContDomain {

	private final double min;
	private final double max;
	private final boolean explicit;

	/** A domain taken from data (not explicit). */
	public RSContDomain(final double _min, final double _max) {
		this(_min, _max, false);
	}

	public RSContDomain(final double _min, final double _max, final boolean _explicit) {
		min = _min;
		max = _max;
		explicit = _explicit;
	}

	@Override
	public double getMin() {
		return min;
	}

	@Override
	public double getMax() {
		return max;
	}

	@Override
	public boolean isExplicit() {
		return explicit;
	}

	@Override
	public String toString() {
		return "[" + NumberUtil.toString(min) + ", " + NumberUtil.toString(max) + "]" + (explicit ? " explicit" : "");
	}
}
