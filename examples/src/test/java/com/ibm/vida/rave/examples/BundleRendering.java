package com.ibm.vida.rave.examples;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.ibm.json.java.JSONObject;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.Selector;

import java.awt.image.BufferedImage;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.Consumer;

/**
 * Renders a bundle from the example's data file as LibraryExample does, and hands the test the rendered scene (while
 * it still exists) and the image.
 */
final class BundleRendering {

	/** The scene's root after rendering, and the image. */
	static final class Result {
		/**
		 * Set inside the render callback, while the scene still exists.
		 */
		Selector root;
		BufferedImage image;
	}

	private BundleRendering() {
	}

	static JSONObject exampleData(final String name) throws Exception {
		// The path is relative to the working directory, so the tests must run from the examples
		// module directory.
		return JSONObject.parse(new String(Files.readAllBytes(Paths.get("data/bundles/" + name + ".json")),
				StandardCharsets.UTF_8));
	}

	/** Renders the bundle with the example data file data/bundles/NAME.json; the check runs on the live scene. */
	static void render(final String bundleId, final String name, final Consumer<Result> check) throws Exception {
		render(bundleId, exampleData(name), check);
	}

	/** Renders the bundle with the data as LibraryExample reads a data file; the check runs on the live scene. */
	static void render(final String bundleId, final JSONObject data, final Consumer<Result> check) throws Exception {
		// Both overloads end here, with the bundle drawn by LibraryExample under the root.
		render(root -> LibraryExample.render(bundleId, data, root), check);
	}

	/** Renders what create draws under the root; the check runs on the live scene. */
	static void render(final Consumer<Selector> create, final Consumer<Result> check) throws Exception {
		final Result result = new Result();
		// The check runs inside the callback because the scene exists only while it is called.
		final Exception failure = LibraryExample.renderImage(create, 640, 480, (root, image) -> {
			result.root = root;
			result.image = image;
			check.accept(result);
		});
		assertNull("rendering failed: " + failure, failure);
		// More than two distinct colours rules out an image holding only its background and little
		// else.
		assertTrue("image is blank", colours(result.image) > 2);
	}

	/** The number of distinct colours in the image. */
	static int colours(final BufferedImage image) {
		final java.util.Set<Integer> seen = new java.util.HashSet<Integer>();
		// Samples every second pixel in each direction, a quarter of the image; features one pixel
		// wide can be missed.
		for (int y = 0; y < image.getHeight(); y += 2) {
			for (int x = 0; x < image.getWidth(); x += 2) {
				// getRGB packs alpha as well, so colours that differ only in alpha count as
				// distinct.
				seen.add(image.getRGB(x, y));
			}
		}
		return seen.size();
	}

	/** The nodes under the root that match the CSS selector. */
	static java.util.List<SceneNode> nodes(final Result result, final String selector) {
		final java.util.List<SceneNode> nodes = new java.util.ArrayList<SceneNode>();
		// Nodes come in document order.
		result.root.selectAll(selector).each((node, data, index, group) -> nodes.add(node));
		return nodes;
	}

	/** The texts of the nodes under the root that match the CSS selector. */
	static java.util.List<String> texts(final Result result, final String selector) {
		final java.util.List<String> texts = new java.util.ArrayList<String>();
		for (final SceneNode node : nodes(result, selector)) {
			texts.add(node.getText());
		}
		return texts;
	}
}
