/*
 * Renders the chord bundle from the chord example data and from inline rows, checking group arcs,
 * chords, group colours and labels. The second case feeds flows in which one group has no flow to
 * itself and another group has no row.
 */
package com.ibm.vida.rave.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import com.ibm.json.java.JSONObject;

import com.ibm.vida.rave.core.scene.SceneNode;

import java.util.HashSet;
import java.util.List;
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
			// Labels are compared as sets, so their drawing order does not matter.
			final Set<String> labels = new HashSet<String>(BundleRendering.texts(result, ".chart .group .element-label"));
			assertEquals(new HashSet<String>(java.util.Arrays.asList("Europe", "Asia", "Americas", "Africa")), labels);
		});
	}

	@Test
	public void groupsWithoutAFlowToTheFirstGroupOrWithoutARowStillDraw() throws Exception {
		// no Rail to Rail flow, and no group row for Sea
		final JSONObject data = JSONObject.parse("{\"chord\": ["
				+ "{\"source\": \"Rail\", \"sourceValue\": 40, \"target\": \"Road\", \"targetValue\": 25},"
				+ "{\"source\": \"Rail\", \"sourceValue\": 10, \"target\": \"Sea\", \"targetValue\": 30},"
				+ "{\"source\": \"Road\", \"sourceValue\": 20, \"target\": \"Sea\", \"targetValue\": 15}],"
				+ "\"group\": [{\"label\": \"Rail\", \"color\": \"Rail\"}, {\"label\": \"Road\", \"color\": \"Road\"}]}");
		BundleRendering.render("rave-library-chord", data, result -> {
			final List<SceneNode> arcs = BundleRendering.nodes(result, ".chart .groupPath");
			// There are three arcs, for Rail, Road and Sea, because Sea gets an arc from the flows
			// alone. One chord is drawn per flow row.
			assertEquals(3, arcs.size());
			assertEquals(3, BundleRendering.nodes(result, ".chart .chord").size());
			// Rail and Road are coloured from their rows, each in its own colour
			assertNotNull(arcs.get(0).getStyle("fill"));
			assertNotNull(arcs.get(1).getStyle("fill"));
			assertNotEquals(arcs.get(0).getStyle("fill"), arcs.get(1).getStyle("fill"));
		});
	}
}
