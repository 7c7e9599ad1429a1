/*
 * Replaces Configuration.INSTANCE and Rave.configuration in image-service mode with a per-thread
 * view. Every override finds the calling thread's AWTRaveImageServiceContext through the manager
 * singleton and forwards the call, its arguments and its result unchanged to that context's
 * private Configuration. Registrations are therefore scoped to a thread: a factory set under "awt"
 * on one thread is not seen by another, which still gets the AWTSceneItemFactory its context
 * registered at creation. A thread must call createContext before using this router, since a
 * missing context makes getRaveContext return null and the call throw NullPointerException.
 */
package com.ibm.vida.rave.awt.internal.service.context;

import com.ibm.vida.rave.core.Configuration;
import com.ibm.vida.rave.core.internal.selector.SelectionQueryEngine;
import com.ibm.vida.rave.core.scene.ImageFactory;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.scene.SceneNodeExtensionFactory;
import com.ibm.vida.rave.core.scene.SceneNodeFactory;

import java.util.List;

final class ConfigurationContextRouter extends Configuration implements AWTRaveImageServiceContextRouter {

	@Override
	public SceneNodeFactory getSceneNodeFactory(final String nsuri) {
		// getInstance rejects any mode other than IMAGE_SERVICE with IllegalStateException, so
		// this lookup, repeated in every method, succeeds only in that mode.
		final AWTRaveImageServiceContextManager manager = AWTRaveImageServiceContextManager.getInstance();
		final AWTRaveImageServiceContext context = manager.getRaveContext();
		final Configuration configuration = context.getConfiguration();

		return configuration.getSceneNodeFactory(nsuri);
	}

	@Override
	public ImageFactory getImageFactory(final String nsuri) {
		final AWTRaveImageServiceContextManager manager = AWTRaveImageServiceContextManager.getInstance();
		final AWTRaveImageServiceContext context = manager.getRaveContext();
		final Configuration configuration = context.getConfiguration();

		return configuration.getImageFactory(nsuri);
	}

	@Override
	public void setSceneNodeFactory(final String nsuri, final SceneNodeFactory factory) {
		final AWTRaveImageServiceContextManager manager = AWTRaveImageServiceContextManager.getInstance();
		final AWTRaveImageServiceContext context = manager.getRaveContext();
		final Configuration configuration = context.getConfiguration();

		// The factory lands only in the calling thread's configuration; contexts made later start
		// from their own initConfig registrations.
		configuration.setSceneNodeFactory(nsuri, factory);
	}

	@Override
	public void setImageFactory(final String nsuri, final ImageFactory factory) {
		final AWTRaveImageServiceContextManager manager = AWTRaveImageServiceContextManager.getInstance();
		final AWTRaveImageServiceContext context = manager.getRaveContext();
		final Configuration configuration = context.getConfiguration();

		configuration.setImageFactory(nsuri, factory);
	}

	@Override
	public SelectionQueryEngine getQueryEngine(final String nsuri) {
		final AWTRaveImageServiceContextManager manager = AWTRaveImageServiceContextManager.getInstance();
		final AWTRaveImageServiceContext context = manager.getRaveContext();
		final Configuration configuration = context.getConfiguration();

		// A null nsuri reaches the context's default engine, which initConfig sets, when none was
		// present, to the same SceneNodeSelectionQueryEngine used for the awt namespace.
		return configuration.getQueryEngine(nsuri);
	}

	@Override
	public void setQueryEngine(final String nsuri, final SelectionQueryEngine queryEngine) {
		final AWTRaveImageServiceContextManager manager = AWTRaveImageServiceContextManager.getInstance();
		final AWTRaveImageServiceContext context = manager.getRaveContext();
		final Configuration configuration = context.getConfiguration();

		configuration.setQueryEngine(nsuri, queryEngine);
	}

	@Override
	public void addSceneNodeExtensionFactory(final String namespaceUri, final SceneNodeExtensionFactory factory,
			int moreSpecificPriority) {
		final AWTRaveImageServiceContextManager manager = AWTRaveImageServiceContextManager.getInstance();
		final AWTRaveImageServiceContext context = manager.getRaveContext();
		final Configuration configuration = context.getConfiguration();

		// The priority is passed through untouched; the context's Configuration decides how
		// extension factories are ordered.
		configuration.addSceneNodeExtensionFactory(namespaceUri, factory, moreSpecificPriority);
	}

	@Override
	public void removeSceneNodeExtensionFactory(final String namespaceUri, final SceneNodeExtensionFactory factory) {
		final AWTRaveImageServiceContextManager manager = AWTRaveImageServiceContextManager.getInstance();
		final AWTRaveImageServiceContext context = manager.getRaveContext();
		final Configuration configuration = context.getConfiguration();

		configuration.removeSceneNodeExtensionFactory(namespaceUri, factory);
	}

	@Override
	public SceneNode extend(final SceneNode node, final SceneNode context) {
		final AWTRaveImageServiceContextManager manager = AWTRaveImageServiceContextManager.getInstance();
		// Named rraveContext because the parameter context is a scene node, which is forwarded as
		// is to Configuration.extend.
		final AWTRaveImageServiceContext rraveContext = manager.getRaveContext();
		final Configuration configuration = rraveContext.getConfiguration();

		return configuration.extend(node, context);
	}

	@Override
	public SceneNode extendRecursive(final SceneNode root) {
		final AWTRaveImageServiceContextManager manager = AWTRaveImageServiceContextManager.getInstance();
		final AWTRaveImageServiceContext context = manager.getRaveContext();
		final Configuration configuration = context.getConfiguration();

		return configuration.extendRecursive(root);
	}

	@Override
	public void registerFilter(final String filterKey, final FilterFunctionClass filterFunction) {
		final AWTRaveImageServiceContextManager manager = AWTRaveImageServiceContextManager.getInstance();
		final AWTRaveImageServiceContext context = manager.getRaveContext();
		final Configuration configuration = context.getConfiguration();

		// Filters are registered per thread; filter on another thread will not see this key.
		configuration.registerFilter(filterKey, filterFunction);
	}

	@Override
	public void unregisterFilter(final String filterKey) {
		final AWTRaveImageServiceContextManager manager = AWTRaveImageServiceContextManager.getInstance();
		final AWTRaveImageServiceContext context = manager.getRaveContext();
		final Configuration configuration = context.getConfiguration();

		// Removes the key only from the calling thread's filters.
		configuration.unregisterFilter(filterKey);
	}

	@Override
	public SceneNode filter(final SceneNode item, final String filterKey) {
		final AWTRaveImageServiceContextManager manager = AWTRaveImageServiceContextManager.getInstance();
		final AWTRaveImageServiceContext context = manager.getRaveContext();
		final Configuration configuration = context.getConfiguration();

		return configuration.filter(item, filterKey);
	}

	@Override
	public List<SceneNode> filterArray(final List<SceneNode> input) {
		final AWTRaveImageServiceContextManager manager = AWTRaveImageServiceContextManager.getInstance();
		final AWTRaveImageServiceContext context = manager.getRaveContext();
		final Configuration configuration = context.getConfiguration();

		// The input list goes to the context's Configuration unchanged, and its result is returned
		// as is.
		return configuration.filterArray(input);
	}
}
