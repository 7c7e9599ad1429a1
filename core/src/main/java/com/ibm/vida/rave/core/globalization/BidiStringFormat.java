package com.ibm.vida.rave.core.globalization;

import com.ibm.vida.rave.core.internal.nativeImpl.globalization.BidiProcess;
import com.ibm.vida.rave.core.locale.FormatSpecifier;
import com.ibm.vida.rave.core.locale.LocaleObject;
import com.ibm.vida.rave.core.selector.ValueFunction;

public final class BidiStringFormat implements FormatSpecifier
{
	/**
	 * BidiStringFormatter compares against these codes when deciding which embedding marks to add.
	 */
	public static final int RTL = 1;

	public static final int LTR = 0;

	public static final int UNKNOWN = -1;

	@SuppressWarnings("unused")
	private final LocaleObject locale;

	public BidiStringFormat(LocaleObject locale)
	{
		this.locale = locale;
	}

	/**
	 * Creates a bidirectional conversion minichain element. A minichain element is a function that can be
	 * added to chains for data binding.
	 *
	 * @return bidirectional element
	 */
	public BidiStringFormatter create()
	{
		return new BidiStringFormatter();
	}

	/**
	 * equivalent to create(), here for the interface conformance
	 *
	 * @return the new bidi format object
	 */
	@Override
	public ValueFunction<Object, String> create(String format)
	{
		// The format argument is ignored, and every call returns a new formatter with default
		// settings.
		return create();
	}

	/**
	 * Samples the string and determines its overall direction.
	 *
	 * @return LTR, RTL, or UNKNOWN
	 */
	public int determineDirection(String s)
	{
		return BidiProcess.determineDirection(s);
	}

}
