/*
 * Stand-in (stubs/) for the rendering-service host: test that the host renders the packed bubble renderer
 * (019) from its example data to an image with its image map.
 */
package com.ibm.vipr.renderingservice.host;

import static org.junit.Assert.assertEquals;

import com.ibm.vipr.renderingservice.api.IRSVisualizationImage;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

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
}
