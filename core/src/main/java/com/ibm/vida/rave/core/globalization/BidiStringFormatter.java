package com.ibm.vida.rave.core.globalization;

import com.ibm.rave.codegenerator.annotations.SwiftMethodOverload;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.internal.globalization.AbstractNumericShaper;
import com.ibm.vida.rave.core.internal.globalization.BidiStringDirection;
import com.ibm.vida.rave.core.internal.globalization.NumericShaperFactory;
import com.ibm.vida.rave.core.internal.nativeImpl.Lang;
import com.ibm.vida.rave.core.internal.nativeImpl.globalization.BidiProcess;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.selector.ValueFunction;

import java.util.List;

public class BidiStringFormatter implements ValueFunction<Object, String>
{
	/**
	 * The default string direction code.
	 */
	private int dir = 4;

	/**
	 * The numericShaping property selects the scheme for selecting shaped forms from the default mapping.
	 */
	private String numericShapingValue = ""; //$NON-NLS-1$

	/**
	 * The defaultNumericContext property selects the numeric context that is used when no digit mapping is
	 * specified
	 */
	private String defaultNumericContext = ""; //$NON-NLS-1$

	/**
	 * The digitMappingList property selects the digit mapping
	 */
	private ArrayEx<String> digitMappingList = new ArrayEx<String>();

	public final BidiStringFormatter direction(String s)
	{
		dir = BidiStringDirection.parse(s);
		return this;
	}

	public final String direction()
	{
		return BidiStringDirection.toString(dir);
	}

	/**
	 * Sets the scheme for numeric shaping. The value is stored in lower case; null turns numeric shaping off.
	 *
	 * @param s
	 *            The scheme for the numeric shaping.
	 *
	 * @return this formatter
	 */
	public BidiStringFormatter numericShaping(String s)
	{
		// The initial value is an empty string, not null, so shaping runs until null is set here.
		numericShapingValue = s != null ? s.toLowerCase() : null;
		return this;
	}

	public String numericShaping()
	{
		return numericShapingValue;
	}

	public BidiStringFormatter defaultContext(String s)
	{
		defaultNumericContext = s;
		return this;
	}

	public String defaultContext()
	{
		return defaultNumericContext;
	}

	/**
	 * Sets the digit mapping list used for numeric shaping.
	 *
	 * @param list
	 *            The list of digit mappings.
	 *
	 * @return this formatter
	 */
	public BidiStringFormatter digitMapping(List<String> list) {
		// The list is copied into a new array, so later changes to it do not reach this formatter.
		// A null list throws NullPointerException.
		String[] array = list.toArray(new String[0]);
		digitMappingList = Lang.toArray(array);
		return this;
	}

	/**
	 * Sets a single digit mapping used for numeric shaping.
	 *
	 * @param s
	 *            The digit mapping.
	 *
	 * @return this formatter
	 */
	public BidiStringFormatter digitMapping(String s) {
		digitMappingList = new ArrayEx<String>(new String[]{s});
		return this;
	}

	public ArrayEx<String> digitMapping()
	{
		// When no mapping was set, the default context stands in as a one-element list. A null
		// context leaves the empty list.
		if(digitMappingList.size() == 0 && defaultNumericContext != null)
		{
			return new ArrayEx<String>(new String[]{defaultNumericContext});
		}

		return digitMappingList;
	}

	/**
	 * converts the binding source
	 */
	@Override
	@SwiftMethodOverload(overloads = "String")
	public String getValue(Object context, Object string, int index, int groupIndex)
	{
		String bidiString = ObjectConverter.toString(string);

		if(numericShapingValue != null)
		{
			// A new shaper is built on every call from the current settings, so setter changes
			// apply to the next value.
			AbstractNumericShaper shaper = NumericShaperFactory.create(this);
			bidiString = shaper.shape(bidiString);
		}

		// A local copy keeps the auto-detect code 3 in dir for later calls. Direction is detected
		// on the already shaped text.
		int textDirection = this.dir;

		// direction code 3 means the direction is taken from the text itself
		if(textDirection == 3)
		{
			// An UNKNOWN result matches neither branch below, so the text is returned without
			// marks.
			textDirection = BidiProcess.determineDirection(bidiString);
		}

		// wrap in LRE/RLE ... PDF embedding marks
		if(textDirection == BidiStringFormat.LTR)
		{
			// For example, "abc" in LTR becomes U+202A, "abc", U+202C.
			bidiString = '\u202a' + bidiString + '\u202c';
		}
		else if(textDirection == BidiStringFormat.RTL)
		{
			bidiString = '\u202b' + bidiString + '\u202c';
		}

		return bidiString;
	}
}
