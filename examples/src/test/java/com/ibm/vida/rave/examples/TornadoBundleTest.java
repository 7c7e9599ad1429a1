/*
 * Renders the tornado bundle with its example data. It checks that each half holds six bars, one
 * per category, and that each bar's interval datum names its group. It also checks that the
 * category labels on the left axis include the first and last age band.
 */
package com.ibm.vida.rave.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.vida.rave.bundles.components.IntervalDataUtilities.IntervalData;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.scene.SceneNode;

import java.util.List;

import org.junit.Test;

public class TornadoBundleTest {

	@Test
	public void drawsTheTwoGroupsBackToBackPerCategory() throws Exception {
		BundleRendering.render("rave-library-tornado", "tornado", result -> {
			// the first group (Male) on the right half, the second (Female) on the left half
			final List<SceneNode> right = BundleRendering.nodes(result, ".element-group .element-shape");
			// The second group's bars sit under the "element-group3" container, apart from the
			// first group's.
			final List<SceneNode> left = BundleRendering.nodes(result, ".element-group3 .element-shape");
			assertEquals(6, right.size());
			assertEquals(6, left.size());
			for (final SceneNode bar : right) {
				// The group of a bar is read from the color field of its interval datum.
				assertEquals("Male", ((IntervalData) Rave.select(bar).datum()).color);
			}
			for (final SceneNode bar : left) {
				assertEquals("Female", ((IntervalData) Rave.select(bar).datum()).color);
			}
			// the category labels between the halves
			final List<String> labels = BundleRendering.texts(result, ".axisTransform.left .axis-label");
			// Only the first and last bands are checked; the message shows all labels on failure.
			assertTrue("labels " + labels, labels.contains("0-14") && labels.contains("75+"));
		});
	}
}
