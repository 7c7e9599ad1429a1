/*
 * Shifts one color in equal RGB steps until its contrast with a fixed color reaches a target
 * ratio, using weighted relative luminance and the (L1+0.05)/(L2+0.05) contrast formula.
 * updateColor first computes both luminances. If even pure white or black cannot reach the target,
 * it returns whichever of them contrasts more. Otherwise it walks the color darker or lighter, and
 * if it hits an extreme first, it restarts from the starting color going the other way.
 */
package com.ibm.vida.rave.core.internal.color;

import com.ibm.vida.rave.core.color.Colors;
import com.ibm.vida.rave.core.color.RGB;

public final class ContrastShift {
	private static final double DEFAULT_RATIO = 4.5d;
	private static final int STEP = 25;
	private static final int MAX_RATIO = 21;
	private static final int MIN_RATIO = 1;
	private static final RGB BLACK = Colors.newRGB(0, 0, 0);
	private static final RGB WHITE = Colors.newRGB(0xff, 0xff, 0xff);

	private static final double BLACK_LUMINANCE = 0d;
	private static final double WHITE_LUMINANCE = 1d;

	private ContrastShift() {

	}

	public static RGB updateColor(RGB staticColor, RGB nonStaticColor) {
		return updateColor(staticColor, nonStaticColor, DEFAULT_RATIO);
	}

	public static RGB updateColor(RGB staticColor, RGB nonStaticColor, double ratio) {

		double shiftingLuminance = getLuminance(nonStaticColor);
		double staticLuminance = getLuminance(staticColor);
		double currentRatio = calculateRatio(shiftingLuminance, staticLuminance);
		double appliedRatio = ratio;
		RGB appliedColor = nonStaticColor;

		// A target outside the 1 to 21 range that the formula can produce is replaced by 4.5.
		if (appliedRatio < MIN_RATIO || appliedRatio > MAX_RATIO) {
			appliedRatio = DEFAULT_RATIO;
		}

		double maxRatioWhite = calculateRatio(WHITE_LUMINANCE, staticLuminance);
		double maxRatioBlack = calculateRatio(BLACK_LUMINANCE, staticLuminance);

		// we cannot reach the contrast ratio needed, instead of spinning, just pick the best option
		if (maxRatioWhite < appliedRatio && maxRatioBlack < appliedRatio) {
			return maxRatioWhite > maxRatioBlack ? WHITE : BLACK;
		}

		// Each step adds or subtracts 25 on every channel, negative when moving darker; a shifting
		// luminance below the static one moves darker.
		int step = STEP * (moveDarker(shiftingLuminance, staticLuminance) ? -1 : 1);

		while (currentRatio < appliedRatio) {
			appliedColor = shiftColor(appliedColor, step);
			shiftingLuminance = getLuminance(appliedColor);
			currentRatio = calculateRatio(shiftingLuminance, staticLuminance);
			// On reaching full white or black luminance without meeting the target, restart from
			// the original color and walk in the opposite direction.
			if ((shiftingLuminance >= WHITE_LUMINANCE || shiftingLuminance <= BLACK_LUMINANCE)
					&& currentRatio < appliedRatio) {
				appliedColor = nonStaticColor;
				step = step * -1;
			}
		}

		return appliedColor;
	}

	private static boolean moveDarker(double shiftingLuminance, double staticLuminance) {
		boolean darker = true;
		if (shiftingLuminance == staticLuminance) {
			// With equal luminances, move darker when at or above 0.5, otherwise lighter.
			darker = (shiftingLuminance - 0.5) >= 0;
		} else if (shiftingLuminance > staticLuminance) {
			darker = false;
		}
		return darker;
	}

	public static double getLuminance(RGB color) {
		return 0.2126 * adjustColor((color.getR() / 255.0)) + 0.7152 * adjustColor((color.getG() / 255.0))
				+ 0.0722 * adjustColor((color.getB() / 255.0));
	}

	private static double adjustColor(double colorShade) {
		double shade = 0d;
		if (colorShade <= 0.03928) {
			shade = colorShade / 12.92;
		} else {
			shade = Math.pow(((colorShade + 0.055) / 1.055), 2.4);
		}
		return shade;
	}

	private static RGB shiftColor(RGB c, int step) {
		int red = Math.max(0, Math.min(c.getR() + step, 0xff));
		int green = Math.max(0, Math.min(c.getG() + step, 0xff));
		int blue = Math.max(0, Math.min(c.getB() + step, 0xff));
		return Colors.newRGB(red, green, blue);
	}

	/**
	 * Puts the brighter luminance on top so the ratio is at least 1; white against black gives
	 * 1.05 / 0.05 = 21.
	 */
	private static double calculateRatio(double l1, double l2) {
		if (l1 >= l2) {
			return (l1 + 0.05) / (l2 + 0.05);
		} else {
			return (l2 + 0.05) / (l1 + 0.05);
		}
	}
}
