/*
 * Holds the entries assigned to one data slot and reports slot-level errors to the data model. A
 * required slot starts with one entry that uses the descriptor's first data type and a default
 * accessor reading the field named after the slot id. push keeps single-valued slots to one entry
 * and, for hidden slots, returns an entry without storing it. validate checks the required-entry
 * rule and then each entry.
 */
package com.ibm.vida.rave.library.datamodel.internal;

import com.ibm.json.java.JSONObject;
import com.ibm.rave.codegenerator.annotations.SwiftWeak;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.library.datamodel.DataSlot;
import com.ibm.vida.rave.library.datamodel.DataSlotDescriptor;
import com.ibm.vida.rave.library.datamodel.DataSlotEntry;
import com.ibm.vida.rave.library.service.LibraryError;

public final class DataSlotImpl implements DataSlot
{
	@SwiftWeak
	private final DataModelImpl _dataModel;
	@SwiftWeak
	private final DataSetImpl _dataSet;
	private final DataSlotDescriptorImpl _descriptor;
	private final ArrayEx<DataSlotEntry> _entries;
	private final String _errorLocation;
	private String _overrideLabel;

	DataSlotImpl(DataSlotDescriptor descriptor, DataModelImpl dataModel, DataSetImpl dataSet)
	{
		_descriptor = (DataSlotDescriptorImpl)descriptor;
		_dataModel = dataModel;
		_dataSet = dataSet;
		_entries = new ArrayEx<DataSlotEntry>();

		// Like an entry's qualified id but without the index; used for the missing-entry error.
		_errorLocation =
			( _dataModel != null ? _dataModel.getDescriptor().id() : "null" ) +
			"." +
			( _dataSet != null ? _dataSet.descriptor().id() : "null" ) +
			"." +
			_descriptor.id();

		// Initialize one entry with a default accessor if the DataSlot is required
		if (((DataSlotDescriptorImpl)descriptor).isRequired())
		{
			// Seeding calls the entry setters, which notify the data model, so a data model must
			// be present here.
			String defaultType = descriptor.dataTypes().get(0);
			_entries.add( new DataSlotEntryImpl(_descriptor, _dataModel, _dataSet, this, 0).type(defaultType).accessor(makeDefaultAccessor(descriptor.id(), defaultType)) );
		}
	}

	public void overrideLabel(String label) {
		_overrideLabel = label;
	}

	public String overrideLabel() {
		return _overrideLabel;
	}

	public DataSlotDescriptor descriptor()
	{
		return _descriptor;
	}

	public final DataSlotEntry push()
	{
		// If adding a new entry to a single entry data slot, clear in order to be idempotent.
		if (!_descriptor.isMultiple())
		{
			clear();
		}

		// The index is the current size, so after the clear in a single-valued slot it is always
		// 0, while a multiple slot holding two entries gives index 2.
		DataSlotEntry e = new DataSlotEntryImpl(_descriptor, _dataModel, _dataSet, this, _entries.size());
		// A hidden slot hands back a detached entry: it is not stored and no change is signalled.
		if (!_descriptor.isHidden())
		{
			_entries.push(e);
			_dataModel.dataModelDataChanged();
		}
		return e;
	}

	public int size()
	{
		return _entries.size();
	}

	public ArrayEx<DataSlotEntry> entries()
	{
		return _entries;
	}

	public DataSlotEntry entry()
	{
		return _entries.length() > 0 ? _entries.get(0) : null;
	}

	public DataSlotEntry entry(int index)
	{
		// Indexes at or past the end give null.
		return _entries.length() > index ? _entries.get(index) : null;
	}

	public final DataSlot clear()
	{
		_entries.clear();
		_dataModel.dataModelDataChanged();
		return this;
	}

	private static final SingleValueFunction<Object, Object> /* VALUE_ACCESSOR */ makeDefaultAccessor(final String dataslotId, final String type)
	{
		// Numeric, string and date values are converted, and any other type returns the raw field.
		// Each accessor needs a JSONObject datum and gives null for a null datum or a missing
		// field.
		if ("numeric".equals(type)) {
			return new SingleValueFunction<Object, Object>()
			{
				public Object getValue(Object data)
				{
					if (data == null)
					{
						return null;
					}
					Object v = ((JSONObject)data).get(dataslotId);
					return v == null ? null : ObjectConverter.toDouble(v);
				}
			};
		}
		if ("string".equals(type)) {
			return new SingleValueFunction<Object, Object>()
			{
				public Object getValue(Object data)
				{
					if (data == null)
					{
						return null;
					}
					Object v = ((JSONObject)data).get(dataslotId);
					return v == null ? null : ObjectConverter.toString(v);
				}
			};
		}
		if ("date".equals(type)) {
			return new SingleValueFunction<Object, Object>()
			{
				public Object getValue(Object data)
				{
					if (data == null)
					{
						return null;
					}
					Object v = ((JSONObject)data).get(dataslotId);
					return v == null ? null : ObjectConverter.toDate(v);
				}
			};
		}
		return new SingleValueFunction<Object, Object>()
		{
			public Object getValue(Object data)
			{
				return data == null ? null : ((JSONObject)data).get(dataslotId);
			}
		};
	}


	final boolean validate()
	{
		boolean OK = true;

		if (_descriptor.isRequired() && _entries.size() == 0)
		{
			_dataModel.error(LibraryError.create(110, _errorLocation));
			OK = false;
		}

		// Every entry is checked even after a failure, so all errors are reported in one pass.
		for (DataSlotEntry entry : _entries)
		{
			if (!((DataSlotEntryImpl)entry).validate())
			{
				OK = false;
			}
		}

		return OK;
	}

}
