/*
 * Renders the radar library bundle and checks the scene nodes it produces. Elements are selected
 * by CSS-like class paths, and the path data and styles of the resulting nodes are then inspected.
 */
package com.ibm.vida.rave.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.ibm.json.java.JSONObject;
import com.ibm.vida.rave.core.scene.SceneNode;

import java.util.List;

import org.junit.Test;

public class RadarBundleTest {

	@Test
	public void drawsOneClosedLinePerSeriesAndOnePointPerRow() throws Exception {
		BundleRendering.render("rave-library-radar", "radar", result -> {
			// One point marker per data row, twelve in all; the two series are each drawn as one
			// path.
			assertEquals(12, BundleRendering.nodes(result, ".chart .element-group .element-shape").size());
			final List<SceneNode> lines = BundleRendering.nodes(result, ".chart .element-path .element-shape");
			assertEquals(2, lines.size());
			for (final SceneNode line : lines) {
				final String d = line.getAttribute("d").toString();
				// six spokes: a move, five line segments, closed
				assertEquals(5, d.length() - d.replace("L", "").length());
				assertEquals('Z', d.charAt(d.length() - 1));
			}
			// Different fills show that each series gets its own colour.
			assertNotEquals(lines.get(0).getStyle("fill"), lines.get(1).getStyle("fill"));
		});
	}

	@Test
	public void aTickIntervalAcrossZeroDrawsOneRingAtZero() throws Exception {
		// The values span -25..40, and the tick interval of 20 makes the axis snap outward to
		// whole intervals on both sides of zero.
		final JSONObject data = JSONObject.parse("{\"data\": [{\"x\": \"Speed\", \"y\": 40}, {\"x\": \"Power\", \"y\": -25},"
				+ " {\"x\": \"Range\", \"y\": 30}], \"properties\": {\"axis.y.scale.tickInterval\": 20}}");
		// the axis runs from -40 to 40: one ring per tick
		BundleRendering.render("rave-library-radar", data, result -> assertEquals(5, BundleRendering.nodes(result, ".gridline").size()));
	}
}
