package com.ibm.vipr.renderingservice.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.vipr.renderingservice.api.IRSVisualizationImage;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

import org.junit.Test;

public class TrendLineDecorationTest {

	@Test
	public void drawsTheTrendLineOfThreePointsAndItsLegendEntry() throws Exception {
		// the decorations file puts on the values a trend line over Online's Q1..Q3 (120, 150, 170): 122 at Q1 to 172 at Q3
		final Path decorations = HostRendering.exampleData("line").resolveSibling("line-trendline.json");
		final IRSVisualizationImage result = HostRendering.render("line", HostRendering.exampleData("line"), Collections.emptyMap(), decorations);
		final BufferedImage image = (BufferedImage) result.getImageData();

		// where the markers of Online Q1 (120) and Q3 (170) are, the trend line's value gives its pixel row
		final double[] q1 = HostRendering.centre(HostRendering.element(result, "categories=Q1 series=Online values=120").getPoints());
		final double[] q3 = HostRendering.centre(HostRendering.element(result, "categories=Q3 series=Online values=170").getPoints());
		int drawn = 0;
		for (int x = (int) q1[0] + 3; x < (int) q3[0] - 3; x++) {
			final double value = 122 + 50 * (x - q1[0]) / (q3[0] - q1[0]);
			final int y = (int) Math.round(q1[1] + (value - 120) * (q3[1] - q1[1]) / 50);
			for (int dy = -2; dy <= 2; dy++) {
				if (isTrendColour(image.getRGB(x, y + dy))) {
					drawn++;
					break;
				}
			}
		}
		// the line is dashed (6 on, 3 off)
		assertTrue("trend line drawn in " + drawn + " of " + (int) (q3[0] - q1[0] - 6) + " columns", drawn > (q3[0] - q1[0]) / 2);

		// its legend entry beside the series': Online, Retail and Online trend
		assertEquals(3, HostRendering.data(result, "legend", "label").size());
	}

	@Test
	public void aVaneWithAnExplicitSizeKeepsItsWidth() throws Exception {
		final Path decorations = Files.createTempFile("vane", ".json");
		Files.write(decorations, ("{\"values\": {\"baseLines\": [{\"type\": \"BaseLine\", \"positionValue\": 300,"
				+ " \"vane\": {\"caption\": \"Target\", \"size\": \"40px\", \"fillColor\": \"#ffb000\"}}]}}").getBytes(StandardCharsets.UTF_8));
		final BufferedImage image = (BufferedImage) HostRendering.render("bar", HostRendering.exampleData("bar"),
			Collections.emptyMap(), decorations).getImageData();
		// the widest run of the vane's fill in a row, not the caption's measured width
		int widest = 0;
		for (int y = 0; y < image.getHeight(); y++) {
			for (int x = 0, run = 0; x < image.getWidth(); x++) {
				final int rgb = image.getRGB(x, y), g = rgb >> 8 & 0xff;
				run = (rgb >> 16 & 0xff) > 240 && g > 160 && g < 200 && (rgb & 0xff) < 60 ? run + 1 : 0; // #ffb000 at 0.9 on white
				widest = Math.max(widest, run);
			}
		}
		assertEquals(40, widest, 2);
	}

	/** @return whether the colour is (anti-aliased) #dc267f, the trend line's, unlike the series' blue and purple */
	private static boolean isTrendColour(final int _rgb) {
		final int r = _rgb >> 16 & 0xff, g = _rgb >> 8 & 0xff, b = _rgb & 0xff;
		return r - g > 80 && r > b;
	}
}
