/*
 * Holds one instance of a data model: one data set per set descriptor, reached by position or by
 * id, and a flag telling whether anything changed since it was last cleared. Id lookups go through
 * existingDataSet and dataslot, which report error 106 for an unknown set and 107 for an unknown
 * slot through Library.error and return null. The methods taking ids then return null, false or -1
 * instead of throwing. DataSetImpl calls back into dataModelDataChanged whenever its data is set.
 */
package com.ibm.vida.rave.library.datamodel.internal;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.library.Library;
import com.ibm.vida.rave.library.datamodel.DataModel;
import com.ibm.vida.rave.library.datamodel.DataModelDescriptor;
import com.ibm.vida.rave.library.datamodel.DataSet;
import com.ibm.vida.rave.library.datamodel.DataSetDescriptor;
import com.ibm.vida.rave.library.datamodel.DataSlot;
import com.ibm.vida.rave.library.datamodel.DataSlotEntry;
import com.ibm.vida.rave.library.service.LibraryError;

import java.util.List;

public final class DataModelImpl implements DataModel
{
	private final DataModelDescriptor _descriptor;
	private final ArrayEx<DataSet> _datasets = new ArrayEx<DataSet>();
	private final OMap<String, DataSetImpl> _datasetMap = new OMap<String, DataSetImpl>();

	// set whenever data, slots or entries change, cleared by the controller once the view is reset
	private boolean _dataUpdated = true;

	public DataModelImpl(DataModelDescriptor descriptor)
	{
		_descriptor = descriptor;
		// The list keeps descriptor order while the map gives lookup by id; each set gets this
		// model so it can raise the change flag and report errors.
		for (DataSetDescriptor setDescriptor : descriptor.dataSets())
		{
			DataSetImpl set = new DataSetImpl(setDescriptor, this);
			_datasets.add(set);
			_datasetMap.put(setDescriptor.id(), set);
		}
	}

	public DataModelDescriptor getDescriptor()
	{
		return _descriptor;
	}

	public DataSet dataset(String id)
	{
		return _datasetMap.get(id);
	}

	public ArrayEx<DataSet> datasets()
	{
		return _datasets;
	}

	public boolean validate()
	{
		boolean ok = true;
		// Every set is validated, without stopping at the first failure, so each invalid set
		// reports its own error.
		for (String id : _datasetMap.keySet())
		{
			if (!_datasetMap.get(id).validate())
				ok = false;
		}
		return ok;
	}

	public DataSlot dataslot(String dataSetId, String dataSlotId)
	{
		DataSet set = existingDataSet(dataSetId);
		if (set == null)
			return null;
		DataSlot slot = set.slot(dataSlotId);
		// The error path reads model.set.slot, e.g. "m.s.x" for slot x of set s in model m.
		if (slot == null)
			error(LibraryError.create(107, _descriptor.id() + "." + dataSetId + "." + dataSlotId));
		return slot;
	}

	public boolean setData(String dataSetId, Object data)
	{
		DataSet set = existingDataSet(dataSetId);
		if (set == null)
			return false;
		set.data(data);
		return true;
	}

	public boolean clearData(String dataSetId)
	{
		// Clearing goes through setData, so it also marks the model as updated and reports an
		// unknown set.
		return setData(dataSetId, null);
	}

	public Object getData(String dataSetId)
	{
		DataSet set = existingDataSet(dataSetId);
		// Null means either an unknown set, which was reported, or a set that holds no data.
		return set != null ? set.data() : null;
	}

	public int setDataSlot(String dataSetId, String dataSlotId, String type, SingleValueFunction<Object, Object> accessor, List<Object> domain)
	{
		DataSlot slot = dataslot(dataSetId, dataSlotId);
		if (slot == null)
			return -1;
		// Each call pushes a new entry onto the slot; the result is its index among the slot's
		// entries, e.g. 0 for the first, or -1 when the slot is unknown or the entry is not valid.
		DataSlotEntry entry = slot.push().type(type).accessor(accessor).domain(domain);
		if (!entry.isValid())
			return -1;
		return slot.entries().indexOf(entry);
	}

	public int setDataSlot(String dataSetId, String dataSlotId, String type, SingleValueFunction<Object, Object> accessor)
	{
		return setDataSlot(dataSetId, dataSlotId, type, accessor, null);
	}

	public boolean clearDataSlot(String dataSetId, String dataSlotId)
	{
		DataSlot slot = dataslot(dataSetId, dataSlotId);
		if (slot == null)
			return false;
		slot.clear();
		return true;
	}

	public DataSlotEntry getDataSlotValue(String dataSetId, String dataSlotId)
	{
		DataSlot slot = dataslot(dataSetId, dataSlotId);
		return slot != null ? slot.entry() : null;
	}

	public ArrayEx<DataSlotEntry> getDataSlotValues(String dataSetId, String dataSlotId)
	{
		DataSlot slot = dataslot(dataSetId, dataSlotId);
		return slot != null ? slot.entries() : null;
	}

	public void error(LibraryError error)
	{
		Library.error(error);
	}

	/**
	 * @return true if data, slots or entries changed since the flag was last cleared
	 */
	public boolean dataUpdated()
	{
		return _dataUpdated;
	}

	public void dataUpdated(boolean updated)
	{
		_dataUpdated = updated;
	}

	/**
	 * Package-private hook called by DataSetImpl whenever a set's data is replaced or cleared.
	 */
	final void dataModelDataChanged()
	{
		_dataUpdated = true;
	}

	private DataSet existingDataSet(String dataSetId)
	{
		DataSet set = dataset(dataSetId);
		if (set == null)
			error(LibraryError.create(106, _descriptor.id() + "." + dataSetId));
		return set;
	}
}
