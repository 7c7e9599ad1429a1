/*
 * Renders the composite bundle from its example data and checks that columns and a line share one
 * chart. It expects eight clustered columns starting at Q1, a single Margin line with four points,
 * four category ticks, a right axis for the line and a legend for each element.
 */
package com.ibm.vida.rave.examples;

import static org.junit.Assert.assertEquals;

import com.ibm.json.java.JSONObject;
import com.ibm.vida.rave.bundles.components.IntervalDataUtilities.IntervalData;
import com.ibm.vida.rave.bundles.data.LineDataUtilities.LineDatum;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.scene.SceneNode;

import java.util.List;

import org.junit.Test;

public class CompositeBundleTest {

	@Test
	public void drawsClusteredColumnsAndALineOnItsOwnAxis() throws Exception {
		BundleRendering.render("rave-library-composite", "composite", result -> {
			final List<SceneNode> columns = BundleRendering.nodes(result, ".element-column .element-shape");
			// Eight columns over four bottom ticks means two columns per category, which matches
			// the two column legend entries.
			assertEquals(8, columns.size());
			final JSONObject first = (JSONObject) ((IntervalData) Rave.select(columns.get(0)).datum()).originalData();
			assertEquals("Q1", first.get("x"));
			final List<SceneNode> lines = BundleRendering.nodes(result, ".element-line .element-shape");
			assertEquals(1, lines.size());
			assertEquals("Margin", ((LineDatum) Rave.select(lines.get(0)).datum()).group);
			assertEquals(4, BundleRendering.nodes(result, ".element-point .element-shape").size());
			// column values on the left axis, line values on the right one
			assertEquals(4, BundleRendering.nodes(result, ".axis.bottom .tick text").size());
			// Only the first tick of the right axis is read, and it must show zero with two
			// decimals.
			assertEquals("0.00", Rave.select(BundleRendering.nodes(result, ".axis.right .tick text").get(0)).text());
			assertEquals(2, BundleRendering.nodes(result, ".legend.column .legendShape").size());
			assertEquals(1, BundleRendering.nodes(result, ".legend.line .legendShape").size());
		});
	}
}
