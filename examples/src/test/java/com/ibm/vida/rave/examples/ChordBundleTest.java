package com.ibm.vida.rave.examples;

import static org.junit.Assert.assertEquals;

import com.ibm.vida.rave.core.scene.SceneNode;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class ChordBundleTest {

	@Test
	public void drawsOneArcPerGroupAndOneChordPerFlow() throws Exception {
		BundleRendering.render("rave-library-chord", "chord", result -> {
			assertEquals(6, BundleRendering.nodes(result, ".chart .chord").size());
			final Set<Object> fills = new HashSet<Object>();
			for (final SceneNode arc : BundleRendering.nodes(result, ".chart .groupPath")) {
				fills.add(arc.getStyle("fill"));
			}
			// four groups, each in its own colour
			assertEquals(4, fills.size());
			final Set<String> labels = new HashSet<String>(BundleRendering.texts(result, ".chart .group .element-label"));
			assertEquals(new HashSet<String>(java.util.Arrays.asList("Europe", "Asia", "Americas", "Africa")), labels);
		});
	}
}
