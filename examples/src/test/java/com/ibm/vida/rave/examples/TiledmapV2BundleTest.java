package com.ibm.vida.rave.examples;

import static org.junit.Assert.assertEquals;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.scene.SceneNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class TiledmapV2BundleTest {

	@Test
	public void drawsItsLegendsWhileTheNativeMapLayerStaysEmpty() throws Exception {
		BundleRendering.render("rave-library-tiledmapV2", "tiledmapV2", result -> {
			// the map layer belongs to the native map component, which draws nothing here
			assertEquals(0, BundleRendering.nodes(result, "g.chart *").size());
			// the size legend spans the point sizes 1.4 .. 3.9
			final List<String> sizes = new ArrayList<String>();
			for (final SceneNode label : BundleRendering.nodes(result, "g.legend.size .legendLabel")) {
				sizes.add(Rave.select(label).text());
			}
			assertEquals("[1.4, 3.9]", sizes.toString());
			assertEquals(true, BundleRendering.nodes(result, "g.legend.point .legendLabel").size() > 0);
			assertEquals(true, BundleRendering.nodes(result, "g.legend.region .legendLabel").size() > 0);
		});
	}
}
