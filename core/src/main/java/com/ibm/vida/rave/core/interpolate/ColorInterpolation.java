package com.ibm.vida.rave.core.interpolate;

import com.ibm.vida.rave.core.color.Colors;
import com.ibm.vida.rave.core.color.HCL;
import com.ibm.vida.rave.core.color.HSL;
import com.ibm.vida.rave.core.color.LAB;
import com.ibm.vida.rave.core.color.RGB;

/**
 * Interpolates two colours (colour objects or CSS colour strings) in one colour space, as d3.interpolateRgb,
 * d3.interpolateHsl, d3.interpolateLab and d3.interpolateHcl do. The interpolated values are colour strings.
 */
public abstract class ColorInterpolation implements InterpolatorFactory<Object> {

	/** Interpolates the red, green, blue (and opacity) channels. */
	public static final ColorInterpolation RGBINSTANCE = new ColorInterpolation() {
		@Override
		public Interpolator<Object> create(Object a, Object b) {
			final RGB ca = Colors.newRGB(a), cb = Colors.newRGB(b);
			final double ar = ca.getR(), ag = ca.getG(), ab = ca.getB(), aa = ca.getA();
			// The b values hold differences from a, so each channel at t is a + (b - a)·t.
			final double br = cb.getR() - ar, bg = cb.getG() - ag, bb = cb.getB() - ab, ba = cb.getA() - aa;
			return new Interpolator<Object>() {
				@Override
				public Object interpolate(double t) {
					// Colour channels are rounded to ints, while opacity stays fractional. For
					// example, red 0 to 255 at t = 0.5 gives 127.5, which rounds to 128.
					return Colors.newRGBA((int) Math.round(ar + br * t), (int) Math.round(ag + bg * t),
							(int) Math.round(ab + bb * t), aa + ba * t).toString();
				}
			};
		}
	};

	/** Interpolates hue (the shorter way round), saturation, lightness (and opacity). */
	public static final ColorInterpolation HSLINSTANCE = new ColorInterpolation() {
		@Override
		public Interpolator<Object> create(Object a, Object b) {
			final HSL ca = Colors.newHSL(a), cb = Colors.newHSL(b);
			final double[] h = hue(ca.getH(), cb.getH());
			final double[] s = channel(ca.getS(), cb.getS());
			// Lightness and opacity skip the NaN handling of channel, so an undefined end leaves
			// them undefined at every t.
			final double al = ca.getL(), bl = cb.getL() - al, aa = ca.getA(), ba = cb.getA() - aa;
			return new Interpolator<Object>() {
				@Override
				public Object interpolate(double t) {
					return Colors.hsl_rgb(h[0] + h[1] * t, s[0] + s[1] * t, al + bl * t, aa + ba * t).toString();
				}
			};
		}
	};

	/** Interpolates the L*a*b* channels. */
	public static final ColorInterpolation LABINSTANCE = new ColorInterpolation() {
		@Override
		public Interpolator<Object> create(Object a, Object b) {
			final LAB ca = Colors.newLAB(a), cb = Colors.newLAB(b);
			final double al = ca.getL(), aa = ca.getA(), ab = ca.getB();
			final double bl = cb.getL() - al, ba = cb.getA() - aa, bb = cb.getB() - ab;
			return new Interpolator<Object>() {
				@Override
				public Object interpolate(double t) {
					return Colors.lab_rgb(al + bl * t, aa + ba * t, ab + bb * t).toString();
				}
			};
		}
	};

	/** Interpolates hue (the shorter way round), chroma and luminance. */
	public static final ColorInterpolation HCLINSTANCE = new ColorInterpolation() {
		@Override
		public Interpolator<Object> create(Object a, Object b) {
			final HCL ca = Colors.newHCL(a), cb = Colors.newHCL(b);
			final double[] h = hue(ca.getH(), cb.getH());
			final double[] c = channel(ca.getC(), cb.getC());
			final double al = ca.getL(), bl = cb.getL() - al;
			return new Interpolator<Object>() {
				@Override
				public Object interpolate(double t) {
					// HCL is converted through LAB to RGB.
					return Colors.hcl_lab(h[0] + h[1] * t, c[0] + c[1] * t, al + bl * t).rgb().toString();
				}
			};
		}
	};

	/**
	 * The constructor is private, so the four instances above are the only colour spaces.
	 */
	private ColorInterpolation() {
	}

	/** Start and difference of a channel that may be undefined (NaN) at either end: it then takes the other end. */
	private static double[] channel(double a, double b) {
		// An undefined b takes a, or 0 when both are undefined. An undefined a then takes b, which
		// leaves a difference of 0. For example, NaN and 120 give {120, 0}.
		if (Double.isNaN(b)) {
			b = Double.isNaN(a) ? 0 : a;
		}
		if (Double.isNaN(a)) {
			a = b;
		}
		return new double[] { a, b - a };
	}

	/** Start and difference of a hue, going the shorter way round the colour wheel. */
	private static double[] hue(double a, double b) {
		final double[] h = channel(a, b);
		// The hue takes the shorter way round. From 350 to 10 the difference -340 becomes 20, so
		// the hue runs 350 to 370, passing through 0 degrees.
		if (h[1] > 180) {
			h[1] -= 360;
		} else if (h[1] < -180) {
			h[1] += 360;
		}
		return h;
	}
}
