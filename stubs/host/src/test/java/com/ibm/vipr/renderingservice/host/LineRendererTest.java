/*
 * Stand-in (stubs/) for the rendering-service host: test that the host renders the line renderer (025)
 * from its example data to an image with its image map.
 */
package com.ibm.vipr.renderingservice.host;

import static org.junit.Assert.assertEquals;

import com.ibm.vipr.renderingservice.api.IRSVisualizationImage;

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
}
