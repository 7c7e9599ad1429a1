package com.ibm.vida.rave.core.ease;

import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;

/**
 * Easing functions by name (d3.ease): "linear", "poly", "quad", "cubic", "sin", "exp", "circle", "elastic", "back"
 * and "bounce", with an optional mode suffix "-in" (the default), "-out", "-in-out" or "-out-in".
 */
public final class Easing {

	public static final Easing INSTANCE = new Easing();

	/** The default easing of transitions: cubic-in-out. */
	public static final EasingFunction DEFAULT = new EasingFunction() {
		public double ease(double t) {
			if (t <= 0) {
				return 0;
			}
			if (t >= 1) {
				return 1;
			}
			double t2 = t * t, t3 = t2 * t;
			// Below .5 this is 4t³. Above .5 it equals 1 − 4(1 − t)³. For example, t = .25 gives
			// .0625 and t = .75 gives .9375.
			return 4 * (t < .5 ? t3 : 3 * (t - t2) + t3 - .75);
		}
	};

	private static final EasingFunction LINEAR = new EasingFunction() {
		public double ease(double t) {
			return t;
		}
	};

	private Easing() {
	}

	/**
	 * Returns the named easing function, clamped to [0, 1]. Unknown types are linear, unknown modes "in".
	 *
	 * @param name the type and mode, such as "cubic-in-out"
	 * @param args the parameters of the type: the exponent of "poly", the amplitude and period of "elastic", the
	 *            overshoot of "back"
	 */
	public EasingFunction ease(String name, Object... args) {
		// Splits at the first '-' only: "cubic-in-out" gives type "cubic" and mode "in-out". With
		// no '-' the mode is "in". name must not be null.
		int i = name.indexOf('-');
		String type = i >= 0 ? name.substring(0, i) : name;
		String mode = i >= 0 ? name.substring(i + 1) : "in";
		EasingFunction f = type(type, args);
		// Mode "in", an empty mode and unknown modes leave f unchanged.
		if ("out".equals(mode)) {
			f = reverse(f);
		} else if ("in-out".equals(mode)) {
			f = reflect(f);
		} else if ("out-in".equals(mode)) {
			f = reflect(reverse(f));
		}
		// Clamping makes ease(0) exactly 0 even for "exp", whose raw value at 0 is 2^-10.
		return clamp(f);
	}

	private static EasingFunction type(String type, Object[] args) {
		// args is null when a null array is passed explicitly.
		final int n = args != null ? args.length : 0;
		if ("poly".equals(type)) {
			// The default exponent 1 makes "poly" linear.
			final double e = n > 0 ? ObjectConverter.toDouble(args[0]) : 1;
			return new EasingFunction() {
				public double ease(double t) {
					return Math.pow(t, e);
				}
			};
		} else if ("quad".equals(type)) {
			return new EasingFunction() {
				public double ease(double t) {
					return t * t;
				}
			};
		} else if ("cubic".equals(type)) {
			return new EasingFunction() {
				public double ease(double t) {
					return t * t * t;
				}
			};
		} else if ("sin".equals(type)) {
			return new EasingFunction() {
				public double ease(double t) {
					return 1 - Math.cos(t * Math.PI / 2);
				}
			};
		} else if ("exp".equals(type)) {
			return new EasingFunction() {
				public double ease(double t) {
					return Math.pow(2, 10 * (t - 1));
				}
			};
		} else if ("circle".equals(type)) {
			return new EasingFunction() {
				public double ease(double t) {
					return 1 - Math.sqrt(1 - t * t);
				}
			};
		} else if ("elastic".equals(type)) {
			final double a = n > 0 ? ObjectConverter.toDouble(args[0]) : 1;
			final double p = n > 1 ? ObjectConverter.toDouble(args[1]) : .45;
			// With no arguments s = p/4 = .1125. That equals asin(1/a)·p/2π at a = 1, so the curve
			// starts at 1 + sin(−π/2) = 0.
			final double s = n > 0 ? p / (2 * Math.PI) * Math.asin(1 / a) : p / 4;
			return new EasingFunction() {
				public double ease(double t) {
					return 1 + a * Math.pow(2, -10 * t) * Math.sin((t - s) * 2 * Math.PI / p);
				}
			};
		} else if ("back".equals(type)) {
			double v = n > 0 ? ObjectConverter.toDouble(args[0]) : 0;
			// An overshoot of 0 or NaN falls back to 1.70158, so 0 can't be chosen.
			final double s = v != 0 && !Double.isNaN(v) ? v : 1.70158;
			return new EasingFunction() {
				public double ease(double t) {
					return t * t * ((s + 1) * t - s);
				}
			};
		} else if ("bounce".equals(type)) {
			return new EasingFunction() {
				public double ease(double t) {
					// 7.5625 is 2.75². Each parabola reaches 1 at its segment's start, e.g. t =
					// 1/2.75 gives 1. t is reassigned only locally.
					return t < 1 / 2.75 ? 7.5625 * t * t
							: t < 2 / 2.75 ? 7.5625 * (t -= 1.5 / 2.75) * t + .75
							: t < 2.5 / 2.75 ? 7.5625 * (t -= 2.25 / 2.75) * t + .9375
							: 7.5625 * (t -= 2.625 / 2.75) * t + .984375;
				}
			};
		}
		// "linear" and any unknown type land here, and args are ignored.
		return LINEAR;
	}

	private static EasingFunction reverse(final EasingFunction f) {
		return new EasingFunction() {
			public double ease(double t) {
				// Mirrors the curve through (.5, .5), turning an "in" curve into its "out" form.
				return 1 - f.ease(1 - t);
			}
		};
	}

	private static EasingFunction reflect(final EasingFunction f) {
		return new EasingFunction() {
			public double ease(double t) {
				// The first half runs f at double speed scaled into [0, .5]. The second half is
				// its mirror. Both halves meet at .5 when f(1) = 1.
				return .5 * (t < .5 ? f.ease(2 * t) : 2 - f.ease(2 - 2 * t));
			}
		};
	}

	private static EasingFunction clamp(final EasingFunction f) {
		return new EasingFunction() {
			public double ease(double t) {
				return t <= 0 ? 0 : t >= 1 ? 1 : f.ease(t);
			}
		};
	}
}
