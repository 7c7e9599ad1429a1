/*
 * Renders the categorical plot bundle and checks that its only text node holds the placeholder
 * text at the centre of the 640 by 480 image that BundleRendering draws, that is at 320, 240.
 */
package com.ibm.vida.rave.examples;

import static org.junit.Assert.assertEquals;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.scene.SceneNode;

import java.util.List;

import org.junit.Test;

public class CategoricalplotBundleTest {

	@Test
	public void drawsItsPlaceholderTextCentered() throws Exception {
		BundleRendering.render("rave-library-categoricalplot", "categoricalplot", result -> {
			final List<SceneNode> texts = BundleRendering.nodes(result, "text");
			assertEquals(1, texts.size());
			assertEquals("I'm a categorical plot!", Rave.select(texts.get(0)).text());
			assertEquals(320.0, ((Number) Rave.select(texts.get(0)).attr("x")).doubleValue(), 1e-9);
			assertEquals(240.0, ((Number) Rave.select(texts.get(0)).attr("y")).doubleValue(), 1e-9);
		});
	}
}
