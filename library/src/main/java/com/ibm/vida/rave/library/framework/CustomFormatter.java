package com.ibm.vida.rave.library.framework;

/**
 * A user formatter of the values a bundle shows (axis ticks, legends, labels...).
 */
public abstract class CustomFormatter
{
	/**
	 * @param context the selection context, if any
	 * @param value the value to format
	 * @param index the index of the value
	 * @param groupIndex the group index of the value
	 * @param info what is formatted (type, role, format and data slot entries)
	 * @param simplified true to leave out uncommon facets (e.g. the hours of a date)
	 * @return the formatted value
	 */
	public abstract String getValue(Object context, Object value, int index, int groupIndex, CustomFormatInfo info, boolean simplified);
}
