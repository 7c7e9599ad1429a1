/*
 * Runs the Rave1 importers, looked up on Library as "rave1" and "rave1hierarchy", on the same
 * one-table JSON and into SmallBundle's data model. The table importer fills a set whose rows are
 * read through each slot's entry. The hierarchy importer groups the rows by the listed levels into
 * nodes reached through the "children" slot, each named by "key". It copies the table's value
 * field into the "size" slot.
 */
package com.ibm.vida.rave.library.framework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.library.Library;
import com.ibm.vida.rave.library.datamodel.DataModel;
import com.ibm.vida.rave.library.datamodel.DataSet;
import com.ibm.vida.rave.library.datamodel.DataSlotEntry;
import com.ibm.vida.rave.library.datamodel.ext.Rave1HierarchyImporter;
import com.ibm.vida.rave.library.datamodel.ext.Rave1TableImporter;

import java.util.List;

import org.junit.Test;

/**
 * The Rave1 table and hierarchy importers turn a Rave1 data table into a data set: its rows (or tree) and a slot entry
 * per field reading that field of a row.
 */
public class Rave1ImportersTest {

	/**
	 * One table with three fields; region holds indexes into its categories, so 0 stands for North
	 * and 1 for South, as the hierarchy test asserts.
	 */
	private static final String TABLE = "[{\"fields\": ["
			+ "{\"id\": \"region\", \"label\": \"Region\", \"categories\": [\"North\", \"South\"]},"
			+ "{\"id\": \"category\", \"label\": \"City\", \"unit\": \"string\"},"
			+ "{\"id\": \"value\", \"label\": \"Sales\"}],"
			+ "\"rows\": [[0, \"Oslo\", 5], [0, \"Bergen\", 7], [1, \"Rome\", 3]]}]";

	/**
	 * Reads one field of a row or tree node through the slot's entry.
	 */
	private static Object value(final DataSet set, final String slot, final Object row) {
		return set.slot(slot).entry().getValue(row);
	}

	@Test
	public void tableImporterSetsRowsAndSlots() throws Exception {
		final DataModel model = new SmallBundle().create().dataModel();
		final Rave1TableImporter.ImportData data = new Rave1TableImporter.ImportData();
		data.visJSONData = (JSONArray) JSON.parse(TABLE);
		// Index 0 selects the first, and only, table in the array.
		data.index = 0;
		data.dataSetId = "table";
		assertTrue(Library.getDataImporter("rave1").importData(model, data));

		final DataSet set = model.dataset("table");
		final List<?> rows = (List<?>) set.data();
		assertEquals(3, rows.size());
		final DataSlotEntry category = set.slot("category").entry();
		// The field's "unit" gives the slot type "string", while value, which has no unit, is
		// asserted to be numeric.
		assertEquals("string", category.type());
		assertEquals("City", category.label());
		assertEquals("numeric", set.slot("value").entry().type());
		// Rows keep the table's order: row 1 is Bergen and row 2 has the value 3.
		assertEquals("Bergen", value(set, "category", rows.get(1)));
		assertEquals(3, ((Number) value(set, "value", rows.get(2))).intValue());
	}

	@Test
	public void hierarchyImporterNestsRowsByLevels() throws Exception {
		final DataModel model = new SmallBundle().create().dataModel();
		final Rave1HierarchyImporter.ImportData data = new Rave1HierarchyImporter.ImportData();
		data.visJSONData = (JSONArray) JSON.parse(TABLE);
		data.index = 0;
		data.dataSetId = "tree";
		// Rows are grouped first by region and then by city, and the keys of both levels are read
		// through the one "key" slot.
		data.levels = new ArrayEx<String>("region", "category");
		data.levelKeySlotIds = new ArrayEx<String>("key");
		data.map = new OMap<String, Object>();
		// Puts the table's value field into the tree's size slot.
		data.map.put("value", "size");
		assertTrue(Library.getDataImporter("rave1hierarchy").importData(model, data));

		final DataSet set = model.dataset("tree");
		// The set's data is the root node; its children are the two regions.
		final List<?> regions = (List<?>) value(set, "children", set.data());
		assertEquals(2, regions.size());
		assertEquals("North", value(set, "key", regions.get(0)));
		assertEquals("South", value(set, "key", regions.get(1)));
		final List<?> north = (List<?>) value(set, "children", regions.get(0));
		assertEquals(2, north.size());
		// North's cities keep row order, Oslo then Bergen, and Bergen's value 7 becomes its size.
		assertEquals("Bergen", value(set, "key", north.get(1)));
		assertEquals(7, ((Number) value(set, "size", north.get(1))).intValue());
		final List<?> south = (List<?>) value(set, "children", regions.get(1));
		assertEquals(1, south.size());
		// Rome is South's only city; a leaf returns null for children.
		assertEquals(null, value(set, "children", south.get(0))); // a leaf
	}
}
