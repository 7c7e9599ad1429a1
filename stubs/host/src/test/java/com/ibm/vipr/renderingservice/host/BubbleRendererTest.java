package com.ibm.vipr.renderingservice.host;

import static org.junit.Assert.assertEquals;

import com.ibm.vipr.renderingservice.api.IRSVisualizationImage;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class BubbleRendererTest {

	@Test
	public void drawsABubblePerRowWithItsColourAndSizeLegends() throws Exception {
		final IRSVisualizationImage result = HostRendering.render("bubble", Collections.emptyMap());
		// the renderer's own bubbles ("selectable element") are element entries, each with its data point
		assertEquals(Arrays.asList("categories=Brazil x=9 y=76 size=216 color=America",
			"categories=Germany x=48 y=81 size=84 color=Europe", "categories=India x=2.4 y=70 size=1,420 color=Asia",
			"categories=Italy x=35 y=83 size=59 color=Europe", "categories=Japan x=34 y=84 size=125 color=Asia",
			"categories=Mexico x=11 y=75 size=128 color=America"), HostRendering.data(result, "element", "main"));
		// a swatch per continent
		assertEquals(3, HostRendering.data(result, "legend", "swatch").size());
		assertEquals(2, HostRendering.data(result, "axis", "title").size());
	}
}
