/*
 * Renders the pie bundle twice through BundleRendering and inspects the scene it draws. The first
 * run uses the bundle's own example data and checks one slice and one label per row, and the angle
 * of the largest slice. The second run builds the chart itself on the root node, filling a
 * "hierarchical" data model through the "rave1hierarchy" importer. Its slices form rings whose
 * angular spans follow the summed sales. The datum helper at the end reaches the layout's slice
 * data behind each scene node.
 */
package com.ibm.vida.rave.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSON;
import com.ibm.json.java.JSONArray;

import com.ibm.json.java.JSONObject;
import com.ibm.vida.rave.bundles.data.SliceBundleDatum;
import com.ibm.vida.rave.bundles.nativeImpl.BundleLookup;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.library.Library;
import com.ibm.vida.rave.library.datamodel.ext.Rave1HierarchyImporter;
import com.ibm.vida.rave.library.framework.Controller;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class PieBundleTest {

	@Test
	public void drawsOneSlicePerRowWithItsCategoryLabel() throws Exception {
		BundleRendering.render("rave-library-pie", "pie", result -> {
			final List<SceneNode> slices = BundleRendering.nodes(result, ".chart .element-shape");
			assertEquals(5, slices.size());
			final List<Object> categories = new ArrayList<Object>();
			for (final SceneNode slice : slices) {
				final SliceBundleDatum datum = (SliceBundleDatum) Rave.select(slice).datum();
				// The category comes from the "color" field of the JSON row behind the slice.
				categories.add(((JSONObject) datum.originalData()).get("color"));
			}
			assertEquals("[Apples, Bananas, Cherries, Dates, Elderberries]", categories.toString());
			final List<String> labels = BundleRendering.texts(result, ".chart .element-label");
			assertEquals("[Apples, Bananas, Cherries, Dates, Elderberries]", labels.toString());
			// the largest value (42 of 100) spans 42% of the circle
			assertEquals(0.42 * 2 * Math.PI, datum(slices.get(0)).endAngle - datum(slices.get(0)).startAngle, 1e-9);
		});
	}

	@Test
	public void drawsARingPerLevelOfARave1HierarchyImport() throws Exception {
		final Rave1HierarchyImporter.ImportData data = new Rave1HierarchyImporter.ImportData();
		// One data set of two levels, region then city, with sales as the measure.
		data.visJSONData = (JSONArray) JSON.parse("[{\"fields\": [{\"id\": \"region\", \"label\": \"Region\"},"
				+ "{\"id\": \"city\", \"label\": \"City\"}, {\"id\": \"sales\", \"label\": \"Sales\"}],"
				+ "\"rows\": [[\"North\", \"Oslo\", 5], [\"North\", \"Bergen\", 7], [\"South\", \"Rome\", 3]]}]");
		data.index = 0;
		data.dataSetId = "data";
		data.levels = new ArrayEx<String>("region", "city");
		// The level keys feed the "color" slot, and the map below sends the "sales" field to the
		// "value" slot that sizes the slices.
		data.levelKeySlotIds = new ArrayEx<String>("color");
		data.map = new OMap<String, Object>();
		data.map.put("sales", "value");
		// The one-element array lets the setup lambda record the importer's result, which is
		// asserted after render returns.
		final boolean[] imported = { false };
		// The first callback creates the controller on the given root, imports the data into a new
		// hierarchical model and renders; the second callback inspects the result.
		BundleRendering.render(root -> {
			final Controller controller = BundleLookup.getBundle("rave-library-pie").create();
			controller.node(root);
			imported[0] = Library.getDataImporter("rave1hierarchy").importData(controller.createDataModel("hierarchical"), data);
			controller.render();
		}, result -> {
			// an inner ring of the regions (North 5 + 7, South 3) and an outer ring of their cities
			final List<Double> spans = new ArrayList<Double>();
			for (final SceneNode slice : BundleRendering.nodes(result, ".chart .element-shape")) {
				// The fraction of the full circle times the sales total 15 (5 + 7 + 3) gives each
				// slice's value: North 12, South 3, Oslo 5, Bergen 7, Rome 3.
				spans.add((datum(slice).endAngle - datum(slice).startAngle) / (2 * Math.PI) * 15);
			}
			// Slice order is not asserted, so the sorted spans are compared: [3, 3, 5, 7, 12].
			Collections.sort(spans);
			// Rounding to one decimal absorbs floating error, for example 2.9999999 becomes 3.0.
			assertEquals("[3.0, 3.0, 5.0, 7.0, 12.0]", spans.stream().map(v -> String.valueOf(Math.round(v * 10) / 10.0))
					.collect(Collectors.toList()).toString());
			assertTrue(BundleRendering.texts(result, ".chart .element-label").containsAll(
					Arrays.asList("North", "South", "Oslo", "Rome")));
		});
		assertTrue(imported[0]);
	}

	/**
	 * Unwraps the SliceData that holds a slice's start and end angles.
	 */
	private static com.ibm.vida.rave.core.layout.SliceData datum(final SceneNode slice) {
		return ((SliceBundleDatum) Rave.select(slice).datum())._sliceData;
	}
}
