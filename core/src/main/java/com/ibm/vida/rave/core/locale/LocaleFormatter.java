/*
 * Bundles the number, time and bidirectional-text formatters, each built from the same locale
 * object when the bundle is constructed.
 */
package com.ibm.vida.rave.core.locale;

import com.ibm.vida.rave.core.globalization.BidiStringFormat;

public class LocaleFormatter {
	public final NumberFormat numberFormat;
	public final TimeFormat timeFormat;
	public final BidiStringFormat bidiStringFormat;
	
	public LocaleFormatter (LocaleObject locale) {
		numberFormat = new NumberFormat(locale);
		timeFormat = new TimeFormat(locale);
		bidiStringFormat = new BidiStringFormat(locale);
	}
 
}
