/*
 * Stores the type, role, format and data slot entries given to a custom formatter in final fields,
 * and the accessors return them as stored.
 */
package com.ibm.vida.rave.library.framework.internal;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.library.datamodel.DataSlotEntry;
import com.ibm.vida.rave.library.framework.CustomFormatInfo;

public final class CustomFormatInfoImpl implements CustomFormatInfo
{
	private final String _type;
	private final String _role;
	private final String _format;
	private final ArrayEx<DataSlotEntry> _entries;

	public CustomFormatInfoImpl(String type, String role, String format, ArrayEx<DataSlotEntry> entries)
	{
		_type = type;
		_role = role;
		_format = format;
		// A null entries list is replaced by a new empty one, so entries() never returns null.
		_entries = entries != null ? entries : new ArrayEx<DataSlotEntry>();
	}

	/**
	 * Makes the info for the values of a single data slot entry (none if the entry is null).
	 */
	public static CustomFormatInfoImpl makeForEntry(String type, String role, String format, DataSlotEntry entry)
	{
		// The list is built even for a null entry, which gives an empty, non-null entries list.
		ArrayEx<DataSlotEntry> entries = new ArrayEx<DataSlotEntry>();
		if (entry != null)
			entries.add(entry);
		return new CustomFormatInfoImpl(type, role, format, entries);
	}

	@Override
	public String type()
	{
		return _type;
	}

	@Override
	public String role()
	{
		return _role;
	}

	@Override
	public String format()
	{
		return _format;
	}

	@Override
	public ArrayEx<DataSlotEntry> entries()
	{
		return _entries;
	}
}
