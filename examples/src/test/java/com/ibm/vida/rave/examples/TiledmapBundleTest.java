package com.ibm.vida.rave.examples;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The two tiled map bundles, each with its example data: the same legends over an empty native map layer. */
public class TiledmapBundleTest {

	@Test
	public void tiledmapDrawsItsLegendsWhileTheNativeMapLayerStaysEmpty() throws Exception {
		// For this bundle only the map group inside the chart must be empty.
		checkLegendsOverEmptyMapLayer("rave-library-tiledmap", "tiledmap", "g.chart g.map *");
	}

	@Test
	public void tiledmapV2DrawsItsLegendsWhileTheNativeMapLayerStaysEmpty() throws Exception {
		// For V2 the whole chart group must be empty, so its legends lie outside g.chart.
		checkLegendsOverEmptyMapLayer("rave-library-tiledmapV2", "tiledmapV2", "g.chart *");
	}

	/** @param mapLayer the selector of the map layer's nodes */
	private static void checkLegendsOverEmptyMapLayer(final String bundleId, final String name, final String mapLayer)
			throws Exception {
		BundleRendering.render(bundleId, name, result -> {
			// the map layer belongs to the native map component, which draws nothing here
			assertEquals(0, BundleRendering.nodes(result, mapLayer).size());
			// the size legend spans the point sizes 1.4 .. 3.9
			assertEquals("[1.4, 3.9]", BundleRendering.texts(result, "g.legend.size .legendLabel").toString());
			// The point and region legends only need to have some labels; only the size legend's
			// exact labels are checked.
			assertEquals(true, BundleRendering.nodes(result, "g.legend.point .legendLabel").size() > 0);
			assertEquals(true, BundleRendering.nodes(result, "g.legend.region .legendLabel").size() > 0);
		});
	}
}
