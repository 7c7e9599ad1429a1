package com.ibm.vida.rave.examples;

import com.ibm.json.java.JSONObject;
import com.ibm.vida.rave.awt.RavePanel;
import com.ibm.vida.rave.awt.service.AWTRaveImageService;
import com.ibm.vida.rave.awt.service.AWTRaveImageServiceRunnable;
import com.ibm.vida.rave.bundles.nativeImpl.BundleLookup;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.library.datamodel.DataModel;
import com.ibm.vida.rave.library.framework.Controller;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.function.BiConsumer;
import java.util.function.Consumer;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

/**
 * The library example: renders one of the library's bundles from a data file to a PNG, or shows it in a
 * RavePanel window.
 *
 * <pre>
 * java -jar examples/target/rave-library-example.jar BUNDLE-ID DATA.json OUT.png WIDTH HEIGHT [--window]
 * </pre>
 *
 * The data file is a JSON object that maps each data set id of the bundle's data model to its rows; a row is an
 * object whose fields are named by the data slots that read them. An optional key "properties" maps property ids
 * to values set on the bundle before rendering (e.g. a map's GeoJSON). An optional key "slots" maps a data set id
 * to an object {slot id: data type} that binds those (optional) slots to the rows' fields named by the slot ids;
 * required slots read their field without it.
 */
public final class LibraryExample {

	/** The data file's key whose object sets bundle properties (id to value) instead of a data set. */
	static final String PROPERTIES = "properties";

	/** The data file's key whose object binds optional data slots (data set id to {slot id: data type}). */
	static final String SLOTS = "slots";

	private LibraryExample() {
	}

	/** Creates the bundle under the given root, gives it the properties and data and renders it. */
	public static Controller render(final String bundleId, final JSONObject data, final Selector root) {
		final Controller controller = BundleLookup.getBundle(bundleId).create();
		controller.onError(error -> {
			throw new IllegalStateException("Bundle " + bundleId + " reports error " + error.code() + ": " + error.message());
		});
		controller.node(root);
		final JSONObject properties = (JSONObject) data.get(PROPERTIES);
		if (properties != null) {
			for (final Object id : properties.keySet()) {
				controller.property((String) id, properties.get(id));
			}
		}
		final DataModel model = controller.dataModel();
		final JSONObject slots = (JSONObject) data.get(SLOTS);
		if (slots != null) {
			for (final Object dataSetId : slots.keySet()) {
				final JSONObject types = (JSONObject) slots.get(dataSetId);
				for (final Object slotId : types.keySet()) {
					final boolean numeric = "numeric".equals(types.get(slotId));
					model.setDataSlot((String) dataSetId, (String) slotId, (String) types.get(slotId), row -> {
						final Object value = row == null ? null : ((JSONObject) row).get(slotId);
						return numeric && value != null ? (Object) ObjectConverter.toDouble(value) : value;
					});
				}
			}
		}
		for (final Object dataSetId : data.keySet()) {
			if (!PROPERTIES.equals(dataSetId) && !SLOTS.equals(dataSetId)) {
				model.setData((String) dataSetId, data.get(dataSetId));
			}
		}
		controller.render();
		return controller;
	}

	/** Renders the bundle to an image of the given size; throws what the rendering threw. */
	public static BufferedImage renderImage(final String bundleId, final JSONObject data, final int width,
			final int height) throws Exception {
		final BufferedImage[] image = { null };
		final Exception failure = renderImage(root -> render(bundleId, data, root), width, height,
				(root, result) -> image[0] = result);
		if (failure != null) {
			throw failure;
		}
		return image[0];
	}

	/**
	 * Renders what create draws under the root (e.g. a bundle) to an image of the given size and hands the scene's root
	 * and the image to ready, while the scene still exists.
	 *
	 * @return what the rendering threw, or null
	 */
	static Exception renderImage(final Consumer<Selector> create, final int width, final int height,
			final BiConsumer<Selector, BufferedImage> ready) {
		final Selector[] scene = { null };
		final Exception[] failure = { null };
		AWTRaveImageService.getInstance().run(new AWTRaveImageServiceRunnable() {
			public void create(final Selector root) {
				scene[0] = root;
				create.accept(root);
			}

			public int getWidth() {
				return width;
			}

			public int getHeight() {
				return height;
			}

			public String css() {
				return null;
			}

			public void setException(final Exception exception) {
				failure[0] = exception;
			}

			public void ready(final Object result) {
				ready.accept(scene[0], (BufferedImage) result);
			}
		}, "root");
		return failure[0];
	}

	public static void main(final String[] args) throws Exception {
		if (args.length < 5) {
			System.err.println("usage: LibraryExample BUNDLE-ID DATA.json OUT.png WIDTH HEIGHT [--window]");
			System.exit(2);
		}
		final String bundleId = args[0];
		final JSONObject data = JSONObject.parse(new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8));
		final int width = Integer.parseInt(args[3]);
		final int height = Integer.parseInt(args[4]);
		if (args.length > 5 && "--window".equals(args[5])) {
			SwingUtilities.invokeAndWait(() -> {
				final JFrame frame = new JFrame(bundleId);
				final RavePanel panel = new RavePanel("bundle", width, height);
				panel.setFocusable(true); // as the renderers' client format: key events (tab too) reach the panel
				panel.setFocusTraversalKeysEnabled(false);
				frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
				frame.getContentPane().add(panel);
				frame.pack();
				frame.setVisible(true);
				Rave.timer.addEvent(elapsed -> {
					render(bundleId, data, panel.getRoot());
					return true;
				});
			});
			return;
		}
		try {
			ImageIO.write(renderImage(bundleId, data, width, height), "png", new File(args[2]));
		} catch (final Exception e) {
			System.err.println("Rendering " + bundleId + " failed: " + e);
			System.exit(1);
		}
	}
}
