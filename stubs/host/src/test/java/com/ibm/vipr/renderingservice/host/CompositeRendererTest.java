package com.ibm.vipr.renderingservice.host;

import static org.junit.Assert.assertEquals;

import com.ibm.vipr.renderingservice.api.IRSVisualizationImage;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class CompositeRendererTest {

	@Test
	public void drawsAColumnAndAPointPerRowAndTheLine() throws Exception {
		final IRSVisualizationImage result = HostRendering.render("composite", Collections.emptyMap());
		final String jan = "categories=Jan columnValue=420 lineValue=31", feb = "categories=Feb columnValue=380 lineValue=28",
			mar = "categories=Mar columnValue=460 lineValue=35", apr = "categories=Apr columnValue=510 lineValue=33",
			may = "categories=May columnValue=490 lineValue=37";
		final List<String> line = Arrays.asList(String.join("; ", jan, feb, mar, apr, may));
		// a column and a line point per row (sorted: Apr, Feb, ...), then the line with every row
		assertEquals(Arrays.asList(apr, apr, feb, feb, jan, jan, line.get(0), mar, mar, may, may),
			HostRendering.data(result, "element", "main"));
		// the legend: a swatch for the columns and one for the line; the two value axes and the category axis
		assertEquals(2, HostRendering.data(result, "legend", "swatch").size());
		assertEquals(3, HostRendering.data(result, "axis", "line").size());
	}
}
