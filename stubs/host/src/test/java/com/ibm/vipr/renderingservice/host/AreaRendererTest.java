package com.ibm.vipr.renderingservice.host;

import static org.junit.Assert.assertEquals;

import com.ibm.vipr.renderingservice.api.IRSVisualizationImage;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class AreaRendererTest {

	@Test
	public void drawsAnAreaPerSeriesWithItsDataPoints() throws Exception {
		final IRSVisualizationImage result = HostRendering.render("area", Collections.emptyMap());
		assertEquals(Arrays.asList(
			"categories=Q1 series=Online values=120; categories=Q2 series=Online values=150; "
				+ "categories=Q3 series=Online values=170; categories=Q4 series=Online values=210",
			"categories=Q1 series=Retail values=200; categories=Q2 series=Retail values=190; "
				+ "categories=Q3 series=Retail values=160; categories=Q4 series=Retail values=175"),
			HostRendering.data(result, "element", "main"));
		assertEquals(2, HostRendering.data(result, "legend", "swatch").size());
	}
}
