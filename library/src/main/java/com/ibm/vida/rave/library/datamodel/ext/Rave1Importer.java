/*
 * Imports one table of a decoded JSON data description into the slots of a DataModel data set. A
 * subclass's importData calls makeMap to match the table's field ids to the set's slot ids, then
 * calls setSlots. setSlots clears every slot of the set and pushes one entry per matched
 * field/slot pair. Each entry's accessor comes from makeAccessor, which picks a conversion from
 * the field's categories or unit and reads the value at the field's position in a row array.
 * Mapping failures are logged through reportError with code 405.
 */
package com.ibm.vida.rave.library.datamodel.ext;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.rave.codegenerator.annotations.JsonObject;
import com.ibm.rave.codegenerator.annotations.SwiftMethodOverload;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.internal.collections.OSet;
import com.ibm.vida.rave.core.nativeImpl.time.Date;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.library.datamodel.DataModel;
import com.ibm.vida.rave.library.datamodel.DataSetDescriptor;
import com.ibm.vida.rave.library.datamodel.DataSlotDescriptor;
import com.ibm.vida.rave.library.datamodel.internal.DataSlotEntryImpl;
import com.ibm.vida.rave.library.service.ErrorDispatcher;

public abstract class Rave1Importer implements DataImporter {

	@Override
	@SwiftMethodOverload(skipParameters = 2)
	abstract public boolean importData (DataModel model, Object data);

	/** Builds an input=>output field mapping
	 * 
	 * @param map Mapping between Vis data source entry and column ID
	 * @param raveTable Pointer to the structured decoded from JSON representation of the data source entry
	 * @param setDescriptor The target data set descriptor
	 * @return The mapping from column identifier to a set of data slot/field identifiers
	 */
	@SuppressWarnings("serial")
	protected static OMap<String, ArrayEx<String>> makeMap (DataModel model,
														   OMap<String, Object> map,
														   boolean reversed,
														   JSONObject raveTable,
														   DataSetDescriptor setDescriptor){
		// Without reversal, keys are field ids and values are slot ids. When reversed, keys are
		// slot ids and values are field ids. With no map at all, each field whose id equals a slot
		// id maps to a list holding only itself.
		OMap<String, ArrayEx<String>> result = new OMap<String, ArrayEx<String>>();
		OSet<String> valueSet = new OSet<String>();
		for (DataSlotDescriptor s: setDescriptor.dataSlots()){
			valueSet.add(s.id());
		}
		OSet<String> keySet = new OSet<String>();
		// "fields" is cast and sized without a null check, so the caller must have confirmed it
		// exists, as Rave1TableImporter does.
		JSONArray fields = (JSONArray)raveTable.get("fields");
		int nFields = fields.size();
		for (int i = 0; i < nFields; i++){
			JSONObject field = (JSONObject)fields.get(i);
			if (field == null)
				continue;
			String id = ObjectConverter.asString(field.get("id"));
			if (id == null)
				continue;
			// With an explicit map, field ids are only collected here for validation below;
			// identity matches are made only when map is null.
			if (map != null)
				keySet.add(id);
			else if (valueSet.contains(id)){
				ArrayEx<String> values = new ArrayEx<String>();
				values.add(id);
				result.put(id, values);
			}
		}
		if (map == null)
			return result;
		// if reversed, we'll be working on the inverse of the map,
		// so permute keySet and valueSet 
		if (reversed){
			OSet<String> t = keySet;
			keySet = valueSet;
			valueSet = t;
		}
		for (String key: map.keySet()){
			// A field-keyed map may name unknown fields, which are skipped, but a reversed map
			// naming a slot the set lacks is an error. Example: fields a,b, slots x,y and map
			// {a:"x", c:"y"} give {a:[x]}, since c is not a field.
			if (!keySet.contains(key)){
				if (reversed){
					reportError(model, 405, key);
					return null;
				} else
					continue;
			}
			ArrayEx<String> values = mapEntries(key, map);
			// A key whose map value is null is dropped from the result.
			if (values == null)
				continue;
			for (String value: values)
				// values are only checked for a non-reversed map
				if (!valueSet.contains(value)){
					// In reversed mode, unknown field ids stay in the stored list; slotToField
					// later skips them.
					if (reversed)
						continue;
					reportError(model, 405, value);
					return null;
				}
			result.put(key, values);
		}
		return result;
	}

