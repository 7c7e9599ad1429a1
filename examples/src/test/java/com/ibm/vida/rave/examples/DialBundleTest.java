/*
 * Renders the dial bundle from its example data and checks one ring per row, reading the label,
 * value and maximum from each ring's datum, plus one start line and one background ring per row.
 */
package com.ibm.vida.rave.examples;

import static org.junit.Assert.assertEquals;

import com.ibm.vida.rave.bundles.data.DialDatum;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.scene.SceneNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class DialBundleTest {

	@Test
	public void drawsOneRingPerRowWithItsStartLine() throws Exception {
		BundleRendering.render("rave-library-dial", "dial", result -> {
			final List<SceneNode> rings = BundleRendering.nodes(result, ".chart .dial-group .element-shape");
			assertEquals(3, rings.size());
			final List<String> labels = new ArrayList<String>();
			for (final SceneNode ring : rings) {
				final DialDatum datum = (DialDatum) Rave.select(ring).datum();
				labels.add(datum.label() + "=" + datum.value() + "/" + datum.maxValue());
			}
			// Values and maxima are doubles, hence 72.0/100.0; the list also fixes the ring order
			// to the row order.
			assertEquals("[Sales=72.0/100.0, Marketing=45.0/100.0, Support=88.0/100.0]", labels.toString());
			assertEquals(3, BundleRendering.nodes(result, ".chart .start-line").size());
			assertEquals(3, BundleRendering.nodes(result, ".chart .bgRing").size());
		});
	}
}
