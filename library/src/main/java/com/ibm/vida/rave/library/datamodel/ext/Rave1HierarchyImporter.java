package com.ibm.vida.rave.library.datamodel.ext;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.rave.codegenerator.annotations.JsonObject;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.library.datamodel.DataModel;
import com.ibm.vida.rave.library.datamodel.DataModelDescriptor;
import com.ibm.vida.rave.library.datamodel.DataSetDescriptor;
import com.ibm.vida.rave.library.datamodel.DataSlotDescriptor;

public class Rave1HierarchyImporter extends Rave1Importer
{


	@JsonObject
	public static class ImportData
	{
	    public JSONArray visJSONData;
		public Integer index;
		public String dataSetId;
		public ArrayEx<String> levels;
		public String childrenSlotId;
		public ArrayEx<String> levelKeySlotIds;
		public OMap<String, Object> map;
		public Boolean reverseMap;
	}
	
	
	
	@Override
	public boolean importData(DataModel model, Object data)
	{
		// The cast runs before validation, so an argument of another type throws here. A null
		// passes the cast and is rejected below with 401.
		ImportData idata = (ImportData)data;
		
		// validate
		if (model == null) {
			// No model means nowhere to report an error, so this fails without one.
			return false;
		}
		
		if (idata == null || idata.visJSONData == null || idata.index == null || idata.dataSetId == null || idata.levels == null || idata.levels.size() == 0) {	
			reportError(model, 401, null);	// 401: invalid argument
			return false;
		}
		if (idata.index < 0 || idata.index >= idata.visJSONData.size()) {
			reportError(model, 402, null);	// 402: data index out of range
			return false;
		}
		
		JSONObject raveTable = (JSONObject)idata.visJSONData.get(idata.index);
		if (raveTable == null || raveTable.get("fields") == null) {
			reportError(model, 403, null);	// 403: data invalid at specified index
			return false;
		}
		

		// make sure the requested dataSetId is correct, then retrieve the dataSet specification data
		DataModelDescriptor modelDescriptor = model.getDescriptor();
		DataSetDescriptor setDescriptor = null;
		for (DataSetDescriptor dsd : modelDescriptor.dataSets()) {
			if (idata.dataSetId.equals(dsd.id())) {
				setDescriptor = dsd;
				break;
			}
		}
		if (setDescriptor == null) {
			reportError(model, 404, null);	// 404: invalid dataSet id
			return false;
		}
		// make sure this is really a hierarchy dataSet
		if (!DataSetDescriptor.HIERARCHY.equals(setDescriptor.type())) {
			reportError(model, 406, null);	// 406: invalid dataSet type
			return false;
		}
		
		
		// reverseMap is honoured only when a map is also supplied.
		boolean reversed = (idata.map != null && idata.reverseMap != null && idata.reverseMap);
		OMap<String,ArrayEx<String>> map = makeMap(model, idata.map, reversed, raveTable, setDescriptor);
		if (map == null) {
			return false;
		}
		
		// Retrieve the metadata describing the children that we require for data creation		
		ArrayEx<AccessorInfo> levels = makeLevelsInfo(model, raveTable, idata.levels);
		if (levels == null) {
			return false;
		}
		
		
		// associate the data
		int numFields = ((JSONArray)raveTable.get("fields")).size();
		// The root carries no row data: numFields+2 entries, key null at numFields and children at
		// numFields+1. With 3 fields the root has length 5, key at 3 and children at 4.
		final JSONArray root = makeNode(null, numFields, null);
		
		JSONArray rows = (JSONArray)raveTable.get("rows");
		if (rows != null) {
			final int numRows = rows.size();
			for (int i=0; i<numRows; ++i) {
				JSONArray row = (JSONArray)rows.get(i);
				
				// TODO provide a data-specific function to help determine if the row result is acceptable data
				
				// find a list of key values for this row based on the key lookup value
				ArrayEx<String> keyValues = makeKeyValues(row, levels);
				if (keyValues != null) {
					addNode(root, keyValues, row, numFields);
				}
			}
		}
		
		// attach the data
		model.setData(idata.dataSetId, root);
		
		// attach the requested slots
		boolean result = setSlots(model, setDescriptor, raveTable, map, reversed);

		if (result) {
			final String childrenSlotId = (idata.childrenSlotId != null) ? idata.childrenSlotId : "children";
			SingleValueFunction<Object,Object> childrenAccessor = new SingleValueFunction<Object,Object>() { 
				@Override
				public Object getValue(final Object row)
				{
					if (row instanceof JSONArray) {
						JSONArray children = (JSONArray)getRowValue((JSONArray)row, numFields + 1);
						if (children == null) {
							return null;
						}
						// A new ArrayEx copy is built on each call, so callers never iterate the
						// stored JSONArray directly.
						ArrayEx<Object> r = new ArrayEx<Object>();	// convert to a proper iterable type
						for (Object o : children) {
							r.add(o);
						}
						return r;
					}
					return null;
				}
			};
			// A negative id marks a failed slot. The result turns false, but level key slots are
			// still attempted.
			if (model.setDataSlot(idata.dataSetId, childrenSlotId, DataSlotDescriptor.OBJECT, childrenAccessor) < 0) {
				result = false;
			}

			if (idata.levelKeySlotIds != null) {
				// add a special final accessor slot that, for a given row, returns the value of the leaf-level key value
				// special case, this may return null to indicate that the leaf specifier doesn't have a computable key value
				SingleValueFunction<Object,Object> levelKeyAccessor = new SingleValueFunction<Object,Object>() { 
					@Override
					public Object getValue(Object row)
					{
						if (row instanceof JSONArray) {
							JSONArray r = (JSONArray)row;

							Object o = null;
							// Guards rows shorter than the key column. The root's key is null, so
							// it yields null too.
							if (r.size() > numFields) {
								o = r.get(numFields);
							}
							return o;
						}
						return null;
					}
				};
				// Every listed id gets the same accessor, returning the node's key column.
				for (String key : idata.levelKeySlotIds) {
					if (model.setDataSlot(idata.dataSetId, key, DataSlotDescriptor.STRING, levelKeyAccessor) < 0) {
						result = false;
					}
				}
			}
		}

		return result;
	}
	
	
	
