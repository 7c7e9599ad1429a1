/*
 * Renders the heatmap bundle from its example data and checks twelve cells, the first cell's x, y
 * and colour value, and the cell labels.
 */
package com.ibm.vida.rave.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONObject;
import com.ibm.vida.rave.bundles.data.PointDataUtilities.PointDatum;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.scene.SceneNode;

import java.util.List;

import org.junit.Test;

public class HeatmapBundleTest {

	@Test
	public void drawsOneCellPerRowWithItsValueAsLabel() throws Exception {
		BundleRendering.render("rave-library-heatmap", "heatmap", result -> {
			final List<SceneNode> cells = BundleRendering.nodes(result, ".element-shape");
			assertEquals(12, cells.size());
			final PointDatum datum = (PointDatum) Rave.select(cells.get(0)).datum();
			assertEquals("Mon", datum._x);
			assertEquals("Morning", datum._y);
			// The colour value is read from the first cell's original row, and a delta of 0 asks
			// for the exact number.
			assertEquals(12.0, ((Number) ((JSONObject) datum._originalData).get("color")).doubleValue(), 0);
			final List<String> labels = BundleRendering.texts(result, ".element-label");
			assertTrue("labels " + labels, labels.contains("41"));
		});
	}
}
