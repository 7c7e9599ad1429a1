/*
 * Stand-in (stubs/) for the rendering-service host: starts a renderer plug-in and drives it as the
 * host does (init, setData, setProperty, render, destroy), to a PNG with its image map ("image"
 * format) or in a window ("client" format).
 */
package com.ibm.vipr.renderingservice.host;

import com.ibm.vipr.renderingservice.api.IRSDataContext;
import com.ibm.vipr.renderingservice.api.IRSHostAPI;
import com.ibm.vipr.renderingservice.api.IRSImageMapEntry;
import com.ibm.vipr.renderingservice.api.IRSInitializationParameters;
import com.ibm.vipr.renderingservice.api.IRSNls;
import com.ibm.vipr.renderingservice.api.IRSRenderInvalidation;
import com.ibm.vipr.renderingservice.api.IRSRenderNotification;
import com.ibm.vipr.renderingservice.api.IRSVisualizationImage;
import com.ibm.vipr.renderingservice.api.IRenderSurface;
import com.ibm.vipr.renderingservice.api.IRenderingService;
import com.ibm.vipr.renderingservice.data.IRSDataNode;
import com.ibm.vipr.renderingservice.data.IRSDatum;
import com.ibm.vipr.renderingservice.data.IRSItemClassSet;
import com.ibm.vipr.renderingservice.data.IRSDataItem;
import com.ibm.vipr.renderingservice.data.RSFormatKind;
import com.ibm.vipr.renderingservice.property.IRSProperties;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;
import javax.swing.WindowConstants;

/**
 * Usage: RaveHost RENDERER DATA.csv OUT.png WIDTH HEIGHT [name=value ...] [--format client] [--decorations FILE.json]
 * <br>RENDERER is a short name (see RendererDescription.SHORT_NAMES) or a renderer class name; the
 * decorations file puts decorations on the data (format: see RendererDescription).
 */
public class RaveHost {

	private static final String USAGE = "usage: RaveHost RENDERER DATA.csv OUT.png WIDTH HEIGHT [name=value ...] [--format client]"
		+ " [--decorations FILE.json]";

	/** Everything changed: the first render. */
	private static final IRSRenderInvalidation FIRST_RENDER = new IRSRenderInvalidation() {
		@Override
		public boolean dataChanged() {
			return true;
		}

		@Override
		public boolean propertiesChanged() {
			return true;
		}

		@Override
		public boolean sizeChanged() {
			return true;
		}

		@Override
		public boolean decorationsChanged() {
			return true;
		}
	};

	private final RendererDescription description;
	private final IRenderingService renderer;
	private final HostProperties properties;
	private final CsvData data;
	private final Map<String, Object> setProperties = new LinkedHashMap<>();
	private final Locale locale = Locale.ENGLISH;

	/**
	 * Loads the renderer and builds its properties (defaults, overridden by _properties) and data.
	 * @param _renderer a short name or a renderer class name
	 */
	public RaveHost(final String _renderer, final Path _csv, final Map<String, String> _properties) throws Exception {
		this(_renderer, _csv, _properties, null);
	}

	/**
	 * Loads the renderer and builds its properties and data, decorated as the decorations file says.
	 * @param _decorations a decorations JSON file (see RendererDescription), or null for none
	 */
	public RaveHost(final String _renderer, final Path _csv, final Map<String, String> _properties, final Path _decorations)
			throws Exception {
		description = RendererDescription.load(_renderer);
		renderer = description.newRenderer();
		properties = new HostProperties(description, renderer.getPropertyApi());
		for (final Map.Entry<String, String> property : _properties.entrySet())
			setProperties.putAll(properties.set(property.getKey(), property.getValue()));
		data = new CsvData(description, _csv, locale);
		if (_decorations != null)
			Decorations.apply(_decorations, data);
	}

	/**
	 * Renders in the "image" format: init, setData, setProperty for the properties set, render, destroy.
	 * @return the image the renderer sent (its getImageData() is a BufferedImage) with its image map
	 * @throws Exception the error of init or render, or of the render's notification (fail / error)
	 */
	public IRSVisualizationImage renderImage(final int _width, final int _height) throws Exception {
		final CompletableFuture<IRSVisualizationImage> result = new CompletableFuture<>();
		try {
			start("image", surface(_width, _height, null));
			renderer.render("image", FIRST_RENDER, notification(result));
			if (!result.isDone())
				throw new IllegalStateException("The renderer did not report the end of the render");
			final IRSVisualizationImage image = result.get();
			properties.clearDirty();
			return image;
		} catch (final ExecutionException e) {
			throw new Exception("render failed: " + e.getCause(), e.getCause());
		} finally {
			renderer.destroy();
		}
	}

	/**
	 * Shows the renderer in a window ("client" format): the render surface's container is the frame's
	 * content panel, into which the renderer puts its own drawing panel. Closing the window destroys it.
	 */
	public void showClient(final int _width, final int _height) throws Exception {
		final JPanel container = new JPanel();
		container.setPreferredSize(new Dimension(_width, _height));
		final JFrame frame = new JFrame(description.shortName + " - " + description.rendererClass);
		SwingUtilities.invokeAndWait(() -> {
			frame.setContentPane(container);
			frame.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
			frame.addWindowListener(new java.awt.event.WindowAdapter() {
				@Override
				public void windowClosed(final java.awt.event.WindowEvent _event) {
					renderer.destroy();
					System.exit(0);
				}
			});
			frame.pack();
		});
		start("client", surface(_width, _height, container));
		final CompletableFuture<IRSVisualizationImage> result = new CompletableFuture<>();
		renderer.render("client", FIRST_RENDER, notification(result));
		result.get(60, TimeUnit.SECONDS);
		properties.clearDirty();
		SwingUtilities.invokeLater(() -> frame.setVisible(true));
	}

