/*
 * Renders the line bundle from its example data and checks one line per colour, plus the points,
 * legend and ticks. It then renders inline rows with a numeric x and checks the percentage labels
 * per category.
 */
package com.ibm.vida.rave.examples;

import static org.junit.Assert.assertEquals;

import com.ibm.json.java.JSONObject;
import com.ibm.vida.rave.bundles.data.LineDataUtilities.LineDatum;
import com.ibm.vida.rave.bundles.data.PointDataUtilities.PointDatum;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.scene.SceneNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LineBundleTest {

	@Test
	public void drawsALinePerColourThroughAPointPerRow() throws Exception {
		BundleRendering.render("rave-library-line", "line", result -> {
			final List<SceneNode> lines = BundleRendering.nodes(result, ".element-line .element-shape");
			final List<String> groups = new ArrayList<String>();
			for (final SceneNode line : lines) {
				groups.add(((LineDatum) Rave.select(line).datum()).group);
				final String path = Rave.select(line).attr("d").toString();
				// Splitting the path data at L yields one piece before the first L and one piece
				// per line-to command. Five commands therefore mean six points per line, and two
				// lines give the twelve points checked below.
				assertEquals("a move and five segments: " + path, 5, path.split("L").length - 1);
			}
			assertEquals("[2023, 2022]", groups.toString());
			final List<SceneNode> points = BundleRendering.nodes(result, ".element-point .element-shape");
			assertEquals(12, points.size());
			assertEquals("Jan", ((JSONObject) ((PointDatum) Rave.select(points.get(0)).datum()).originalData()).get("x"));
			assertEquals(2, BundleRendering.nodes(result, ".legend .legendShape").size());
			assertEquals(6, BundleRendering.nodes(result, ".axis.bottom .tick text").size());
		});
	}

	@Test
	public void labelsShowEachPointsShareOfItsNumericCategory() throws Exception {
		final JSONObject data = JSONObject.parse("{\"slots\": {\"data\": {\"x\": \"numeric\", \"color\": \"string\"}},"
				+ " \"data\": [{\"x\": 1, \"y\": 30, \"color\": \"A\"}, {\"x\": 1, \"y\": 10, \"color\": \"B\"},"
				+ " {\"x\": 2, \"y\": 20, \"color\": \"A\"}, {\"x\": 2, \"y\": 60, \"color\": \"B\"}],"
				+ " \"properties\": {\"lineWithPoints.label.display\": true, \"lineWithPoints.label.type\": \"PercentOfCategory\"}}");
		// PercentOfCategory divides each y by its x total: x=1 gives 30/40 = 75.0% and 10/40 =
		// 25.0%, and x=2 gives 20/80 = 25.0% and 60/80 = 75.0%.
		BundleRendering.render("rave-library-line", data, result -> assertEquals("[75.0%, 25.0%, 25.0%, 75.0%]",
				BundleRendering.texts(result, ".element-label").toString()));
	}
}
