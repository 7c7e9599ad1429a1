package com.ibm.vida.rave.library.datamodel;

import com.ibm.vida.rave.core.collections.ArrayEx;

/**
 * Describe one or more {@link DataSet}s that are accessed/managed by a {@link DataModel}
 * </p>
 *	
 */
public interface DataModelDescriptor
{


	/**
	 * Retrieve the id of this data model descriptor. The id must be unique and case-sensitive. Must not contain spaces or
	 * other invalid characters and should include a prefix representing namespace : <nameSpace.dataModelId>
	 * 
	 * @return			the id
	 */
	public String id();
	
	/**
	 * Retrieve the human-friendly label for this data model.
	 * 
	 * @return			the label
	 */
	public String label();
	
	/**
	 * Retrieve the human-friendly description for this data model
	 * 
	 * @return 			the description
	 */
	public String description();

	/**
	 * Retrieve a set of tags associated with this data model
	 * @return	the tags
	 */
	public ArrayEx<String> tags();
	
	
	
	
	// contained data
	

	/**
	 * Get an array of DataSetDescriptors describing the DataSets that this DataModel can accept and access
	 * @return	cloned array of DataSetDescriptors, one for each DataSet accepted by this DataModel
	 */
	public ArrayEx<DataSetDescriptor> dataSets();


}