	/** init (waiting for its callback), setData, then setProperty for each property set. */
	private void start(final String _format, final IRenderSurface _surface) throws Exception {
		final CompletableFuture<Void> initialized = new CompletableFuture<>();
		renderer.init(initializationParameters(_format, _surface), hostApi(), Collections.emptyMap(),
			() -> initialized.complete(null), initialized::completeExceptionally);
		try {
			initialized.get(60, TimeUnit.SECONDS);
		} catch (final ExecutionException e) {
			throw new Exception("init failed: " + e.getCause(), e.getCause());
		}
		renderer.setData(data);
		setProperties.forEach(renderer::setProperty);
	}

	private IRSInitializationParameters initializationParameters(final String _format, final IRenderSurface _surface) {
		final IRSNls nls = key -> String.valueOf(description.nls.getOrDefault(key, key));
		return new IRSInitializationParameters() {
			@Override
			public IRSProperties getProperties() {
				return properties;
			}

			@Override
			public IRSDataContext getDataContext() {
				return data;
			}

			@Override
			public IRenderSurface getRenderSurface() {
				return _surface;
			}

			@Override
			public String getFormat() {
				return _format;
			}

			@Override
			public Locale getLocale() {
				return locale;
			}

			@Override
			public IRSNls getNls() {
				return nls;
			}
		};
	}

	private static IRenderSurface surface(final int _width, final int _height, final Container _container) {
		return new IRenderSurface() {
			@Override
			public int getWidth() {
				return _width;
			}

			@Override
			public int getHeight() {
				return _height;
			}

			@Override
			public Object getSurface() {
				return _container;
			}
		};
	}

	/** The host prints the renderer's notifications. */
	private static IRSHostAPI hostApi() {
		return (_severity, _id, _message, _data) -> System.err.println("[" + _severity + "] " + _id + ": " + _message);
	}

	/** Completes the result with the image (or null when no image is sent), or fails it. */
	private static IRSRenderNotification notification(final CompletableFuture<IRSVisualizationImage> _result) {
		return new IRSRenderNotification() {
			@Override
			public void complete() {
				_result.complete(null);
			}

			@Override
			public void complete(final String _id, final Object _data) {
				_result.complete(_data instanceof IRSVisualizationImage ? (IRSVisualizationImage) _data : null);
			}

			@Override
			public void fail(final String _id, final String _message, final Object _data) {
				_result.completeExceptionally(new Exception(_id + ": " + _message));
			}

			@Override
			public void error(final Throwable _error) {
				_result.completeExceptionally(_error);
			}
		};
	}

	/** @return the image map entry as one line: type, sub-type, data captions and number of outline points */
	public static String describe(final IRSImageMapEntry _entry) {
		return _entry.getType() + "\t" + _entry.getSubType() + "\t[" + captions(_entry) + "]\t"
			+ (_entry.getPoints() == null ? 0 : _entry.getPoints().size()) + " points";
	}

	/** @return the captions of the entry's data nodes joined by "; " (e.g. "categories=A values=10"), "" for none */
	public static String captions(final IRSImageMapEntry _entry) {
		return _entry.getData() == null ? "" : _entry.getData().stream().map(RaveHost::caption).collect(Collectors.joining("; "));
	}

	/** @return the caption of a data node: a tuple's or value's caption, a data point's slot=caption list */
	public static String caption(final IRSDataNode _node) {
		if (_node instanceof IRSDatum)
			return ((IRSDatum) _node).getCaption(RSFormatKind.Label);
		if (_node instanceof IRSDataItem)
			return ((IRSDataItem) _node).getCaption(RSFormatKind.Label);
		if (_node instanceof IRSItemClassSet)
			return ((IRSItemClassSet) _node).getCaption(RSFormatKind.Label);
		return String.valueOf(_node);
	}

	/** Removes the option and its value from the arguments; @return its value, or the default if not given */
	private static String option(final List<String> _args, final String _option, final String _default) {
		final int at = _args.indexOf(_option);
		if (at < 0 || at + 1 >= _args.size())
			return _default;
		final String value = _args.remove(at + 1);
		_args.remove(at);
		return value;
	}

	public static void main(final String[] _args) {
		try {
			final List<String> args = new ArrayList<>(List.of(_args));
			final String format = option(args, "--format", "image");
			final String decorations = option(args, "--decorations", null);
			if (args.size() < 5 || !format.equals("image") && !format.equals("client"))
				throw new IllegalArgumentException(USAGE);
			final Map<String, String> properties = new LinkedHashMap<>();
			for (final String property : args.subList(5, args.size())) {
				final int equals = property.indexOf('=');
				if (equals <= 0)
					throw new IllegalArgumentException("not name=value: " + property + "\n" + USAGE);
				properties.put(property.substring(0, equals), property.substring(equals + 1));
			}
			final RaveHost host = new RaveHost(args.get(0), Paths.get(args.get(1)), properties,
				decorations == null ? null : Paths.get(decorations));
			final int width = Integer.parseInt(args.get(3));
			final int height = Integer.parseInt(args.get(4));
			if (format.equals("client")) {
				host.showClient(width, height);
				return;
			}
			final IRSVisualizationImage image = host.renderImage(width, height);
			if (image == null || !(image.getImageData() instanceof BufferedImage))
				throw new IllegalStateException("The renderer sent no image");
			ImageIO.write((BufferedImage) image.getImageData(), "png", new File(args.get(2)));
			for (final IRSImageMapEntry entry : image.getImageMap())
				System.out.println(describe(entry));
			System.exit(0);
		} catch (final Throwable e) {
			System.err.println("error: " + e);
			e.printStackTrace();
			System.exit(1);
		}
	}
}
