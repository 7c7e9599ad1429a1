package com.ibm.vipr.renderingservice.host;

import static org.junit.Assert.assertEquals;

import com.ibm.vipr.renderingservice.api.IRSVisualizationImage;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class RadialBarRendererTest {

	@Test
	public void drawsARingPerRow() throws Exception {
		final IRSVisualizationImage result = HostRendering.render("radialbar", Collections.emptyMap());
		assertEquals(Arrays.asList("categories=Americas color=Americas values=540",
			"categories=Asia Pacific color=Asia Pacific values=320", "categories=Europe color=Europe values=410"),
			HostRendering.data(result, "element", "main"));
		assertEquals(3, HostRendering.data(result, "legend", "label").size());
	}
}
