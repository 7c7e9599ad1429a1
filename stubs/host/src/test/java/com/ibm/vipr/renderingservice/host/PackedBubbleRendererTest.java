package com.ibm.vipr.renderingservice.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.vipr.renderingservice.api.IRSPoint;
import com.ibm.vipr.renderingservice.api.IRSVisualizationImage;

import java.util.Arrays;
import java.util.Collections;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.Test;

public class PackedBubbleRendererTest {

	@Test
	public void drawsALabelledBubblePerRowWithItsDataPoint() throws Exception {
		final IRSVisualizationImage result = HostRendering.render("packedbubble", Collections.emptyMap());
		final List<String> rows = Arrays.asList("categories=Brazil color=America size=216", "categories=China color=Asia size=1,410",
			"categories=France color=Europe size=68", "categories=Germany color=Europe size=84",
			"categories=India color=Asia size=1,420", "categories=Italy color=Europe size=59",
			"categories=Japan color=Asia size=125", "categories=Mexico color=America size=128");
		assertEquals(rows, HostRendering.data(result, "element", "main"));
		assertEquals(rows, HostRendering.data(result, "element", "label"));
		// the size legend and the colour legend (a swatch per continent)
		assertEquals(2, HostRendering.data(result, "legend", "title").size());
		assertEquals(3, HostRendering.data(result, "legend", "swatch").size());
	}

	@Test
	public void hierarchicalModePacksTheLeavesInsideABubblePerUpperLevel() throws Exception {
		final Path data = HostRendering.exampleData("packedbubble").resolveSibling("packedbubble-hierarchical.csv");
		final IRSVisualizationImage result = HostRendering.render("packedbubble", data,
			Collections.singletonMap("dataHandling", "hierarchical"), null);
		final BufferedImage image = (BufferedImage) result.getImageData();
		final Set<Integer> colours = new HashSet<>();
		final Map<String, Integer> leaves = Map.of("Asia", 3, "Europe", 3, "America", 2);
		for (final Map.Entry<String, Integer> continent : leaves.entrySet()) {
			// a continent's bubble carries the data of one of its countries: the largest of their bubbles
			final List<double[]> bubbles = result.getImageMap().stream()
				.filter(e -> e.getType().equals("element") && e.getSubType().equals("main")
					&& RaveHost.captions(e).startsWith("categories=" + continent.getKey() + ">"))
				.map(e -> circle(e.getPoints())).sorted((a, b) -> Double.compare(b[2], a[2])).collect(Collectors.toList());
			assertEquals(continent.getKey(), continent.getValue() + 1, bubbles.size());
			final double[] parent = bubbles.get(0);
			final Set<Integer> continentColours = new HashSet<>();
			for (final double[] leaf : bubbles.subList(1, bubbles.size())) {
				assertTrue(continent.getKey(), Math.hypot(leaf[0] - parent[0], leaf[1] - parent[1]) + leaf[2] <= parent[2] + 1);
				continentColours.add(image.getRGB((int) leaf[0], (int) (leaf[1] + 0.8 * leaf[2]))); // below the label
			}
			// the leaves are coloured by their continent (the colour level is the leaves')
			assertEquals(continent.getKey(), 1, continentColours.size());
			colours.addAll(continentColours);
		}
		assertEquals(3, colours.size());
	}

	/** @return the centre and radius of the outline */
	private static double[] circle(final List<IRSPoint> _points) {
		final double[] centre = HostRendering.centre(_points);
		final double radius = _points.stream().mapToDouble(p -> Math.hypot(p.getX() - centre[0], p.getY() - centre[1])).max().getAsDouble();
		return new double[] { centre[0], centre[1], radius };
	}
}
