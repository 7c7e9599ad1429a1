package com.ibm.vida.rave.examples;

import static org.junit.Assert.assertEquals;

import com.ibm.json.java.JSONObject;
import com.ibm.vida.rave.bundles.data.SliceBundleDatum;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.scene.SceneNode;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class PieBundleTest {

	@Test
	public void drawsOneSlicePerRowWithItsCategoryLabel() throws Exception {
		BundleRendering.render("rave-library-pie", "pie", result -> {
			final List<SceneNode> slices = BundleRendering.nodes(result, ".chart .element-shape");
			assertEquals(5, slices.size());
			final List<Object> categories = new ArrayList<Object>();
			for (final SceneNode slice : slices) {
				final SliceBundleDatum datum = (SliceBundleDatum) Rave.select(slice).datum();
				categories.add(((JSONObject) datum.originalData()).get("color"));
			}
			assertEquals("[Apples, Bananas, Cherries, Dates, Elderberries]", categories.toString());
			final List<String> labels = BundleRendering.texts(result, ".chart .element-label");
			assertEquals("[Apples, Bananas, Cherries, Dates, Elderberries]", labels.toString());
			// the largest value (42 of 100) spans 42% of the circle
			assertEquals(0.42 * 2 * Math.PI, datum(slices.get(0)).endAngle - datum(slices.get(0)).startAngle, 1e-9);
		});
	}

	private static com.ibm.vida.rave.core.layout.SliceData datum(final SceneNode slice) {
		return ((SliceBundleDatum) Rave.select(slice).datum())._sliceData;
	}
}
