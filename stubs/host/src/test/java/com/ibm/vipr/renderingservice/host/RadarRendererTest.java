package com.ibm.vipr.renderingservice.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.vipr.renderingservice.api.IRSVisualizationImage;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class RadarRendererTest {

	@Test
	public void drawsAnAreaPerSeriesAndAMarkerPerRow() throws Exception {
		final IRSVisualizationImage result = HostRendering.render("radar", Collections.emptyMap());
		// an area per series with its five points, and a marker per point
		final List<String> elements = HostRendering.data(result, "element", "main");
		assertEquals(12, elements.size());
		assertTrue(elements.contains("categories=Design series=Alpha values=8; categories=Build series=Alpha values=6; "
			+ "categories=Test series=Alpha values=7; categories=Deploy series=Alpha values=4; "
			+ "categories=Support series=Alpha values=9"));
		assertTrue(elements.contains("categories=Build series=Alpha values=6"));
		assertTrue(elements.contains("categories=Support series=Beta values=5"));
	}
}
