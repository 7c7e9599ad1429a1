package com.ibm.vida.rave.library.datamodel.ext;

import com.ibm.vida.rave.library.datamodel.DataModel;

/**
 * DataImporters are objects that can accept raw data objects and perform processing and setup on a 
 * submitted {@link DataModel} to translate the raw data into a contained DataSet.
 *
 */
public interface DataImporter
{

	/**
	 * Given the provided raw data, as processed by this DataImporter, attach the
	 * converted data to the provided {@link DataModel}.
	 * 
	 * @param model	the DataModel to accept the provided data
	 * @param data	the data to be imported into the DataModel
	 * @return	true if successful, or false if the data can't be imported
	 */
	public boolean importData(DataModel model, Object data);
	
	
}
