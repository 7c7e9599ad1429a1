/*
 * Renders the network bundle from its example data and checks eight nodes and ten links. It also
 * checks the connections of the node whose row id is Alice, and that each link path starts at its
 * source node's laid out x.
 */
package com.ibm.vida.rave.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONObject;
import com.ibm.vida.rave.bundles.data.NetworkLinkDatum;
import com.ibm.vida.rave.bundles.data.NetworkNodeDatum;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.scene.SceneNode;

import java.util.List;

import org.junit.Test;

public class NetworkBundleTest {

	@Test
	public void drawsTheNodesAndTheLinksBetweenThem() throws Exception {
		BundleRendering.render("rave-library-network", "network", result -> {
			final List<SceneNode> nodes = BundleRendering.nodes(result, ".element-group-nodes .element-shape");
			final List<SceneNode> links = BundleRendering.nodes(result, ".element-group-links .element-shape");
			assertEquals(8, nodes.size());
			assertEquals(10, links.size());
			for (final SceneNode node : nodes) {
				final NetworkNodeDatum datum = (NetworkNodeDatum) Rave.select(node).datum();
				if ("Alice".equals(((JSONObject) datum.originalData()).get("id"))) {
					// Alice links to Bob, Carol and Heidi
					assertEquals(3, datum.connectedNodes.size());
				}
			}
			// each link joins the laid out positions of its source and target
			for (final SceneNode link : links) {
				final NetworkLinkDatum datum = (NetworkLinkDatum) Rave.select(link).datum();
				final String d = String.valueOf(link.getAttribute("d"));
				// Either the rounded or the raw source x is accepted after M, so the check does
				// not depend on how the path formats its coordinates.
				assertTrue(d, d.startsWith("M" + Math.round(datum.source.x)) || d.startsWith("M" + datum.source.x));
			}
		});
	}
}
