/*
 * Each case builds a formatter from a d3 v3 specifier and formats one number. The cases cover
 * grouping with fixed decimals, SI prefixes, percentages, significant digits, and a forced sign
 * with width padding.
 */
package com.ibm.vida.rave.core.locale;

import static org.junit.Assert.assertEquals;

import com.ibm.vida.rave.core.Rave;

import org.junit.Test;

/** d3.format (v3): grouping and fixed precision, SI prefixes, percentages, significant digits. */
public class NumberFormatTest {

	/**
	 * Calls the formatter through getValue with no node and index 0.
	 */
	private static String format(final String specifier, final double value) {
		return Rave.format.create(specifier).getValue(null, value, 0, 0);
	}

	@Test
	public void formats() {
		assertEquals("1,234,567.89", format(",.2f", 1234567.891));
		assertEquals("-1,234.50", format(",.2f", -1234.5));
		assertEquals("1.5k", format("s", 1500));
		assertEquals("1.23M", format(".3s", 1234567));
		// 0.00042 is 420 × 10⁻⁶, hence the micro prefix.
		assertEquals("420µ", format("s", 0.00042));
		assertEquals("12%", format("%", 0.123));
		assertEquals("12.3%", format(".1%", 0.1234));
		// With .3r, three significant digits are kept: 0.0012345 becomes 0.00123.
		assertEquals("0.00123", format(".3r", 0.0012345));
		// A forced sign with width 5 right-aligns with spaces: two spaces, then +42.
		assertEquals("  +42", format("+5d", 42));
	}
}
