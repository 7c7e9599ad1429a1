/*
 * Holds the data of one data set and its slots, one DataSlotImpl per slot descriptor, and keeps
 * its owning model informed: replacing or clearing the data raises the model's change flag, and
 * validation failures are reported through the model's error method.
 */
package com.ibm.vida.rave.library.datamodel.internal;

import com.ibm.rave.codegenerator.annotations.SwiftWeak;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.library.datamodel.DataSet;
import com.ibm.vida.rave.library.datamodel.DataSetDescriptor;
import com.ibm.vida.rave.library.datamodel.DataSlot;
import com.ibm.vida.rave.library.datamodel.DataSlotDescriptor;
import com.ibm.vida.rave.library.service.LibraryError;

public final class DataSetImpl implements DataSet
{
	/**
	 * Back-reference to the owning model, marked weak for the Swift generator since the model also
	 * holds this set.
	 */
	@SwiftWeak
	private final DataModelImpl _dataModel;
	private final DataSetDescriptor _descriptor;
	private final ArrayEx<DataSlot> _slots = new ArrayEx<DataSlot>();
	private final OMap<String, DataSlotImpl> _slotMap = new OMap<String, DataSlotImpl>();
	private Object _data;

	DataSetImpl(DataSetDescriptor descriptor, DataModelImpl dataModel)
	{
		_descriptor = descriptor;
		_dataModel = dataModel;
		for (DataSlotDescriptor slotDescriptor : descriptor.dataSlots())
		{
			DataSlotImpl slot = new DataSlotImpl(slotDescriptor, dataModel, this);
			_slots.add(slot);
			_slotMap.put(slotDescriptor.id(), slot);
		}
	}

	public DataSetDescriptor descriptor()
	{
		return _descriptor;
	}

	public DataSlot slot(String id)
	{
		return _slotMap.get(id);
	}

	public ArrayEx<DataSlot> slots()
	{
		return _slots;
	}

	public Object data()
	{
		return _data;
	}

	public DataSet data(Object data)
	{
		// Any replacement, including null from clear, marks the model as updated; returning this
		// allows chaining.
		_data = data;
		_dataModel.dataModelDataChanged();
		return this;
	}

	public DataSet clear()
	{
		return data(null);
	}

	/*
	 * A data set is valid when it holds data (or is optional and empty) and its slots are valid.
	 */
	final boolean validate()
	{
		// An empty required set fails with error 109 naming model.set; an empty optional set
		// passes without its slots being checked.
		if (_data == null)
		{
			if (DataSetDescriptor.REQUIRED.equals(_descriptor.cardinality()))
			{
				_dataModel.error(LibraryError.create(109, _dataModel.getDescriptor().id() + "." + _descriptor.id()));
				return false;
			}
			return true;
		}
		boolean ok = true;
		// All slots are checked, not stopping at the first failure, so every slot is validated
		// even after one fails.
		for (String id : _slotMap.keySet())
		{
			if (!_slotMap.get(id).validate())
				ok = false;
		}
		return ok;
	}
}
