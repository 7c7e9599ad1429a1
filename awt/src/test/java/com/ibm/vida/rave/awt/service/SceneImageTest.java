package com.ibm.vida.rave.awt.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.ibm.vida.rave.core.selector.Selector;

import java.awt.image.BufferedImage;
import java.util.function.Consumer;

import org.junit.Test;

/**
 * Renders scenes built through the selection API with AWTRaveImageService and checks the image's pixels.
 */
public class SceneImageTest {

	/** Builds the scene under the root of a 100 x 80 image and returns the rendered image. */
	static BufferedImage render(final Consumer<Selector> scene) {
		// Slot 0 receives the rendered image and slot 1 any exception, because the anonymous
		// runnable can only write into an effectively final local.
		final Object[] result = new Object[2];
		AWTRaveImageService.getInstance().run(new AWTRaveImageServiceRunnable() {
			public void create(final Selector root) {
				scene.accept(root);
			}

			public int getWidth() {
				return 100;
			}

			public int getHeight() {
				return 80;
			}

			public String css() {
				return null;
			}

			public void setException(final Exception exception) {
				result[1] = exception;
			}

			public void ready(final Object image) {
				result[0] = image;
			}
		}, "root");
		// A rendering failure is reported here with its own message, before a missing image can
		// surface as a confusing assertion later.
		assertNull("rendering failed", result[1]);
		return (BufferedImage) result[0];
	}

	@Test
	public void filledRectIsPaintedOnTheBackground() {
		// The background colour is taken from an empty render rather than hard-coded, so the test
		// does not depend on the service's default fill.
		final BufferedImage empty = render(root -> {
		});
		final BufferedImage image = render(root -> root.append("rect").attr("x", 20).attr("y", 10).attr("width", 40)
				.attr("height", 30).style("fill", "#3366cc"));
		assertEquals(100, image.getWidth());
		// The rect covers x 20..60 and y 10..40, so (40,25) lies well inside it.
		assertEquals(0xff3366cc, image.getRGB(40, 25));
		// outside the rect (also just beyond its right and bottom edges) the image is the empty scene's background
		for (final int[] p : new int[][] { { 5, 5 }, { 62, 25 }, { 40, 42 }, { 90, 70 } }) {
			assertEquals("pixel " + p[0] + "," + p[1], empty.getRGB(p[0], p[1]), image.getRGB(p[0], p[1]));
		}
	}

	@Test
	public void groupsKeepTheirPlaceAfterATranslucentGroupOrARotationInDegrees() {
		final BufferedImage image = render(root -> {
			final Selector moved = root.append("g").attr("transform", "translate(50,40)");
			// The half-opaque group is drawn first so the red rect after it shows whether opacity
			// or placement leak into a following sibling.
			moved.append("g").style("opacity", 0.5).append("rect").attr("width", 5).attr("height", 5);
			moved.append("rect").attr("x", 10).attr("y", 10).attr("width", 10).attr("height", 10).style("fill", "#ff0000");
			// rotated a quarter turn, the rect 20..40 x -80..-70 stands at 70..80 x 20..40
			root.append("g").style("transform", "rotate(90deg)").append("rect").attr("x", 20).attr("y", -80)
					.attr("width", 20).attr("height", 10).style("fill", "#0000ff");
		});
		// translate(50,40) moves the red rect's 10..20 square to 60..70 x 50..60; the full 0xff
		// alpha at (65,55) shows the sibling's opacity did not carry over.
		assertEquals(0xffff0000, image.getRGB(65, 55));
		assertEquals(0xff0000ff, image.getRGB(75, 30));
	}

	@Test
	public void aClosedPathsNextMoveStartsFromItsFirstPoint() {
		// after z the current point is the subpath's start (10,10), so m50,0 starts the second square at (60,10)
		final BufferedImage image = render(root -> root.append("path").attr("d", "M10,10 h20 v20 h-20 z m50,0 h20 v20 h-20 z ")
				.style("fill", "#00ff00"));
		// The first square spans 10..30, and the second, after the relative move from (10,10),
		// spans 60..80.
		assertEquals(0xff00ff00, image.getRGB(20, 20));
		assertEquals(0xff00ff00, image.getRGB(70, 20));
	}
}