	/*
		Traverse the existing hierarchical data structure, creating any nodes necessary to insert a new row
	*/
	private static void addNode(JSONArray root, ArrayEx<String> keyValues, JSONArray row, int numFields)
	{
		JSONArray currentNode = root;
		int numLevels = keyValues.size();
		for (int levelIndex=0; levelIndex<numLevels; ++levelIndex) {

			// find or create the children array
			JSONArray children = (JSONArray)currentNode.get(numFields+1);
			if (children == null) {
				children = new JSONArray();
				currentNode.set(numFields+1, children);
			}

			// find or create the child node under this node, looking for the value by matching the invisible key column
			JSONArray child = null;
			String keyValue = keyValues.get(levelIndex);
			for (int cnum=0; cnum<children.size(); ++cnum) {
				if (keyValue.equals(((JSONArray)children.get(cnum)).get(numFields))) {
					child = (JSONArray) children.get(cnum);
					break;
				}
			}
			// Only the last level wraps the row. Intermediate nodes are rows of nulls carrying
			// just a key. If a row's full key path already exists, the row is not inserted and the
			// first row for that path stays as the leaf.
			if (child == null) {
				// simply add the current node if it doesn't exist
				child = makeNode((levelIndex == numLevels - 1) ? row : null, numFields, keyValue);
				children.add(child);
			}
			currentNode = child;
		}
	}
	
	

	
	/**
		Create the ordered array of accessor information for constructing the data hierarchy
	*/
	private static ArrayEx<AccessorInfo> makeLevelsInfo(DataModel model, JSONObject raveTable, ArrayEx<String> levels)
	{
		// make an ID lookup map for finding the column ID to be extracted
		OMap<String,Integer> fieldMap = new OMap<String,Integer>();
		JSONArray fields = (JSONArray)raveTable.get("fields");
		for (int i=0; i<fields.size(); ++i) {
			JSONObject field = (JSONObject)fields.get(i);
			// Fields without an id cannot be named as a level and are left out of the lookup.
			String id = (field != null) ? ObjectConverter.toString(field.get("id")) : null;
			if (id != null) {
				fieldMap.put(id, i);
			}
		}
		
		ArrayEx<AccessorInfo> result = new ArrayEx<AccessorInfo>();
		for (String level : levels) {
			Integer index = fieldMap.get(level);
			// The first unknown level aborts the import, reporting that level's name with 407.
			if (index == null) {
				reportError(model, 407, level);	// 407: requested child configuration not found
				return null;
			}
			result.add(makeAccessor((JSONObject)fields.get(index), index));
		}
		return result;
	}
	
	
	
	/**
		Create a list of string value matches defining the hierarchical position of this row in the data hierarchy.
	*/
	private static ArrayEx<String> makeKeyValues(JSONArray row, ArrayEx<AccessorInfo> levels)
	{
		if (row == null) {
			return null;
		}
		
		ArrayEx<String> result = new ArrayEx<String>();
		for (AccessorInfo info : levels) {
			// A null at any level drops the whole row. The caller then skips it rather than
			// placing it partway up the tree.
			Object value = info.accessor.getValue(row);
			if (value == null) {
				return null;
			}
			// Values are stored as strings so they can be matched with equals against a node's key
			// column in addNode.
			result.add(ObjectConverter.toString(value));
		}
		return result;
	}
	
	
	
	/**
		Given an array (or array-like) object, ensure that it is populated to the field count plus the two invisible columns
	 */
	private static JSONArray makeNode(JSONArray array, int numFields, Object keyValue)
	{
		// The leaf node is the input row itself, padded in place. Any values it already had at
		// numFields and numFields+1 are overwritten by the key and children columns.
		JSONArray result = (array != null) ? array : new JSONArray();
		// make sure we have enough entries, plus two invisible columns: the keyValue column and the children column
		int targetLength = numFields + 2;
		while (result.size() < targetLength) {
			result.add(null);
		}
		result.set(numFields, keyValue);
		// Any children column already at this index is reset to null. addNode fills it in later.
		result.set(numFields+1, null);	// ensure that the children entry exists, will be modified later
		
		return result;
	}
	
	
	

}
