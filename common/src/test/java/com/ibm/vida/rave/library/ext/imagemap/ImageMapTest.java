/*
 * Checks that an image map built over a rendered scene has one entry per asked element shape,
 * topmost first, each with its outline in canvas coordinates and its bound datum. The scene and
 * the map are both built inside the image service's create callback. The map result and any scene
 * exception leave the callback through one-element arrays and are checked once run returns.
 */
package com.ibm.vida.rave.library.ext.imagemap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import com.ibm.vida.rave.awt.service.AWTRaveImageService;
import com.ibm.vida.rave.awt.service.AWTRaveImageServiceRunnable;
import com.ibm.vida.rave.core.geom.PointStruct;
import com.ibm.vida.rave.core.selector.Selector;

import java.util.List;

import org.junit.Test;

/**
 * The image map of a scene with two element shapes (a rect in a translated and skewed group, a circle) and an axis title.
 */
public class ImageMapTest {

	@Test
	public void oneEntryPerAskedShapeWithOutlineAndData() {
		final Object rectData = "rect datum";
		final Object circleData = "circle datum";
		// One-element arrays let the anonymous runnable and the result lambda store values that
		// the test reads afterwards.
		final ImageMapResult[] result = { null };
		final Exception[] failure = { null };
		AWTRaveImageService.getInstance().run(new AWTRaveImageServiceRunnable() {
			public void create(final Selector root) {
				root.append("g").attr("transform", "translate(10,5) skewX(45)").append("rect").attr("class", "element-shape")
						.attr("x", 20).attr("y", 30).attr("width", 40).attr("height", 10).datum(rectData);
				root.append("circle").attr("class", "element-shape").attr("cx", 100).attr("cy", 80).attr("r", 15)
						.datum(circleData);
				root.append("text").attr("class", "axis-title").attr("x", 5).attr("y", 150).text("Title");
				final ImageMapArguments args = ImageMap.INSTANCE.makeArguments(root.node());
				// Only element shapes are asked for, so the axis title gets no entry and the item
				// count is two.
				args.types.add(ImageMapSceneItemTypes.TYPE_ELEMENT_SHAPE);
				args.expandPixels = 0;
				assertEquals(ImageMapErrorCodes.ERROR_NONE,
						ImageMap.INSTANCE.createImageMap(args, r -> result[0] = r));
			}

			public int getWidth() {
				return 200;
			}

			public int getHeight() {
				return 160;
			}

			public String css() {
				return null;
			}

			public void setException(final Exception exception) {
				failure[0] = exception;
			}

			public void ready(final Object image) {
			}
		}, "root");
		// Failure is checked first so that a scene exception is reported, rather than a
		// NullPointerException on result[0].
		assertNull("scene failed: " + failure[0], failure[0]);
		assertEquals(ImageMapErrorCodes.ERROR_NONE, result[0].errorCode());
		final List<ImageMapSceneItem> items = result[0].sceneItems();
		assertEquals(2, items.size());

		// topmost (last drawn) first, as an HTML image map needs
		final ImageMapSceneItem circle = items.get(0);
		assertEquals("circle", circle.node().getName());
		assertEquals(ImageMapSceneItemTypes.TYPE_ELEMENT_SHAPE, circle.type());
		assertEquals(ImageMapSceneItemDataTypes.DATA_TYPE_ELEMENT, circle.dataType());
		assertSame(circleData, circle.data());
		assertEquals(true, circle.points().size() >= 8);
		for (final PointStruct p : circle.points()) {
			// The circle's outline is a polygon, and each of its vertices lies within half a pixel
			// of radius 15 around (100, 80).
			assertEquals(15, Math.hypot(p.x - 100, p.y - 80), 0.5);
		}

		final ImageMapSceneItem rect = items.get(1);
		assertEquals("rect", rect.node().getName());
		assertSame(rectData, rect.data());
		// The corner (20, 30) under skewX(45) becomes (20 + 30, 30) = (50, 30), and
		// translate(10,5) moves it to (60, 35). Likewise (60, 30) gives (100, 35), (60, 40) gives
		// (110, 45) and (20, 40) gives (70, 45).
		final double[][] corners = { { 60, 35 }, { 100, 35 }, { 110, 45 }, { 70, 45 } };
		assertEquals(corners.length, rect.points().size());
		for (int i = 0; i < corners.length; i++) {
			assertEquals(corners[i][0], rect.points().get(i).x, 1e-9);
			assertEquals(corners[i][1], rect.points().get(i).y, 1e-9);
		}
	}
}
