/*
 * Renders the area bundle through the BundleRendering helper and inspects the resulting scene. It
 * checks that exactly one area is drawn, holding seven points with a closed outline, and that the
 * bottom axis labels the seven days in order.
 */
package com.ibm.vida.rave.examples;

import static org.junit.Assert.assertEquals;

import com.ibm.vida.rave.bundles.data.LineDataUtilities.LineDatum;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.scene.SceneNode;

import java.util.List;

import org.junit.Test;

public class AreaBundleTest {

	@Test
	public void drawsOneAreaOverAllRows() throws Exception {
		BundleRendering.render("rave-library-area", "area", result -> {
			// One element shape is expected for all rows, not one per row.
			final List<SceneNode> areas = BundleRendering.nodes(result, ".elements .element-shape");
			assertEquals(1, areas.size());
			// The area's datum carries all seven points.
			final LineDatum area = (LineDatum) Rave.select(areas.get(0)).datum();
			assertEquals(7, area.points.size());
			// a closed outline: along the seven values and back along the base
			assertEquals(true, Rave.select(areas.get(0)).attr("d").toString().endsWith("Z"));
			// Tick labels must appear in this order, one per day.
			final List<String> days = BundleRendering.texts(result, ".axis.bottom .tick text");
			assertEquals("[Mon, Tue, Wed, Thu, Fri, Sat, Sun]", days.toString());
		});
	}
}
