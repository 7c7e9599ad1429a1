package com.ibm.vida.rave.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.ibm.json.java.JSONObject;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.scene.SceneNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class MapBundleTest {

	@Test
	public void drawsOneRegionPerFeatureWithItsBubbleAndLabel() throws Exception {
		BundleRendering.render("rave-library-map", "map", result -> {
			// Each region is a group holding its path; the ids come out in feature order.
			final List<SceneNode> regions = BundleRendering.nodes(result, ".chart g.element-shape");
			final List<Object> ids = new ArrayList<Object>();
			for (final SceneNode region : regions) {
				ids.add(((JSONObject) Rave.select(region).datum()).get("id"));
			}
			assertEquals("[NW, NE, SW, SE]", ids.toString());
			// regions are coloured by value: the lowest (NW) and highest (SE) differ
			final Object lowest = Rave.select(regions.get(0)).select("path").attr("fill");
			final Object highest = Rave.select(regions.get(3)).select("path").attr("fill");
			assertNotEquals(lowest, highest);
			// one bubble per row, the largest bubble for the largest size (SE: 60)
			final List<SceneNode> bubbles = BundleRendering.nodes(result, ".chart circle.bubble");
			assertEquals(4, bubbles.size());
			// SE has the largest size value (60), so it gets the largest radius, 20.
			assertEquals(20.0, ((Number) result.root.select(".idSE.bubble").attr("r")).doubleValue(), 1e-9);
			final List<String> labels = BundleRendering.texts(result, ".chart text.label");
			assertEquals("[Northwest, Northeast, Southwest, Southeast]", labels.toString());
			// the label on the darkest region contrasts with it
			assertEquals(true, result.root.select(".idSE.label").classed("light-label"));
		});
	}
}
