package com.ibm.vida.rave.bundles.utilities;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.color.HSL;
import com.ibm.vida.rave.core.color.RGB;

public class ColorUtil {

	/**
	 * Calculate contrast color given a background and item to contrast
	 */
	public static Object getContrastColor(Object bg, Object fg) {
		double contrastRatio = getContrastRatio(bg, fg);
		// 4.5 is the WCAG AA minimum ratio for normal text. A foreground meeting it is returned
		// unchanged.
		if (contrastRatio < 4.5) {
			// Does not satisfy WCAG AA checks
			HSL bgHSL = Rave.hsl(bg);
			HSL fgHSL = Rave.hsl(fg);
			// Weighted brightness of the background, from 0 for black to about 0.99 for white.
			double brightness = 0.33*(Rave.rgb(bg).getR()/255f) + 0.5*(Rave.rgb(bg).getG()/255f) + 0.16*(Rave.rgb(bg).getB()/255f);
			if (brightness > 0.5) {
				if (bgHSL.getL() > 0.5) {
					// Hue and saturation are kept and only lightness changes. For example, a
					// background lightness of 0.8 caps the foreground lightness at 0.4.
					return Rave.hsl(fgHSL.getH(), fgHSL.getS(), Math.min(fgHSL.getL(), bgHSL.getL() - 0.4));
				} else {
					return Rave.hsl(fgHSL.getH(), fgHSL.getS(), Math.min(fgHSL.getL(), 0.1));
				}
			} else {
				if (bgHSL.getL() < 0.5) {
					return Rave.hsl(fgHSL.getH(), fgHSL.getS(), Math.max(fgHSL.getL(), bgHSL.getL() + 0.4));
				} else {
					return Rave.hsl(fgHSL.getH(), fgHSL.getS(), Math.max(fgHSL.getL(), 0.9));
				}
			}
		} else {
			return fg;
		}
	}

	/**
	 * Get contrast color given labelColor
	 */
	public static Object getContrastColor(Object labelColor) {
		RGB labelRGB = Rave.rgb(labelColor);
		return labelRGB.contrastShift(21);
	}

	/**
	 * Get contrast ratio from two colors
	 * 1.0 is no contrast, higher values mean more contrast
	 */
	public static double getContrastRatio(Object colorA, Object colorB) {
		double foregroundLuminance = Rave.rgb(colorA).getLuminance();
		double backgroundLuminance = Rave.rgb(colorB).getLuminance();
		// The lighter luminance is always divided by the darker, so argument order does not
		// matter. White on black gives 1.05 / 0.05 = 21.
		double contrastRatio = foregroundLuminance >= backgroundLuminance ? (foregroundLuminance + 0.05) / (backgroundLuminance + 0.05) : (backgroundLuminance + 0.05) / (foregroundLuminance + 0.05);
		return contrastRatio;
	}
}
