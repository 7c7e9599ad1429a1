/*
 * Exposes one shared instance whose format is the default locale's bidi string format, read when
 * that instance is created.
 */
package com.ibm.vida.rave.core.globalization;

import com.ibm.vida.rave.core.locale.Locale;

/**
 * Globalization API for Bidi text processing
 *
 */
public final class Bidi
{
	public final BidiStringFormat format = Locale.getInstance().getDefault().bidiStringFormat;

	private Bidi()
	{

	}

	public static final Bidi INSTANCE = new Bidi();
}
