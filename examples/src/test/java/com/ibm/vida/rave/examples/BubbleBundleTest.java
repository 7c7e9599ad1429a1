/*
 * Renders the bubble bundle twice through BundleRendering. The first render takes x and y from the
 * bubble data and checks one bubble per row in row order, plus the legend and axis ticks. The
 * second render packs the bubbles from the bubble-packed data and checks the radii against the
 * sizes and that no axis tick is drawn.
 */
package com.ibm.vida.rave.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONObject;
import com.ibm.vida.rave.bundles.data.PointDataUtilities.PointDatum;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scene.SceneNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class BubbleBundleTest {

	@Test
	public void placesABubblePerRowByXAndY() throws Exception {
		BundleRendering.render("rave-library-bubble", "bubble", result -> {
			final List<SceneNode> bubbles = BundleRendering.nodes(result, ".element-group .element-shape");
			assertEquals(6, bubbles.size());
			final List<Object> labels = new ArrayList<Object>();
			for (final SceneNode bubble : bubbles) {
				labels.add(((JSONObject) ((PointDatum) Rave.select(bubble).datum()).originalData()).get("label"));
			}
			// Labels are read from each bubble's original row, so this also fixes the drawing
			// order to the row order A to F.
			assertEquals("[A, B, C, D, E, F]", labels.toString());
			// one colour legend entry per colour, and axes with tick labels
			assertEquals(3, BundleRendering.nodes(result, ".legendColor .legendShape").size());
			assertTrue(BundleRendering.nodes(result, ".axis.bottom .tick text").size() > 2);
		});
	}

	@Test
	public void packsTheBubblesWithoutXAndY() throws Exception {
		BundleRendering.render("rave-library-bubble", "bubble-packed", result -> {
			final List<SceneNode> bubbles = BundleRendering.nodes(result, ".packed-bubble-child.element-shape");
			assertEquals(6, bubbles.size());
			// the radius grows with the square root of the size: D (30) against A (8)
			double min = Double.MAX_VALUE, max = 0;
			for (final SceneNode bubble : bubbles) {
				final double r = ObjectConverter.toDouble(Rave.select(bubble).attr("r"));
				min = Math.min(min, r);
				max = Math.max(max, r);
			}
			// Comparing only the smallest and largest radius avoids depending on node order:
			// sqrt(30/8) ≈ 1.94, accepted within 0.02.
			assertEquals(Math.sqrt(30.0 / 8.0), max / min, 0.02);
			assertEquals(0, BundleRendering.nodes(result, ".axis .tick").size());
		});
	}
}
