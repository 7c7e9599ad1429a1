package com.ibm.vipr.renderingservice.host;

import static org.junit.Assert.assertEquals;

import com.ibm.vipr.renderingservice.api.IRSVisualizationImage;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

public class PieRendererTest {

	@Test
	public void drawsASliceAndALabelPerRow() throws Exception {
		final IRSVisualizationImage result = HostRendering.render("pie", Collections.emptyMap());
		// a slice and a label per row, each with its data point
		final List<String> rows = Arrays.asList("categories=Americas values=540", "categories=Asia Pacific values=320",
			"categories=Central Europe values=210", "categories=Northern Europe values=150", "categories=Southern Europe values=90");
		assertEquals(rows, HostRendering.data(result, "element", "main"));
		assertEquals(rows, HostRendering.data(result, "element", "label"));
		assertEquals(5, HostRendering.data(result, "legend", "label").size());
	}
}
