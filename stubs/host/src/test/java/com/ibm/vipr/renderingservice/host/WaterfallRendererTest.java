package com.ibm.vipr.renderingservice.host;

import static org.junit.Assert.assertEquals;

import com.ibm.vipr.renderingservice.api.IRSVisualizationImage;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class WaterfallRendererTest {

	@Test
	public void drawsAColumnPerRowAndTheTotals() throws Exception {
		final IRSVisualizationImage result = HostRendering.render("waterfall", Collections.emptyMap());
		// a column per row with its data point, a sub-total per quarter and the total without data
		assertEquals(Arrays.asList("", "", "", "", "categories=Q1 subcategories=Costs values=-320",
			"categories=Q1 subcategories=Revenue values=500", "categories=Q2 subcategories=Costs values=-380",
			"categories=Q2 subcategories=Revenue values=420", "categories=Q3 subcategories=Costs values=-450",
			"categories=Q3 subcategories=Revenue values=380"), HostRendering.data(result, "element", "main"));
	}
}
