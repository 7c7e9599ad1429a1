/*
 * Checks colour parsing from names, short and long hex, rgb() with percentages and hsl(). It also
 * checks formatting back to hex and halfway and end points of RGB, generic and HSL interpolation.
 */
package com.ibm.vida.rave.core.color;

import static org.junit.Assert.assertEquals;

import com.ibm.vida.rave.core.Rave;

import org.junit.Test;

/** d3.rgb / d3.hsl parsing and formatting, and colour interpolation. */
public class ColorTest {

	/**
	 * Joins the channels into one string so a failure shows all three at once, with the colour's
	 * own formatting as the message.
	 */
	private static void assertRgb(final int r, final int g, final int b, final RGB c) {
		assertEquals(c.toString(), r + "," + g + "," + b, c.getR() + "," + c.getG() + "," + c.getB());
	}

	@Test
	public void parseAndInterpolate() {
		assertRgb(70, 130, 180, Rave.rgb("steelblue"));
		assertEquals("#4682b4", Rave.rgb("steelblue").toString());
		// Each digit of a three-digit hex is doubled: f to ff is 255, 8 to 88 is 136, 0 stays 0.
		assertRgb(255, 136, 0, Rave.rgb("#f80"));
		assertRgb(18, 52, 86, Rave.rgb("#123456"));
		// percentages scale by 2.55 and round: 40% -> 102
		assertRgb(102, 0, 255, Rave.rgb("rgb(40%, 0%, 100%)"));
		// Hue 120 at full saturation and half lightness is pure green.
		assertRgb(0, 255, 0, Rave.rgb("hsl(120, 100%, 50%)"));
		assertEquals(120.0, Rave.hsl("#00ff00").getH(), 1e-9);
		// Halfway from (255, 0, 0) to (0, 0, 255) each changing channel is 127.5, which rounds to
		// 128, that is 80 in hex.
		assertEquals("#800080", Rave.interpolateRgb.create("red", "blue").interpolate(0.5).toString());
		// the generic interpolator recognises colour strings
		assertEquals("#800080", Rave.interpolate.create("red", "#0000ff").interpolate(0.5).toString());
		assertEquals("#0000ff", Rave.interpolateHsl.create("red", "blue").interpolate(1).toString());
	}
}
