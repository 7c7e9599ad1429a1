package com.ibm.vipr.renderingservice.host;

import static org.junit.Assert.assertEquals;

import com.ibm.vipr.renderingservice.api.IRSVisualizationImage;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class CompositeV2RendererTest {

	@Test
	public void drawsColumnsAndALineFromTheirDataSetsWithALegendEach() throws Exception {
		final IRSVisualizationImage result = HostRendering.render("compositev2", Collections.emptyMap());
		final List<String> elements = HostRendering.data(result, "element", "main");
		// a column per row of the column data set, a point per row of the line data set, and the line
		assertEquals(Arrays.asList("categories=Apr columnValue=510", "categories=Feb columnValue=380",
			"categories=Jan columnValue=420", "categories=Mar columnValue=460", "categories=May columnValue=490"),
			elements.stream().filter(e -> e.contains("columnValue")).collect(Collectors.toList()));
		assertEquals(6, elements.stream().filter(e -> e.contains("lineValue")).count());
		assertEquals(1, elements.stream().filter(e -> e.contains(";")).count());
		// the "Columns" and "Lines" legends each show their entry
		assertEquals(2, HostRendering.data(result, "legend", "title").size());
		assertEquals(2, HostRendering.data(result, "legend", "swatch").size());
		assertEquals(2, HostRendering.data(result, "legend", "label").size());
	}

	@Test
	public void anEmptyPaddingDrawsWithNone() throws Exception {
		final IRSVisualizationImage result = HostRendering.render("compositev2", Collections.singletonMap("visualization.padding.top", ""));
		assertEquals(11, HostRendering.data(result, "element", "main").size());
	}
}
