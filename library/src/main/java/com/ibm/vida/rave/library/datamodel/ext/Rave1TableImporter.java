/*
 * Imports one table, chosen by index from an array of decoded JSON tables, into a tabular data set
 * of a DataModel. importData checks its input, gets a field/slot mapping from makeMap, stores the
 * table's rows as the set's data, and then binds slots through setSlots. Each failed check logs
 * its own error code and returns false.
 */
package com.ibm.vida.rave.library.datamodel.ext;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.rave.codegenerator.annotations.JsonObject;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.library.datamodel.DataModel;
import com.ibm.vida.rave.library.datamodel.DataModelDescriptor;
import com.ibm.vida.rave.library.datamodel.DataSetDescriptor;

public class Rave1TableImporter extends Rave1Importer {

	@JsonObject
	public static class ImportData {
		public JSONArray visJSONData;
		public Integer index;
		public String dataSetId;
		public OMap<String, Object> map;
		public Boolean reverseMap;
	}

	/**	Imports the data from a table entry of the Vis JSON data
	 */
	@Override
	public boolean importData(DataModel model, Object x) {
		ImportData data = (ImportData)x;
		if (model == null)
			return false;
		//  checking for necessary prerequisites first

		if (data == null 
				|| data.visJSONData == null
				|| data.index == null
				|| data.dataSetId == null){
			// Checks run in a fixed order: 401 for missing input, 402 for an index out of range,
			// 403 for a table without fields, 404 for an unknown data set, and 406 for a
			// non-tabular set.
			reportError(model, 401, null);
			return false;
		}
		int index = data.index;
		if (index < 0 || index >= data.visJSONData.size()){
			reportError(model, 402, null);
			return false;
		}
		JSONObject raveTable = (JSONObject)data.visJSONData.get(index);
		if (raveTable == null
				|| raveTable.get("fields") == null){
			reportError(model, 403, null);
			return false;
		}

		DataModelDescriptor modelDescriptor = model.getDescriptor();
		DataSetDescriptor setDescriptor = null;
		for (DataSetDescriptor dsd: modelDescriptor.dataSets())
			if (data.dataSetId.equals(dsd.id())){
				setDescriptor = dsd;
				break;
			}
		if (setDescriptor == null){
			reportError(model, 404, null);
			return false;
		}

		if (!"tabular".equals(setDescriptor.type())){
			reportError(model, 406, null);
			return false;
		}

		boolean reversed = data.map != null && data.reverseMap != null && data.reverseMap;
		OMap<String, ArrayEx<String>> map = makeMap(model, data.map, reversed, raveTable, setDescriptor);
		// A null mapping means makeMap has already logged a 405 error.
		if (map == null)
			return false;

		ArrayEx<Object> rows = new ArrayEx<Object>();
		//  Create array used as target for data slot accessors
		JSONArray specRows = (JSONArray)raveTable.get("rows");
		if (specRows != null){
			int len = specRows.size();
			for (int i = 0; i < len; i++)
				rows.add(specRows.get(i));
		}
		// Rows are stored before slots are bound, so a false result from setSlots comes after the
		// data is already set. A table without "rows" gives an empty data set.
		model.setData(data.dataSetId, rows);

		return setSlots(model, setDescriptor, raveTable, map, reversed);

	}


}
