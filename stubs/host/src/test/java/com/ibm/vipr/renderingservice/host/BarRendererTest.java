package com.ibm.vipr.renderingservice.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.vipr.renderingservice.api.IRSImageMapEntry;
import com.ibm.vipr.renderingservice.api.IRSVisualizationImage;
import com.ibm.vipr.renderingservice.data.IRSDataPoint;
import com.ibm.vipr.renderingservice.data.RSFormatKind;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class BarRendererTest {

	@Test
	public void rendersOneBarPerRowWithAxesToAnImage() throws Exception {
		final IRSVisualizationImage result = HostRendering.render("bar", Collections.emptyMap());
		final BufferedImage image = (BufferedImage) result.getImageData();

		// one element per bar, showing its data point
		final List<String> bars = new ArrayList<>();
		for (final IRSImageMapEntry entry : result.getImageMap()) {
			if (!entry.getType().equals("element"))
				continue;
			assertEquals("main", entry.getSubType());
			assertEquals(1, entry.getData().size());
			final IRSDataPoint point = (IRSDataPoint) entry.getData().get(0);
			bars.add(point.get("categories").getCaption(RSFormatKind.Label) + "=" + point.get("values").getCaption(RSFormatKind.Label));
			// the bar is drawn where its outline is: the centre of the outline is not background
			final double[] centre = HostRendering.centre(entry.getPoints());
			assertNotEquals("bar " + point + " drawn", 0xffffffff, image.getRGB((int) centre[0], (int) centre[1]));
		}
		Collections.sort(bars);
		assertEquals(Arrays.asList("Camping=420", "Golf=310", "Mountaineering=185", "Outdoor protection=95",
			"Personal accessories=260"), bars);

		// the axes: a label per category (with its data), value labels, the axis lines and titles
		final List<String> categoryLabels = result.getImageMap().stream()
			.filter(e -> e.getType().equals("axis") && e.getSubType().equals("label") && e.getData() != null && !e.getData().isEmpty())
			.map(e -> ((IRSDataPoint) e.getData().get(0)).get("categories").getCaption(RSFormatKind.Label)).sorted()
			.collect(Collectors.toList());
		assertEquals(Arrays.asList("Camping", "Golf", "Mountaineering", "Outdoor protection", "Personal accessories"), categoryLabels);
		assertEquals(2, HostRendering.data(result, "axis", "line").size());
		assertEquals(2, HostRendering.data(result, "axis", "title").size());
		assertTrue(result.getImageMap().stream().map(RaveHost::describe).collect(Collectors.toList())
			.contains("element\tmain\t[categories=Camping values=420]\t4 points"));
	}
}
