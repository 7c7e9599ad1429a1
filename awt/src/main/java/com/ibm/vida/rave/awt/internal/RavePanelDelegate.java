/*
 * Backs a RavePanel with a scene root, renderer and cache, and shows the last image handed to
 * setRenderImage. The constructor registers the delegate with RendererConfiguration.INSTANCE as a
 * root provider, and dispose removes it. setRenderImage, paint and createImage all touch the image
 * under imageLock, so a swap never lands in the middle of a draw. createImage defers its copy to a
 * zero-delay Rave timer event.
 */
package com.ibm.vida.rave.awt.internal;

import com.ibm.vida.rave.awt.RavePanel;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.context.RaveOperationalMode;
import com.ibm.vida.rave.core.css.RaveCSSEngine;
import com.ibm.vida.rave.core.nativeImpl.graphicUtils.RenderingContext;
import com.ibm.vida.rave.core.nativeImpl.timer.TimerEvent;
import com.ibm.vida.rave.core.scene.ImageCreatedCallback;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.render.image.CommonImageFactory;
import com.ibm.vida.rave.render.internal.RendererConfiguration;
import com.ibm.vida.rave.render.internal.nodes.RootProvider;
import com.ibm.vida.rave.render.internal.nodes.RootSceneItem;
import com.ibm.vida.rave.render.internal.nodes.awt.AWTRenderer;
import com.ibm.vida.rave.render.internal.nodes.cache.SceneNodeCacheManager;
import com.ibm.vida.rave.render.internal.query.SceneNodeSelectionQueryEngine;

import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public class RavePanelDelegate implements RootProvider {

	static {
		// Skipped in image-service mode, where AWTRaveImageServiceContext makes the same
		// registrations for each context.
		if (RaveOperationalMode.MODE != RaveOperationalMode.IMAGE_SERVICE) {

			final SceneNodeSelectionQueryEngine queryEngine = new SceneNodeSelectionQueryEngine();
			final String AWT = "awt";

			// The query engine becomes the default for the null namespace only when none is set,
			// but it always takes the awt namespace.
			if (Rave.configuration.getQueryEngine(null) == null)
				Rave.configuration.setQueryEngine(null, queryEngine);

			Rave.configuration.setQueryEngine(AWT, queryEngine);
			Rave.configuration.setSceneNodeFactory(AWT, new AWTSceneItemFactory());
			Rave.configuration.setImageFactory(AWT, new CommonImageFactory());

			if (Rave.css == null)
				Rave.css = new RaveCSSEngine();
		}
	}

	private final Object imageLock = new Object();
	private BufferedImage renderImage;
	private final RootSceneItem sceneRoot;
	private final AWTRenderer renderer;
	private final SceneNodeCacheManager cacheManager;
	private final RavePanel panel;
	private final int _width, _height;
	private final String _id;

	public RavePanelDelegate(RavePanel panel, String id, int width, int height) {
		this.panel = panel;
		sceneRoot = new AWTRavePanelSceneNode(panel);
		sceneRoot.setOwner(sceneRoot);
		// Registered here and removed only by dispose.
		RendererConfiguration.INSTANCE.addRootProvider(this);

		cacheManager = new SceneNodeCacheManager();

		renderer = new AWTRenderer(sceneRoot, this);
		sceneRoot.setRenderer(renderer);
		sceneRoot.setCacheManager(cacheManager);

		// The size goes into the scene as attributes and is also kept in _width and _height, which
		// size the snapshot canvas in createImage.
		sceneRoot.setAttribute("id", id);
		sceneRoot.setAttribute("width", width);
		sceneRoot.setAttribute("height", height);
		sceneRoot.setStyle("fill", "none", null);

		_width = width;
		_height = height;
		_id = id;
	}

	public void setRenderImage(BufferedImage image) {
		synchronized (imageLock) {
			renderImage = image;
		}
	}

	@Override
	public final SceneNode getRoot() {
		return sceneRoot;
	}

	@Override
	public SceneNodeCacheManager getCacheManager() {
		return cacheManager;
	}

	@Override
	public void createImage(final ImageCreatedCallback callback) {
		final RavePanelDelegate self = this;

		TimerEvent event = new TimerEvent() {
			@Override
			public boolean run(double timestamp) {

				// try and create a buffered image out of us.
				RenderingContext context = Rave.canvas.create(_width, _height).getContext("2d");
				Graphics2D g2d = context.getGraphics();

				// If no image has arrived yet, the callback gets the canvas untouched, at the
				// constructor's size.
				synchronized (imageLock) {
					if (renderImage != null)
						g2d.drawImage(renderImage, 0, 0, null);
				}

				callback.ready(context.getImage());
				Rave.canvas.disposeContext(context);
				return true;
			}
		};

		// Zero delay; the snapshot is taken later on the timer, not during this call.
		Rave.timer.addEvent(event, 0, 0);

	}

	public void paint(Graphics g) {
		synchronized (imageLock) {
			if (renderImage != null) {
				g.drawImage(renderImage, 0, 0, null);
			}
		}
	}

	/**
	 * Asks Swing to repaint the panel, which reaches paint through RavePanel.paintComponent.
	 */
	public void repaint() {
		panel.repaint();
	}

	public RavePanel getPanel() {
		return panel;
	}

	public void dispose() {
		RendererConfiguration.INSTANCE.removeRootProvider(this);
	}
}
