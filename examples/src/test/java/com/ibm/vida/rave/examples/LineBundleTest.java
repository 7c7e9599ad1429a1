package com.ibm.vida.rave.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONObject;
import com.ibm.vida.rave.bundles.data.PointDataUtilities.PointDatum;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.scene.SceneNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class LineBundleTest {

	@Test
	public void drawsOneLineThroughAPointPerRow() throws Exception {
		BundleRendering.render("rave-library-line", "line", result -> {
			final List<SceneNode> lines = BundleRendering.nodes(result, ".element-line .element-shape");
			assertEquals(1, lines.size());
			final String path = Rave.select(lines.get(0)).attr("d").toString();
			assertEquals("one move and five segments: " + path, 5, path.split("L").length - 1);
			final List<Object> months = new ArrayList<Object>();
			for (final SceneNode point : BundleRendering.nodes(result, ".element-point .element-shape")) {
				months.add(((JSONObject) ((PointDatum) Rave.select(point).datum()).originalData()).get("x"));
			}
			assertEquals("[Jan, Feb, Mar, Apr, May, Jun]", months.toString());
			assertTrue(BundleRendering.nodes(result, ".axis.left .tick text").size() > 2);
		});
	}
}
