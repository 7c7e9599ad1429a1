/*
 * Renders the boxplot bundle from the boxplot example data through BundleRendering and checks, on
 * the live scene, the box count, the first box's quartiles, the single outlier point, and the box
 * and median shapes.
 */
package com.ibm.vida.rave.examples;

import static org.junit.Assert.assertEquals;

import com.ibm.json.java.JSONObject;
import com.ibm.vida.rave.bundles.data.BoxplotDatum;
import com.ibm.vida.rave.bundles.data.PointDataUtilities.PointDatum;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.scene.SceneNode;

import java.util.List;

import org.junit.Test;

public class BoxplotBundleTest {

	@Test
	public void drawsOneBoxPerCategoryWithItsQuartilesAndOutlier() throws Exception {
		BundleRendering.render("rave-library-boxplot", "boxplot", result -> {
			final List<SceneNode> boxes = BundleRendering.nodes(result, ".chart .boxplot-element");
			assertEquals(3, boxes.size());
			final BoxplotDatum monday = (BoxplotDatum) Rave.select(boxes.get(0)).datum();
			assertEquals("Monday", monday.x());
			// Monday: 12 15 17 18 20 22 25 41
			assertEquals(16.5, monday.lowerHinge(), 1e-9);
			assertEquals(19.0, monday.median(), 1e-9);
			assertEquals(22.75, monday.upperHinge(), 1e-9);
			// 41 lies beyond the upper fence: the only outlier of the chart
			final List<SceneNode> outliers = BundleRendering.nodes(result, ".chart circle.boxplot-outlier-point");
			assertEquals(1, outliers.size());
			final PointDatum outlier = (PointDatum) Rave.select(outliers.get(0)).datum();
			assertEquals(41L, ((Number) ((JSONObject) outlier.originalData()).get("y")).longValue());
			assertEquals(3, BundleRendering.nodes(result, ".chart rect.boxplot-box").size());
			assertEquals(3, BundleRendering.nodes(result, ".chart line.boxplot-median").size());
		});
	}
}
