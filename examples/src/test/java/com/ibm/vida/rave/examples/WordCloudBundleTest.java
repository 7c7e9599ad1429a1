/*
 * Renders the word cloud bundle with its example data and checks that 15 words are drawn. Each
 * drawn text must match its layout node's word. The words with the highest and lowest value must
 * be "Rave" and "words", and the higher value must get the larger font size.
 */
package com.ibm.vida.rave.examples;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.ibm.vida.rave.bundles.components.wordcloud.WordCloudDataNode;
import com.ibm.vida.rave.bundles.data.WordCloudDatum;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.scene.SceneNode;

import java.util.List;

import org.junit.Test;

public class WordCloudBundleTest {

	@Test
	public void drawsEveryWordSizedByItsValue() throws Exception {
		BundleRendering.render("rave-library-wordcloud", "wordcloud", result -> {
			final List<SceneNode> words = BundleRendering.nodes(result, ".word");
			assertEquals(15, words.size());
			WordCloudDataNode largest = null;
			WordCloudDataNode smallest = null;
			for (final SceneNode word : words) {
				final WordCloudDataNode node = ((WordCloudDatum) Rave.select(word).datum())._node;
				// The text drawn on the scene node must be the word the layout node carries.
				assertEquals(node.text, word.getText());
				// The strict comparison keeps the first of equal values, so ties go to the earlier
				// word.
				if (largest == null || node.value > largest.value) {
					largest = node;
				}
				if (smallest == null || node.value < smallest.value) {
					smallest = node;
				}
			}
			assertEquals("Rave", largest.text);
			assertEquals("words", smallest.text);
			// The font size grows with the value, so the largest value's word is drawn larger.
			assertTrue(largest.size > smallest.size);
		});
	}
}
