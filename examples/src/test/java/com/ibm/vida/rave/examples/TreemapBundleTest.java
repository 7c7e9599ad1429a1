/*
 * Renders the treemap bundle with its example data and walks the treemap node behind each
 * rectangle. It counts the leaves, sums their areas and checks one leaf's value. It then compares
 * the leaf total with the root's area, since leaves should cover their root, and checks that group
 * and leaf labels are drawn.
 */
package com.ibm.vida.rave.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONObject;
import com.ibm.vida.rave.bundles.data.HierarchyBundleDatum;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.layout.treemap.TreemapNode;
import com.ibm.vida.rave.core.scene.SceneNode;

import java.util.List;

import org.junit.Test;

public class TreemapBundleTest {

	@Test
	public void drawsARectanglePerNodeOfTheHierarchy() throws Exception {
		BundleRendering.render("rave-library-treemap", "treemap", result -> {
			// the root, 4 groups and 11 leaves
			final List<SceneNode> cells = BundleRendering.nodes(result, ".element-shape");
			assertEquals(16, cells.size());
			int leaves = 0;
			double leafArea = 0;
			for (final SceneNode cell : cells) {
				final TreemapNode node = (TreemapNode) ((HierarchyBundleDatum<?>) Rave.select(cell).datum())._hierarchyNode;
				// A leaf is a node with null children; groups and the root are skipped.
				if (node.children == null) {
					leaves++;
					leafArea += node.dx * node.dy;
					if ("Apples".equals(((JSONObject) node.data).get("label"))) {
						// A delta of 0 demands the exact value 40.
						assertEquals(40, node.value, 0);
					}
				}
			}
			assertEquals(11, leaves);
			// the leaves tile the chart area (502 x 429 at 640 x 480 with the legend on the right)
			final TreemapNode root = (TreemapNode) ((HierarchyBundleDatum<?>) Rave.select(cells.get(0)).datum())._hierarchyNode;
			// A 2% tolerance of the root area allows for gaps and rounding between tiles.
			assertEquals(root.dx * root.dy, leafArea, root.dx * root.dy * 0.02);
			final List<String> labels = BundleRendering.texts(result, ".element-label");
			assertTrue("labels " + labels, labels.contains("Fruit") && labels.contains("Apples"));
		});
	}
}
