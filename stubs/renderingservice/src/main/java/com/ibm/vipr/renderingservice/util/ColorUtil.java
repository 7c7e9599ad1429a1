/*
 * Stand-in (stubs/) for the rendering-service host API type ColorUtil: creates IRSColor values
 * from components or from CSS colour text, and holds the named colours.
 */
package com.ibm.vipr.renderingservice.util;

import com.ibm.vipr.renderingservice.api.IRSColor;

import java.util.Locale;

public final class ColorUtil {

	/** The CSS basic named colours, and transparent. */
	public enum Named {
		black(0, 0, 0),
		silver(192, 192, 192),
		gray(128, 128, 128),
		white(255, 255, 255),
		maroon(128, 0, 0),
		red(255, 0, 0),
		purple(128, 0, 128),
		fuchsia(255, 0, 255),
		green(0, 128, 0),
		lime(0, 255, 0),
		olive(128, 128, 0),
		yellow(255, 255, 0),
		navy(0, 0, 128),
		blue(0, 0, 255),
		teal(0, 128, 128),
		aqua(0, 255, 255),
		transparent(0, 0, 0, 0);

		public final IRSColor color;

		Named(final int _r, final int _g, final int _b) {
			this(_r, _g, _b, 1);
		}

		Named(final int _r, final int _g, final int _b, final double _a) {
			color = new RSColor(_r, _g, _b, _a);
		}
	}

	private ColorUtil() {
	}

	/** @return the opaque colour of the given components (each 0..255) */
	public static IRSColor rgb(final int _r, final int _g, final int _b) {
		return new RSColor(_r, _g, _b, 1);
	}

	/**
	 * Parses CSS colour text: "#rgb", "#rrggbb", "rgb(r, g, b)", "rgba(r, g, b, a)" or one of the
	 * Named colours.
	 * @throws IllegalArgumentException if the text is none of these
	 */
	public static IRSColor parse(final String _css) {
		final String css = _css.trim().toLowerCase(Locale.ROOT);
		try {
			if (css.startsWith("#") && (css.length() == 4 || css.length() == 7)) {
				final boolean shortForm = css.length() == 4;
				final int[] rgb = new int[3];
				for (int i = 0; i < 3; i++) {
					rgb[i] = shortForm ? Integer.parseInt(css.substring(1 + i, 2 + i), 16) * 17
						: Integer.parseInt(css.substring(1 + 2 * i, 3 + 2 * i), 16);
				}
				return new RSColor(rgb[0], rgb[1], rgb[2], 1);
			}
			final int open = css.indexOf('(');
			if (open > 0 && css.endsWith(")")) {
				final String function = css.substring(0, open).trim();
				final String[] args = css.substring(open + 1, css.length() - 1).split(",");
				if (function.equals("rgb") && args.length == 3 || function.equals("rgba") && args.length == 4) {
					final int r = Integer.parseInt(args[0].trim());
					final int g = Integer.parseInt(args[1].trim());
					final int b = Integer.parseInt(args[2].trim());
					return new RSColor(r, g, b, args.length == 4 ? Double.parseDouble(args[3].trim()) : 1);
				}
			}
			return Named.valueOf(css).color;
		} catch (final IllegalArgumentException e) {
			throw new IllegalArgumentException("Not a colour: \"" + _css + "\"", e);
		}
	}

	private static final class RSColor implements IRSColor {
		private final int r;
		private final int g;
		private final int b;
		private final double a;

		RSColor(final int _r, final int _g, final int _b, final double _a) {
			r = clamp(_r);
			g = clamp(_g);
			b = clamp(_b);
			a = Math.max(0, Math.min(1, _a));
		}

		private static int clamp(final int _component) {
			return Math.max(0, Math.min(255, _component));
		}

		@Override
		public int getRed() {
			return r;
		}

		@Override
		public int getGreen() {
			return g;
		}

		@Override
		public int getBlue() {
			return b;
		}

		@Override
		public double getAlpha() {
			return a;
		}

		@Override
		public String toString() {
			if (a >= 1)
				return String.format("#%02x%02x%02x", r, g, b);
			return "rgba(" + r + ", " + g + ", " + b + ", " + NumberUtil.toString(a) + ")";
		}

		@Override
		public boolean equals(final Object _other) {
			if (!(_other instanceof IRSColor))
				return false;
			final IRSColor other = (IRSColor) _other;
			return r == other.getRed() && g == other.getGreen() && b == other.getBlue()
				&& Double.compare(a, other.getAlpha()) == 0;
		}

		@Override
		public int hashCode() {
			return ((r * 31 + g) * 31 + b) * 31 + Double.hashCode(a);
		}
	}
}
