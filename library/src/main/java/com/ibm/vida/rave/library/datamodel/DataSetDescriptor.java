package com.ibm.vida.rave.library.datamodel;

import com.ibm.vida.rave.core.collections.ArrayEx;

/**
 * Describe a possible {@link DataSet} that can be used by a {@link DataModel}
 * </p>
 * Essentially, this includes all of the DataSlots that can be accessed by a Module or the UiElements that it contains
 *	
 */
public abstract class DataSetDescriptor
{

	/**
	 * Values returned by cardinality(). They are cardinality strings, not numbers: "0..1" means at
	 * most one result, "1" exactly one.
	 */
	public static final String OPTIONAL = "0..1";
	public static final String REQUIRED = "1";
	/**
	 * Values returned by type(). Rave1HierarchyImporter rejects a data set with error 406 unless
	 * type() equals HIERARCHY exactly, compared case-sensitively.
	 */
	public static final String TABULAR = "tabular";
	public static final String HIERARCHY = "hierarchy";

	
	/**
	 * Retrieve the id of this dataset descriptor. The id must be unique and case-sensitive. Must not contain spaces or
	 * other invalid characters.
	 * 
	 * @return			the id
	 */
	public abstract String id();
	
	/**
	 * Retrieve the human-friendly label for this dataset.
	 * 
	 * @return			the label
	 */
	public abstract String label();
	
	/**
	 * Retrieve the human-friendly description for this dataset
	 * 
	 * @return			the description
	 */
	public abstract String description();

	/**
	 * Retrieve a set of tags associated with this dataset
	 * @return	the tags
	 */
	public abstract ArrayEx<String> tags();
	
	
	/**
	 * Retrieve an icon for this dataSet
	 * @return a symbolic icon ("search", "mail", etc.) or a direct url to a svg graphic
	 */
	public abstract Object icon();
	
	
	// indicate the cardinality of this data set, whether results from the set are optional, required, etc.
	public abstract String cardinality();
	
	//the type of dataSet (tabular, hierarchy)
	public abstract String type();
	

	// copy all inspector data
	public abstract DataSetDescriptor copy();
	
	
	// contained data
	
	/**
	 * An array of the DataSlotDescriptors in this DataSet
	 * @return	cloned array of DataSlotDescriptors, one for each DataSlot accessible by this DataSet
	 */
	public abstract ArrayEx<DataSlotDescriptor> dataSlots();
	

}
