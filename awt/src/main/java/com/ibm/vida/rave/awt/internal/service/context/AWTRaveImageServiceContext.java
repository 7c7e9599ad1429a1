package com.ibm.vida.rave.awt.internal.service.context;

import com.ibm.vida.rave.awt.internal.AWTSceneItemFactory;
import com.ibm.vida.rave.core.Configuration;
import com.ibm.vida.rave.core.context.RaveContext;
import com.ibm.vida.rave.core.css.RaveCSSEngine;
import com.ibm.vida.rave.core.internal.css.CSSStyleSheetManager;
import com.ibm.vida.rave.core.interpolate.Interpolators;
import com.ibm.vida.rave.render.image.CommonImageFactory;
import com.ibm.vida.rave.render.internal.RendererConfiguration;
import com.ibm.vida.rave.render.internal.query.SceneNodeSelectionQueryEngine;

/**
 * Rave image service context.
 */
public final class AWTRaveImageServiceContext extends RaveContext {

	private final AWTRaveImageServiceContextManager.RaveContextId id;
	private final Configuration configuration;
	private final RaveCSSEngine raveCSSEngine;
	private final CSSStyleSheetManager cssStyleSheetManager;
	private final RendererConfiguration rendererConfiguration;
	private final Interpolators interpolators;
	private final ServerTimer timer;

	/**
	 * Only the manager creates contexts. Each holds its own configuration, CSS, interpolator and
	 * timer state, so contexts bound to different threads share none of it.
	 */
	AWTRaveImageServiceContext(final AWTRaveImageServiceContextManager.RaveContextId id) {

		// Initialize context
		configuration = new Configuration();
		raveCSSEngine = new RaveCSSEngine();
		cssStyleSheetManager = new CSSStyleSheetManager();
		rendererConfiguration = new RendererConfiguration();
		interpolators = new Interpolators().initialize();
		timer = new ServerTimer();
		this.id = id;

		// Must run after configuration is assigned, since it registers into it.
		initConfig();
	}

	private void initConfig() {
		final SceneNodeSelectionQueryEngine queryEngine = new SceneNodeSelectionQueryEngine();

		// The same query engine instance is always registered under "awt". It becomes the default
		// for the null namespace only when none is set there.
		if (configuration.getQueryEngine(null) == null)
			configuration.setQueryEngine(null, queryEngine);

		configuration.setQueryEngine(AWTRaveImageServiceContextConstants.AWT, queryEngine);
		configuration.setSceneNodeFactory(AWTRaveImageServiceContextConstants.AWT, new AWTSceneItemFactory());
		configuration.setImageFactory(AWTRaveImageServiceContextConstants.AWT, new CommonImageFactory());
	}

	@Override
	public boolean isValidThread() {
		// A context is valid only on the thread that created its id.
		return id.thread == Thread.currentThread();
	}

	@Override
	public AWTRaveImageServiceContextManager.RaveContextId getId() {
		return id;
	}

	void dispose() {
	}

	/**
	 * Returns the Rave context's Configuration object.
	 * 
	 * @return the Configuration object.
	 */
	Configuration getConfiguration() {
		return configuration;
	}

	/**
	 * Returns the Rave context's RaveCSSEngine object.
	 * 
	 * @return the CSS object.
	 */
	RaveCSSEngine getRaveCSSEngine() {
		return raveCSSEngine;
	}

	/**
	 * Returns the Rave context's CSSStyleSheetManager object.
	 * 
	 * @return the CSS StyleSheet manager object.
	 */
	CSSStyleSheetManager getCssStyleSheetManager() {
		return cssStyleSheetManager;
	}

	/**
	 * Returns the Rave context's RendererConfiguration object.
	 * 
	 * @return the RendererConfiguration object.
	 */
	RendererConfiguration getRendererConfiguration() {
		return rendererConfiguration;
	}

	/**
	 * Returns the Rave context's Interpolators object.
	 * 
	 * @return the Interpolators object.
	 */
	Interpolators getInterpolators() {
		return interpolators;
	}

	/**
	 * Returns the Rave context's ServerTimer object.
	 * 
	 * @return the Timer object.
	 */
	ServerTimer getTimer() {
		return timer;
	}

	/**
	 * Pending events are flushed from this context's timer only.
	 */
	void flushAllTimerEvents() {
		getTimer().flushAll();
	}
}
