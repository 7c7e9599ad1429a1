package com.ibm.vida.rave.library.framework;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.library.datamodel.DataSlotEntry;

/**
 * Describes what a {@link CustomFormatter} is asked to format.
 */
public interface CustomFormatInfo
{
	/**
	 * @return the kind of text formatted, e.g. "axis-label", "legend-label", "element-label"
	 */
	public String type();

	/**
	 * @return the role of the formatted text, e.g. "ROLE_X1", "ROLE_Y1" or "ROLE_NONE"
	 */
	public String role();

	/**
	 * @return the default format the bundle would use, or "none"
	 */
	public String format();

	/**
	 * @return the data slot entries the formatted values come from
	 */
	public ArrayEx<DataSlotEntry> entries();
}
