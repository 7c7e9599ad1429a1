package com.ibm.vipr.renderingservice.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.vipr.renderingservice.api.IRSVisualizationImage;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class BoxplotRendererTest {

	@Test
	public void drawsABoxPerCategoryAndMethodAndItsOutliers() throws Exception {
		final IRSVisualizationImage result = HostRendering.render("boxplot", Collections.emptyMap());
		final List<String> elements = HostRendering.data(result, "element", "main");
		// the parts of a box carry the box's rows: one box (with whiskers, median, mean) per product line and method
		final List<String> boxes = elements.stream().filter(e -> e.contains(";")).distinct().collect(Collectors.toList());
		assertEquals(6, boxes.size());
		assertTrue(boxes.get(0), boxes.get(0).startsWith("categories=Camping color=Retail values=66; "));
		// an outlier is drawn alone with its row
		assertEquals(Arrays.asList("categories=Camping color=Web values=120", "categories=Golf color=Retail values=230",
			"categories=Mountaineering color=Web values=165"),
			elements.stream().filter(e -> !e.contains(";")).collect(Collectors.toList()));
		assertEquals(2, HostRendering.data(result, "legend", "swatch").size());
	}
}
