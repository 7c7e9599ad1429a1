package com.ibm.vida.rave.core.interpolate;

import java.util.ArrayList;

/**
 * The registry of interpolator factories (d3.interpolators). {@link #getInterpolator(Object, Object)} asks the
 * factories from the last one added to the first and takes the first interpolator returned, so factories added
 * later take precedence over the built-in one, which picks by the type of the end value.
 */
public class Interpolators extends ArrayList<InterpolatorFactory<Object>> {

	private static final long serialVersionUID = 1L;

	/**
	 * This field is public and non-final. initialize puts the built-in factory at index 0, where
	 * it is asked last.
	 */
	public static Interpolators INSTANCE = new Interpolators().initialize();

	/**
	 * Add the built-in factory, which picks an interpolation by the type of the end value.
	 * @return this registry
	 */
	public Interpolators initialize() {
		add(Interpolate.BY_TYPE);
		return this;
	}

	/**
	 * @return an interpolator between the two values, from the last registered factory that handles them, or null
	 */
	public Interpolator<?> getInterpolator(Object value1, Object value2) {
		// The loop runs backwards, so the most recently added factory is asked first.
		for (int i = size() - 1; i >= 0; i--) {
			final Interpolator<?> interpolator = get(i).create(value1, value2);
			if (interpolator != null) {
				return interpolator;
			}
		}
		return null;
	}
}
