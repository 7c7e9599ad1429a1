package com.ibm.vida.rave.library.datamodel;

import com.ibm.vida.rave.core.collections.ArrayEx;

/**
 * DataSets represent a collection of data that will be used by a {@link UiElement}. Each UiElement
 * must be declared with one or more DataSets, which it will then access and use by various data slot 
 * mappings and accessors
 * </p>
 * The relationship between DataSet and UiElements is "many-many", meaning any number of UiElements
 * can declare the same DataSet.
 * </p>
 * DataSets are described via a {@link DataSetDescriptor}
 *
 */
public interface DataSet
{


	/**
	 * Get the DataSetDescriptor that describes this DataSet
	 * @return	the DataSetDescriptor
	 */
	public DataSetDescriptor descriptor();


	/**
	 * Retrieve a specific {@link DataSlot} from this DataSet
	 * @param id	the id of the data slot
	 * @return the data slot
	 */
	public DataSlot slot(String id);
	

	/**
	 * Retrieve all DataSlots that have been set within this DataSet
	 * @return array of DataSlots that have been set on this DataSet
	 */
	public ArrayEx<DataSlot> slots();
	
	
	
	// the actual data stuff
	
	
	/**
	 * Retrieve the data associated with this data set. May be null if no data has been associated
	 * with this data set.
	 * @return	The associated data
	 */
	public Object data();

	/**
	 * Associate the provided data with this DataSet
	 * @param data		the data to be attached
	 * @return			this DataSet
	 */
	public DataSet data(Object data);
	
	/**
	 * Reset (e.g., remove) any data associated with this DataSet
	 * @return	this DataSet
	 */
	public DataSet clear();
	

}
