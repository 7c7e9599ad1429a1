/*
 * Stand-in (stubs/) for the rendering-service host: test that the host renders the bar renderer (015)
 * from its example data to an image with its image map.
 */
package com.ibm.vipr.renderingservice.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.vipr.renderingservice.api.IRSImageMapEntry;
import com.ibm.vipr.renderingservice.api.IRSPoint;
import com.ibm.vipr.renderingservice.api.IRSVisualizationImage;
import com.ibm.vipr.renderingservice.data.IRSDataPoint;
import com.ibm.vipr.renderingservice.data.RSFormatKind;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class BarRendererTest {

	static {
		System.setProperty("java.awt.headless", "true");
	}

	/** The example data, from the module folder (stubs/host) or the repository root. */
	private static Path exampleData() {
		final Path fromModule = Paths.get("../../examples/data/renderers/bar.csv");
		return fromModule.toFile().exists() ? fromModule : Paths.get("examples/data/renderers/bar.csv");
	}

	@Test
	public void rendersOneBarPerRowWithAxesToAnImage() throws Exception {
		final IRSVisualizationImage result = new RaveHost("bar", exampleData(), Collections.emptyMap()).renderImage(640, 480);
		final BufferedImage image = (BufferedImage) result.getImageData();
		assertEquals(640, image.getWidth());
		assertEquals(480, image.getHeight());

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
			final double[] centre = centre(entry.getPoints());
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
		assertEquals(2, result.getImageMap().stream().filter(e -> e.getType().equals("axis") && e.getSubType().equals("line")).count());
		assertEquals(2, result.getImageMap().stream().filter(e -> e.getType().equals("axis") && e.getSubType().equals("title")).count());
		assertTrue(result.getImageMap().stream().map(RaveHost::describe).collect(Collectors.toList())
			.contains("element\tmain\t[categories=Camping values=420]\t4 points"));

		assertFalse("image not blank", isBlank(image));
	}

	private static double[] centre(final List<IRSPoint> _points) {
		double x = 0, y = 0;
		for (final IRSPoint point : _points) {
			x += point.getX() / _points.size();
			y += point.getY() / _points.size();
		}
		return new double[] { x, y };
	}

	private static boolean isBlank(final BufferedImage _image) {
		final int first = _image.getRGB(0, 0);
		for (int y = 0; y < _image.getHeight(); y++) {
			for (int x = 0; x < _image.getWidth(); x++) {
				if (_image.getRGB(x, y) != first)
					return false;
			}
		}
		return true;
	}
}