	@SuppressWarnings("unchecked")
	private static ArrayEx<String> mapEntries(String key, OMap<String, Object> map){
		Object o = map.get(key);
		if (o != null){
			if (o instanceof String){
				ArrayEx<String> result = new ArrayEx<String>();
				result.add(ObjectConverter.asString(o));
				return result;
			}
			return (ArrayEx<String>) o;
		}
		return null;
	}

	protected static boolean setSlots(final DataModel model,
										final DataSetDescriptor dataSet,
										final JSONObject raveTable,
										final OMap<String,ArrayEx<String>> map,
										final boolean reversed){
		String dataSetId = dataSet.id();
		// Every slot of the set is cleared before any pushing, including slots the mapping never
		// names.
		for (DataSlotDescriptor dsd: dataSet.dataSlots())
			model.clearDataSlot(dataSetId, dsd.id());
		return reversed ? slotToField(model, dataSetId, raveTable, map) : fieldToSlot(model, dataSetId, raveTable, map);
	}

	/**
	 * Walks fields in table order, so entries within a slot follow field order. One accessor is
	 * built per field and shared by all the slots it maps to. Returns false at the first invalid
	 * entry, leaving entries already pushed in place.
	 */
	private static boolean fieldToSlot (final DataModel model, final String dataSetId, final JSONObject raveTable, final OMap<String,ArrayEx<String>> map){
		JSONArray fields = (JSONArray)raveTable.get("fields");
		int nFields = fields.size();
		for (int i = 0; i < nFields; i++){
			JSONObject fieldSpec = (JSONObject)fields.get(i);
			if (fieldSpec == null)
				continue;
			String fieldId = ObjectConverter.asString(fieldSpec.get("id"));
			ArrayEx<String> values = map.get(fieldId);
			if (values == null)
				continue;
			AccessorInfo info = makeAccessor(fieldSpec, i);
			for (String slotId: values){
				DataSlotEntryImpl slotEntry = ((DataSlotEntryImpl)model.dataset(dataSetId).slot(slotId).push())
						.type(info.type)
						.accessor(info.accessor)
						.label(info.label);
				if (!slotEntry.isValid())
					return false;
			}
		}
		return true;
	}

	/**
	 * Entries within a slot follow the order of the field ids listed for that slot. Ids with no
	 * matching field are skipped.
	 */
	private static boolean slotToField (final DataModel model, final String dataSetId, final JSONObject raveTable, final OMap<String,ArrayEx<String>> map){
		OMap<String,AccessorInfo> fieldsMap = new OMap<String,AccessorInfo>();
		OSet<String> fieldIdSet = new OSet<String>();
		JSONArray fields = (JSONArray)raveTable.get("fields");
		int nFields = fields.size();
		for (int i = 0; i < nFields; i++){
			JSONObject field = (JSONObject)fields.get(i);
			if (field == null)
				continue;
			String id = ObjectConverter.asString(field.get("id"));
			if (id == null)
				continue;
			// Fields are indexed by id because the map names them by id, while i is kept as the
			// field's position in each row.
			fieldsMap.put(id, makeAccessor(field, i));
			fieldIdSet.add(id);
		}
		for (String slotId: map.keySet()){
			ArrayEx<String> fieldIds = map.get(slotId);
			for (String fieldId: fieldIds){
				AccessorInfo info = fieldsMap.get(fieldId);
				if (info == null)
					continue;
				DataSlotEntryImpl slotEntry = ((DataSlotEntryImpl)model.dataset(dataSetId).slot(slotId).push())
						.type(info.type)
						.accessor(info.accessor)
						.label(info.label);
				if (!slotEntry.isValid())
					return false;
			}
		}
		return true;
	}

	@JsonObject
	protected final static class AccessorInfo {
		public String type;
		@SuppressWarnings("rawtypes")
		public SingleValueFunction<Object, Object> accessor;
		public String label;
	}

	@SuppressWarnings("rawtypes")
	protected static AccessorInfo makeAccessor(JSONObject fieldSpec, int fieldIndex){
		JSONArray categories = (JSONArray)fieldSpec.get("categories");
		String unit = ObjectConverter.asString(fieldSpec.get("unit"));
		AccessorInfo info;
		// A categories list takes precedence over unit, and an absent or unrecognised unit falls
		// back to numeric. Timestamps are seconds and dates are days, both scaled to milliseconds;
		// for example, date value 2 becomes 172800000 ms.
		if (categories != null)
			info = makeCategoriesAccessor(fieldIndex, categories);
		else if ("categorical".equals(unit))
			info = makeCategoricalAccessor(fieldIndex);
		else if ("timestamp".equals(unit))
			info = makeDateAccessor(fieldIndex, 1000);
		else if ("date".equals(unit))
			info = makeDateAccessor(fieldIndex, 86400000);
		else if ("string".equals(unit))
			info = makeStringAccessor(fieldIndex);
		else if ("object".equals(unit))
			info = makeObjectAccessor(fieldIndex);
		else
			info = makeNumericAccessor(fieldIndex);
		info.label = ObjectConverter.asString(fieldSpec.get("label"));
		return info;
	}

