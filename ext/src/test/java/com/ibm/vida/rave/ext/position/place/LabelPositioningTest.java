/*
 * Tests label placement end to end: two 30 by 10 boxes that start overlapping near anchors (50,50)
 * and (56,52) are handed to the "position" extension's place operation in a 120 by 100 area. After
 * its "end" event the test asserts the boxes no longer overlap, lie inside the area and stay
 * within 40 units of their own anchors.
 */
package com.ibm.vida.rave.ext.position.place;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.ext.position.RavePosition;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Two labels placed on top of each other at neighbouring anchors end up apart, near their anchors, in the area.
 */
public class LabelPositioningTest {

	private static LabelBox label(final double x, final double y) {
		final LabelBox label = new LabelBox();
		label.x = x;
		label.y = y;
		label.width = 30;
		label.height = 10;
		return label;
	}

	private static AnchorPoint anchor(final double x, final double y) {
		final AnchorPoint anchor = new AnchorPoint();
		anchor.x = x;
		anchor.y = y;
		anchor.r = 2;
		return anchor;
	}

	@Test
	public void keepsTwoLabelsApart() throws Exception {
		final List<AnchorPoint> anchors = Arrays.asList(anchor(50, 50), anchor(56, 52));
		final List<LabelBox> labels = Arrays.asList(label(52, 48), label(54, 49));
		final CountDownLatch end = new CountDownLatch(1);
		// A one-element array lets the lambda write the temperature; the -1 start value makes a
		// missed end event fail the equality check below.
		final double[] endTemperature = { -1 };
		RavePosition.init();
		((RavePosition) Rave.capabilities.extension("position")).place().label(labels).anchor(anchors).width(120).height(100).numberOfSweeps(400)
				.on("end", (context, args) -> {
					endTemperature[0] = context.temperature;
					end.countDown();
					return null;
				}).start();
		// start may return before placement finishes, so the test blocks on the latch and fails
		// after 20 seconds.
		assertTrue("placement did not end", end.await(20, TimeUnit.SECONDS));
		assertEquals(0, endTemperature[0], 0);

		// The assertions read the same LabelBox objects that were passed in, so they rely on the
		// placement writing its results into them.
		final LabelBox a = labels.get(0), b = labels.get(1);
		// A box spans x to x+width and y-height to y; two boxes are apart when one lies wholly
		// beside or below the other, e.g. the starting x spans 52..82 and 54..84 overlap, so the
		// start boxes fail this.
		final boolean apart = a.x + a.width <= b.x || b.x + b.width <= a.x || a.y <= b.y - b.height
				|| b.y <= a.y - a.height;
		assertTrue("labels overlap: " + a.x + "," + a.y + " / " + b.x + "," + b.y, apart);
		for (int i = 0; i < 2; i++) {
			final LabelBox l = labels.get(i);
			final AnchorPoint p = anchors.get(i);
			assertTrue("label " + i + " left the area", l.x >= 0 && l.x + l.width <= 120 && l.y - l.height >= 0
					&& l.y <= 100);
			assertTrue("label " + i + " far from its anchor", Math.hypot(l.x - p.x, l.y - p.y) < 40);
		}
	}
}
