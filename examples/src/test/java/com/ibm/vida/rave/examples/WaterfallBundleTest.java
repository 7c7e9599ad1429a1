/*
 * Renders the waterfall bundle with its example data and reads the waterfall datum behind each
 * bar. It checks that each change bar starts where the running total stood, and that the closing
 * bar holds the total. It also checks that the total bar carries the "total-bar" class and that
 * its axis tick reads "Sum".
 */
package com.ibm.vida.rave.examples;

import static org.junit.Assert.assertEquals;

import com.ibm.vida.rave.bundles.data.waterfall.WaterfallDatum;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.scene.SceneNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class WaterfallBundleTest {

	@Test
	public void drawsOneBarPerChangeAndATotalBar() throws Exception {
		BundleRendering.render("rave-library-waterfall", "waterfall", result -> {
			final List<SceneNode> bars = BundleRendering.nodes(result, ".chart rect.element-shape");
			assertEquals(6, bars.size());
			// each change starts where the previous one ended (420 +130 -210 -85 +25): the bars' lower edges
			final List<String> bases = new ArrayList<String>();
			for (final SceneNode bar : bars) {
				final WaterfallDatum datum = (WaterfallDatum) Rave.select(bar).datum();
				// The cast to long truncates the base, so fractional bases would compare as their
				// whole part.
				bases.add(datum.category() + ":" + (long) datum.base());
			}
			// Bases traced: Services starts at 420; Costs drops from 550 to 340; Tax drops from
			// 340 to 255; Interest rises from 255 to 280; the total starts at 0.
			assertEquals("[Revenue:0, Services:420, Costs:340, Tax:255, Interest:255, TOTAL_KEY1:0]", bases.toString());
			final WaterfallDatum total = (WaterfallDatum) Rave.select(bars.get(5)).datum();
			// 420 + 130 - 210 - 85 + 25 = 280.
			assertEquals(280.0, total.renderValue(), 1e-9);
			assertEquals(true, Rave.select(bars.get(5)).classed("total-bar"));
			// the total bar's tick reads the default total label
			final List<String> ticks = BundleRendering.texts(result, ".axisTransform.bottom text");
			// The total bar is the last bar, so its tick is the last text on the bottom axis.
			assertEquals("Sum", ticks.get(ticks.size() - 1));
		});
	}
}
