package com.ibm.vipr.renderingservice.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.ibm.vipr.renderingservice.api.IRSVisualizationImage;

import java.awt.image.BufferedImage;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class LineRendererTest {

	@Test
	public void drawsAMarkerPerRow() throws Exception {
		final IRSVisualizationImage result = HostRendering.render("line", Collections.emptyMap());
		final List<String> markers = HostRendering.data(result, "element", "main");
		assertEquals(8, markers.size());
		assertEquals("categories=Q1 series=Online values=120", markers.get(0));
		assertEquals("categories=Q4 series=Retail values=175", markers.get(7));
	}

	@Test
	public void drawsTheInterpolationAskedFor() throws Exception {
		// the first render also changes valueAxis.logarithmic, whose new line generator must keep the interpolation
		final IRSVisualizationImage result = HostRendering.render("line", Collections.singletonMap("line.interpolate", "step-after"));
		final BufferedImage image = (BufferedImage) result.getImageData();
		final double[] q1 = HostRendering.centre(HostRendering.element(result, "categories=Q1 series=Online values=120").getPoints());
		final double[] q2 = HostRendering.centre(HostRendering.element(result, "categories=Q2 series=Online values=150").getPoints());
		final int x = (int) ((q1[0] + q2[0]) / 2), y1 = (int) Math.round(q1[1]);
		final int background = image.getRGB(x, y1 + 8);
		// half-way to Q2 the stepped line is still at Q1's value, where a straight one has left it
		assertNotEquals(background, image.getRGB(x, y1));
		assertEquals(background, image.getRGB(x, (int) Math.round((q1[1] + q2[1]) / 2)));
	}
}
