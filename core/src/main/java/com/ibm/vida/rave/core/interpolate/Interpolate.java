package com.ibm.vida.rave.core.interpolate;

import com.ibm.vida.rave.core.color.Color;
import com.ibm.vida.rave.core.color.Colors;
import com.ibm.vida.rave.core.nativeImpl.interpolate.ObjectInterpolation;
import com.ibm.vida.rave.core.time.IDate;

import java.util.regex.Pattern;

/**
 * d3.interpolate: interpolates between two values with the interpolator registry {@link Interpolators#INSTANCE}.
 */
public final class Interpolate implements InterpolatorFactory<Object> {

	public static final Interpolate INSTANCE = new Interpolate();

	/**
	 * This matches a leading #, rgb(, rgba(, hsl( or hsla( in any case. The ^ keeps find anchored
	 * at the start.
	 */
	private static final Pattern COLOR_PREFIX = Pattern.compile("^(#|rgba?\\(|hsla?\\()", Pattern.CASE_INSENSITIVE);

	/**
	 * The built-in interpolation, chosen by the type of the end value b: colour strings and colours interpolate in
	 * RGB, other strings by the numbers embedded in them, arrays element by element, numbers, dates (and null)
	 * as numbers, and other objects (lists, JSON, objects with public fields) property by property.
	 */
	static final InterpolatorFactory<Object> BY_TYPE = new InterpolatorFactory<Object>() {
		@Override
		@SuppressWarnings({ "unchecked", "rawtypes" })
		public Interpolator<Object> create(Object a, Object b) {
			// Only the type of b decides; a is converted by the chosen interpolation.
			if (b instanceof String) {
				final String s = (String) b;
				return Colors.isNamedColor(s) || COLOR_PREFIX.matcher(s).find()
						? ColorInterpolation.RGBINSTANCE.create(a, b)
						: StringInterpolation.INSTANCE.create(a, b);
			}
			if (b instanceof Color) {
				return ColorInterpolation.RGBINSTANCE.create(a, b);
			}
			if (b instanceof Object[]) {
				// An array b with a non-array a gives null. This factory is asked last by the
				// registry, so null here leaves no interpolator at all.
				return a instanceof Object[] ? (Interpolator) ArrayInterpolation.INSTANCE.create((Object[]) a, (Object[]) b) : null;
			}
			// Null, booleans and dates are converted to doubles.
			if (b == null || b instanceof Number || b instanceof Boolean || b instanceof IDate) {
				return NumberInterpolation.INSTANCE.create(a, b);
			}
			return ObjectInterpolation.INSTANCE.create(a, b);
		}
	};

	private Interpolate() {
	}

	@Override
	@SuppressWarnings("unchecked")
	public Interpolator<Object> create(Object a, Object b) {
		// This goes through the registry, so factories added there are asked before BY_TYPE.
		return (Interpolator<Object>) Interpolators.INSTANCE.getInterpolator(a, b);
	}
}