	protected static Object getRowValue (JSONArray row, int fieldIndex){
		// A null row or a row shorter than the field position yields null instead of an index
		// error.
		return row == null || fieldIndex >= row.size() ? null : row.get(fieldIndex);
	}

	private static AccessorInfo makeCategoriesAccessor(final int fieldIndex, final JSONArray categories){
		AccessorInfo result = new AccessorInfo();
		result.type = "string";
		result.accessor = new SingleValueFunction<Object,Object>(){
			@Override
			public Object getValue(Object row) {
				if (!(row instanceof JSONArray))
					return null;
				Number v = ObjectConverter.asDouble(getRowValue((JSONArray)row, fieldIndex));
				if (v == null)
					return null;
				// The stored value is rounded to the nearest index into categories. For example,
				// 1.6 rounds to 2 and returns categories[2] as a string, while an index outside
				// the list gives null.
				int ix = ObjectConverter.toInt(Math.round(v.doubleValue()));
				return ix >= 0 && ix < categories.size() ?
						ObjectConverter.toString(categories.get(ix)) : null;
			}};
		return result;
	}

	@SuppressWarnings("rawtypes")
	private static AccessorInfo makeCategoricalAccessor(final int fieldIndex){
		AccessorInfo result = new AccessorInfo();
		result.type = "string";
		result.accessor = new SingleValueFunction<Object,Object>(){
			@Override
			public Object getValue(Object row) {
				Number v = ObjectConverter.asDouble(getRowValue((JSONArray)row, fieldIndex));
				if (v == null)
					return null;
				int ix = ObjectConverter.toInt(Math.round(v.doubleValue()));
				// The rounded code itself is returned as text, e.g. 2.4 becomes "2"; negative
				// codes give null.
				return ix < 0 ? null : "" + ix;
			}};
		return result;
	}

	private static AccessorInfo makeDateAccessor(final int fieldIndex, final long msPer){
		AccessorInfo result = new AccessorInfo();
		result.type = "date";
		result.accessor = new SingleValueFunction<Object,Object>(){
			@Override
			public Object getValue(Object row) {
				if (!(row instanceof JSONArray))
					return null;
				Number v = ObjectConverter.asDouble(getRowValue((JSONArray)row, fieldIndex));
				// Multiplying before truncating to long keeps fractional units: timestamp 1.5
				// gives 1500 ms.
				return v != null ? new Date((long)(v.doubleValue()*msPer)) : null;
			}};
		return result;
	}

	private static AccessorInfo makeStringAccessor(final int fieldIndex){
		AccessorInfo result = new AccessorInfo();
		result.type = "string";
		result.accessor = new SingleValueFunction<Object,Object>(){
			@Override
			public Object getValue(Object row) {
				if (!(row instanceof JSONArray))
					return null;
				Object v = getRowValue((JSONArray)row, fieldIndex);
				return v != null ? ObjectConverter.toString(v) : null;
			}};
		return result;
	}

	private static AccessorInfo makeObjectAccessor(final int fieldIndex){
		AccessorInfo result = new AccessorInfo();
		// Returns the same raw row value as the numeric accessor; only the type tag differs.
		result.type = "object";
		result.accessor = new SingleValueFunction<Object,Object>(){
			@Override
			public Object getValue(Object row) {
				if (!(row instanceof JSONArray))
					return null;
				return getRowValue((JSONArray)row, fieldIndex);
			}};
		return result;
	}

	private static AccessorInfo makeNumericAccessor(final int fieldIndex){
		AccessorInfo result = new AccessorInfo();
		result.type = "numeric";
		result.accessor = new SingleValueFunction<Object,Object>(){
			@Override
			public Object getValue(Object row) {
				if (!(row instanceof JSONArray))
					return null;
				return getRowValue((JSONArray)row, fieldIndex);
			}};
		return result;
	}

	protected static void reportError(DataModel model, int code, String location){
		// Logs to the shared ErrorDispatcher instance with the code and location. The callers then
		// return false or null themselves.
		ErrorDispatcher.INSTANCE.logError(code, location);
	}


}
