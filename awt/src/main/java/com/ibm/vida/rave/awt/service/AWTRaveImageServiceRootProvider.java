/*
 * Owns the offscreen scene root, its cache manager and its renderer for one fixed-size image. The
 * constructor wires these together and registers the provider globally. createImage repaints, then
 * copies the last image the renderer handed back through setRenderImage onto a fresh canvas for
 * the callback. dispose unregisters the provider, so each provider must be disposed after use.
 */
package com.ibm.vida.rave.awt.service;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.nativeImpl.graphicUtils.RenderingContext;
import com.ibm.vida.rave.core.scene.ImageCreatedCallback;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.render.internal.RendererConfiguration;
import com.ibm.vida.rave.render.internal.nodes.RootProvider;
import com.ibm.vida.rave.render.internal.nodes.cache.SceneNodeCacheManager;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;

public final class AWTRaveImageServiceRootProvider implements RootProvider {

	private final AWTRaveImageServiceRenderer renderer;

	private final AWTRaveImageServiceRootSceneNode sceneRoot = new AWTRaveImageServiceRootSceneNode(this);

	private final SceneNodeCacheManager cacheManager;

	/**
	 * Null until the renderer's finish passes an image; in that case createImage yields a blank
	 * canvas.
	 */
	private BufferedImage renderImage;

	private final int _width, _height;

	private final String _id;

	public AWTRaveImageServiceRootProvider(String id, int width, int height) {
		sceneRoot.setOwner(sceneRoot);
		RendererConfiguration.INSTANCE.addRootProvider(this);
		cacheManager = new SceneNodeCacheManager();
		renderer = new AWTRaveImageServiceRenderer(sceneRoot, this);
		sceneRoot.setRenderer(renderer);
		sceneRoot.setCacheManager(cacheManager);
		sceneRoot.setAttribute("id", id);
		sceneRoot.setAttribute("width", width);
		sceneRoot.setAttribute("height", height);
		sceneRoot.setStyle("fill", "none", null);
		_width = width;
		_height = height;
		_id = id;
	}

	@Override
	public SceneNode getRoot() {
		return sceneRoot;
	}

	@Override
	public SceneNodeCacheManager getCacheManager() {
		return cacheManager;
	}

	@Override
	public void dispose() {
		RendererConfiguration.INSTANCE.removeRootProvider(this);
	}

	public void createImage(ImageCreatedCallback callback) {
		renderer.repaint();
		// A new canvas of width by height, such as 400 by 300, so the callback gets an image of
		// exactly the requested size even when no rendered image was set.
		RenderingContext context = Rave.canvas.create(_width, _height).getContext("2d");

		Graphics2D graphics = context.getGraphics();
		if (renderImage != null) {
			graphics.drawImage(renderImage, 0, 0, null);
		}
		callback.ready(context.getImage());
		Rave.canvas.disposeContext(context);
	}


	int getWidth() {
		return _width;
	}

	int getHeight() {
		return _height;
	}

	String getId() {
		return _id;
	}

	void setRenderImage(BufferedImage image) {
		renderImage = image;
	}
}
