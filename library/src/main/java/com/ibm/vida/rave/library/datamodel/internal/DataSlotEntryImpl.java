/*
 * Represents one entry of a data slot: its type, value accessor, domain, label and unit. Setters
 * report rejected input to the data model as a library error tagged with the qualified id, and
 * they raise a bad-value flag that isValid reads once. Accepted changes call dataModelDataChanged.
 * validate rechecks the stored type and accessor against the descriptor's current data types.
 */
package com.ibm.vida.rave.library.datamodel.internal;

import com.ibm.rave.codegenerator.annotations.SwiftWeak;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.library.datamodel.DataModel;
import com.ibm.vida.rave.library.datamodel.DataSet;
import com.ibm.vida.rave.library.datamodel.DataSlot;
import com.ibm.vida.rave.library.datamodel.DataSlotEntry;
import com.ibm.vida.rave.library.service.LibraryError;

import java.util.List;

public final class DataSlotEntryImpl implements DataSlotEntry
{
	@SwiftWeak
	private final DataModelImpl _dataModel;
	@SwiftWeak
	private final DataSetImpl _dataSet;
	@SwiftWeak
	private final DataSlotImpl _dataSlot;

	private final int _dataSlotIndex;

	private final DataSlotDescriptorImpl _descriptor;

	/**
	 * Shaped like "model.set.slot[index]", with "null" for any missing owner, e.g. "m.s.x[2]".
	 */
	private final String _qualifiedId;

	private String _type;
	private SingleValueFunction<Object, Object> _accessor;
	private List<Object> _domain;

	private String _label;

	private String _unit;

	/**
	 * Set by a rejected setter call and cleared by isValid.
	 */
	private boolean _badValue;
	private boolean _explicit = false;

	DataSlotEntryImpl(DataSlotDescriptorImpl descriptor, DataModelImpl dataModel, DataSetImpl dataSet, DataSlotImpl dataSlot, int index)
	{
		_dataModel = dataModel;
		_dataSet = dataSet;
		_dataSlot = dataSlot;
		_dataSlotIndex = index;

		_descriptor = descriptor;

		_qualifiedId =
			( _dataModel != null ? _dataModel.getDescriptor().id() : "null" ) +
			"." +
			( _dataSet != null ? _dataSet.descriptor().id() : "null" ) +
			"." +
			( _dataSlot != null ? _dataSlot.descriptor().id() : "null" ) +
			"[" + _dataSlotIndex + "]";

		_type = null;
		_accessor = null;
		_domain = null;
		_label = null;
		_unit = null;
		_badValue = false;
	}

	public DataModel dataModel() {
		return _dataModel;
	}

	public DataSet dataSet() {
		return _dataSet;
	}
	public DataSlot dataSlot() {
		return _dataSlot;
	}
	
	public final String type()
	{
		return _type;
	}

	public final DataSlotEntryImpl type(String type)
	{
		// A rejected type leaves the previous one in place: null reports code 111, and a type the
		// descriptor does not allow reports 108.
		if (type == null)
		{
			_dataModel.error(LibraryError.create(111, _qualifiedId));
			_badValue = true;
		}
		else if (!_descriptor.isValidType(type))
		{
			_dataModel.error(LibraryError.create(108, _qualifiedId));
			_badValue = true;
		}
		else		
		{
			_type = type;
			_dataModel.dataModelDataChanged();
		}
		return this;
	}

	public final SingleValueFunction<Object, Object> /* VALUE_ACCESSOR */accessor()
	{
		return _accessor;
	}

	public final DataSlotEntryImpl accessor(SingleValueFunction<Object, Object> accessor)
	{
		if (accessor == null)
		{
			_dataModel.error(LibraryError.create(111, _qualifiedId));
			_badValue = true;
		}
		else
		{
			_accessor = accessor;
			_dataModel.dataModelDataChanged();
		}
		return this;
	}

	public final List<Object> domain()
	{
		return _domain;
	}

	public final DataSlotEntry domain(List<Object> domain)
	{
		// An empty list is stored as null, and explicit is reset to false on every call.
		if (domain != null && domain.size() == 0)
		{
			_domain = null;
		}
		else
		{
			_domain = domain;
		}
		_explicit = false;
		_dataModel.dataModelDataChanged();
		return this;
	}

	public final DataSlotEntry domain(List<Object> domain, boolean explicit)
	{
		// The one-argument overload resets explicit, so the flag must be set after it.
		DataSlotEntry entry = domain(domain);
		_explicit = explicit;
		return entry;
	}
	
	public String label() {
		return _label;
	}

	public DataSlotEntryImpl label(String label) {
		_label = label;
		_dataModel.dataModelDataChanged();
		return this;
	}

	public String unit() {
		return _unit;
	}
	
	public DataSlotEntry unit(String unit) {
		_unit = unit;
		_dataModel.dataModelDataChanged();
		return this;
	}
	
	public final Object getValue(Object data)
	{
		// Returns null when no accessor has been set.
		return _accessor != null ? _accessor.getValue(data) : null;
	}

	public final boolean isValid()
	{
		// Reading the flag clears it, so a second call returns true unless another setter was
		// rejected in between.
		boolean b = !_badValue;
		_badValue = false;
		return b;
	}

	public String qualifiedId()
	{
		return _qualifiedId;
	}

	/**
	 * Uses the same error codes as the setters. A type accepted earlier can fail here if the
	 * descriptor's configured data types have changed since.
	 */
	final boolean validate()
	{
		if (_type == null || _accessor == null)
		{
			_dataModel.error(LibraryError.create(111, _qualifiedId));
			return false;
		}

		if (!_descriptor.isValidType(_type))
		{
			_dataModel.error(LibraryError.create(108, _qualifiedId));
			return false;
		}

		return true;
	}

	public boolean explicit() {
		return _explicit;
	}

}
