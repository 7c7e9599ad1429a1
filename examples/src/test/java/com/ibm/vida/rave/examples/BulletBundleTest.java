/*
 * Renders the bullet bundle from the bullet example data, first as is and then with a log value
 * axis. Each time it compares the widths of the first bullet's actual and forecast bars to show
 * which scale they share.
 */
package com.ibm.vida.rave.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONObject;

import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scene.SceneNode;

import java.util.List;

import org.junit.Test;

public class BulletBundleTest {

	@Test
	public void drawsOneBulletPerRowWithRangesMeasuresAndGoal() throws Exception {
		BundleRendering.render("rave-library-bullet", "bullet", result -> {
			assertEquals(3, BundleRendering.nodes(result, ".chart .bullet").size());
			// Nine range rectangles for three bullets means three ranges per row.
			assertEquals(9, BundleRendering.nodes(result, ".chart .range").size());
			assertEquals(3, BundleRendering.nodes(result, ".chart .marker.goal").size());
			final List<String> titles = BundleRendering.texts(result, ".chart .title");
			assertEquals("[Revenue, Profit, Orders]", titles.toString());
			// the first bullet's actual (220) and forecast (270) bars share one value scale
			final double actual = width(BundleRendering.nodes(result, ".chart .measure.actual").get(0));
			final double forecast = width(BundleRendering.nodes(result, ".chart .measure.forecast").get(0));
			// With a linear scale the widths keep the value ratio 220/270 ≈ 0.815, within 0.01.
			assertEquals(220.0 / 270.0, actual / forecast, 0.01);
		});
	}

	@Test
	public void drawsItsBarsOnALogValueAxis() throws Exception {
		final JSONObject data = BundleRendering.exampleData("bullet");
		// Putting properties on the parsed example replaces any properties key the file already
		// has, which turns on a log and nice value scale.
		data.put("properties", JSONObject.parse("{\"axis.y.scale.log\": true, \"axis.y.scale.nice\": true}"));
		BundleRendering.render("rave-library-bullet", data, result -> {
			final double actual = width(BundleRendering.nodes(result, ".chart .measure.actual").get(0));
			final double forecast = width(BundleRendering.nodes(result, ".chart .measure.forecast").get(0));
			// on a log axis the bars are no longer in the ratio of their values
			assertTrue(actual > 0 && actual < forecast);
			assertNotEquals(220.0 / 270.0, actual / forecast, 0.01);
		});
	}

	/**
	 * Reads the width attribute straight from the scene node and converts it to a double.
	 */
	private static double width(final SceneNode rect) {
		return ObjectConverter.toDouble(rect.getAttribute("width"));
	}
}
