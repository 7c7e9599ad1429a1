package com.ibm.vipr.renderingservice.host;

import static org.junit.Assert.assertEquals;

import com.ibm.vipr.renderingservice.api.IRSVisualizationImage;

import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class HeatRendererTest {

	@Test
	public void drawsACellPerRow() throws Exception {
		final IRSVisualizationImage result = HostRendering.render("heat", Collections.emptyMap());
		final List<String> cells = HostRendering.data(result, "element", "main");
		assertEquals(12, cells.size());
		assertEquals("categories=Mon series=Afternoon color=45", cells.get(0));
		assertEquals("categories=Wed series=Morning color=35", cells.get(11));
	}
}
