package com.ibm.vida.rave.library.datamodel;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.library.service.LibraryError;

import java.util.List;

/**
 * DataModels are the containing body for all data and functions that will access or operate on said data.
 * DataModels are comprised of
 * <ul>
 * 	<li>One or more DataSets, each of which contain</li>
 *  <li>One or more DataSlots, each of which are described by</li>
 * </ul>
 */
public interface DataModel 
{


	/**
	 * Retrieve the descriptor that describes this data model
	 * @return	the descriptor for this data model, including all data that it can describe
	 */
	public DataModelDescriptor getDescriptor();

	/**
	 * Retrieve the DataSet matching this unique id
	 * @param id	The id of the DataSet to be retrieved
	 * @return		the requested DataSet
	 */
	public DataSet dataset(String id);

	/**
	 * Retrieve an array of the DataSets contained in this DataModel
	 * @return	an array of DataSets
	 */
	public ArrayEx<DataSet> datasets();
	
	/**
	 * Trigger validation for this data model
	 * @return true	if this data model is valid and all required data and mappings are available and valid
	 */
	public boolean validate();
	
	
	/**
	 * Retrieve the requested DataSlot
	 * @param dataSetId
	 * @param dataSlotId
	 * 
	 * @return	the data slot, or null if the requested DataSet or DataSlot is not found
	 */
	@Deprecated
	public DataSlot dataslot(String dataSetId, String dataSlotId);

	/**
	 * Associate the provided data with the DataSet identified by dataSetId
	 * 
	 * @param dataSetId	the id of the DataSet to attach data to
	 * @param data		the data to be attached
	 * @return	true if successful, false if the DataSet is not found or if validation fails
	 */
	@Deprecated
	public boolean setData(String dataSetId, Object data);
	
	/**
	 * Reset (e.g., remove) any data associated with this DataSet
	 * @param dataSetId	the id of the DataSet to clear
	 * @return	true if successful or false if the requested DataSet is not found
	 */
	@Deprecated
	public boolean clearData(String dataSetId);
	
	/**
	 * Retrieve the data associated with this data set. May be null if no data has been associated
	 * with this data set.
	 * 
	 * @param dataSetId	The DataSet to retrieve
	 * @return	The associated data
	 */
	@Deprecated
	public Object getData(String dataSetId);
	

	// TODO move API to DataSlot
	/**
	 * Push data and accessor into a slot identified by dataSetId/dataSlotId
	 * @param dataSetId		id of the data set for this slot (acceptable values for each slot are in the datamodel descriptor)
	 * @param dataSlotId	id of the data slot for this slot
	 * @param type			type of the data to be provided
	 * @param accessor		an accessor used to obtain data specific to this data slot
	 * @param domain		the domain or range of data for this slot
	 * @return				id of the new dataSlotEntry
	 */
	@Deprecated
	public int setDataSlot(String dataSetId, String dataSlotId, String type, SingleValueFunction<Object,Object> accessor, List<Object> domain);

	/**
	 * Push data and accessor into a slot identified by dataSetId/dataSlotId
	 * @param dataSetId		id of the data set for this slot (acceptable values for each slot are in the datamodel descriptor)
	 * @param dataSlotId	id of the data slot for this slot
	 * @param type			type of the data to be provided
	 * @param accessor		an accessor used to obtain data specific to this data slot
	 * @return				id of the new dataSlotEntry
	 */
	@Deprecated
	public int setDataSlot(String dataSetId, String dataSlotId, String type, SingleValueFunction<Object,Object> accessor);
	
	//TODO clearDataSlot by searching for id in local entry list
	/**
	 * Clear a data slot at location dataSetId/dataSlotId
	 * @param dataSetId		id of the data set to be cleared
	 * @param dataSlotId	id of the data slot to be cleared
	 * @return				true if successful, or false if a data slot can't be found at that location
	 */
	@Deprecated
	public boolean clearDataSlot(String dataSetId, String dataSlotId);
	
	//TODO should always require an id that correponds to a dataSlotEntryId
	/**
	 * Retrieve an entry from a dataSlot located at dataSetId/dataSlotId
	 * @param dataSetId		id of the data set
	 * @param dataSlotId	id of the data slot
	 * @return	the data entry identified by the parameters, or null if not found
	 */
	@Deprecated
	public DataSlotEntry getDataSlotValue(String dataSetId, String dataSlotId);
	
	//TODO should use dataslot ID (array based), or at least a filter function to grab subsets
	/**
	 * Get all data entries accessible by dataSetId/dataSlotId
	 * @param dataSetId
	 * @param dataSlotId
	 * @return array of data slot entries
	 */
	@Deprecated
	public ArrayEx<DataSlotEntry> getDataSlotValues(String dataSetId, String dataSlotId);
	
	
	/**
	 * Report an error that occurred during the use or configuration of this data model
	 * 
	 * @param error	the error
	 */
	public void error(LibraryError error);


}
