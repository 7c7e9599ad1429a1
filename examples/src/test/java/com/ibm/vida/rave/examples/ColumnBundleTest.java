/*
 * Renders the column bundle from the column example data and checks the columns, category ticks
 * and legend. It then renders inline numeric rows under each data handling and label type and
 * compares the percentage labels.
 */
package com.ibm.vida.rave.examples;

import static org.junit.Assert.assertEquals;

import com.ibm.json.java.JSONObject;
import com.ibm.vida.rave.bundles.components.IntervalDataUtilities.IntervalData;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scene.SceneNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ColumnBundleTest {

	@Test
	public void drawsOneColumnPerRowWithCategoryTicks() throws Exception {
		BundleRendering.render("rave-library-column", "column", result -> {
			final List<SceneNode> columns = BundleRendering.nodes(result, ".element-column .element-shape");
			assertEquals(5, columns.size());
			final List<Object> categories = new ArrayList<Object>();
			for (final SceneNode column : columns) {
				categories.add(((JSONObject) ((IntervalData) Rave.select(column).datum()).originalData()).get("x"));
			}
			assertEquals("[North, South, East, West, Central]", categories.toString());
			// heights follow the values: North (42) is 42/50 of Central (50) on a zero based axis
			assertEquals(42.0 / 50.0, height(columns.get(0)) / height(columns.get(4)), 0.02);
			final List<String> ticks = BundleRendering.texts(result, ".axis.bottom .tick text");
			assertEquals("[North, South, East, West, Central]", ticks.toString());
			assertEquals(1, BundleRendering.nodes(result, ".legend.column .legendShape").size());
		});
	}

	@Test
	public void labelsShowEachColumnsShareOfItsNumericCategoryAndColour() throws Exception {
		final String rows = "\"data\": [{\"x\": 1, \"y\": 30, \"color\": 2020}, {\"x\": 1, \"y\": 10, \"color\": 2021},"
				+ " {\"x\": 2, \"y\": 20, \"color\": 2020}, {\"x\": 2, \"y\": 40, \"color\": 2021}]";
		// PercentOfCategory divides by the x total: x=1 gives 30/40 = 75.0% and 10/40 = 25.0%, and
		// x=2 gives 20/60 = 33.3% and 40/60 = 66.7%. PercentOfColor divides by the colour total:
		// 2020 gives 30/50 = 60.0% and 20/50 = 40.0%, and 2021 gives 10/50 = 20.0% and 40/50 =
		// 80.0%. Labels follow the row order.
		final String[][] expected = { { "PercentOfCategory", "[75.0%, 25.0%, 33.3%, 66.7%]" },
				{ "PercentOfColor", "[60.0%, 20.0%, 40.0%, 80.0%]" } };
		for (final String handling : new String[] { "Clustered", "Stacked" }) {
			for (final String[] type : expected) {
				final JSONObject data = JSONObject.parse("{\"slots\": {\"data\": {\"x\": \"numeric\", \"color\": \"numeric\"}}, "
						+ rows + ", \"properties\": {\"column.label.display\": true, \"column.label.type\": \"" + type[0]
						+ "\", \"data.handling\": \"" + handling + "\"}}");
				// Clustered and stacked columns expect the same labels, and the message names the
				// failing pair among the four renders.
				BundleRendering.render("rave-library-column", data, result -> assertEquals(handling + " " + type[0],
						type[1], BundleRendering.texts(result, ".element-label").toString()));
			}
		}
	}

	private static double height(final SceneNode node) {
		return ObjectConverter.toDouble(Rave.select(node).attr("height"));
	}
}
