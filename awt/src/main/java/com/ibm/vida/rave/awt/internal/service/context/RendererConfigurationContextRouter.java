/*
 * Forwards RendererConfiguration calls to the configuration of the current rave context, fetched
 * fresh on every call. Only addRootProvider creates a context when none exists; the other methods
 * expect one to be present already.
 */
package com.ibm.vida.rave.awt.internal.service.context;

import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.render.internal.RendererConfiguration;
import com.ibm.vida.rave.render.internal.nodes.RootProvider;

import java.util.List;

final class RendererConfigurationContextRouter extends RendererConfiguration implements AWTRaveImageServiceContextRouter {
	public List<RootProvider> getRootProviders() {
		return AWTRaveImageServiceContextManager.getInstance().getRaveContext().getRendererConfiguration().getRootProviders();
	}
	public RootProvider getRootProviderForNode(SceneNode sn) {
		return AWTRaveImageServiceContextManager.getInstance().getRaveContext().getRendererConfiguration().getRootProviderForNode(sn);
	}
	public void addRootProvider(RootProvider rootProvider) {
		// Registering a root provider may come before anything else has set up a context, so one
		// is created first. The next line then finds a context to add to.
		if(AWTRaveImageServiceContextManager.getInstance().getRaveContext() == null) {
			AWTRaveImageServiceContextManager.getInstance().createContext();
		}
		
		// The context is fetched again instead of reusing the null-checked value, because
		// createContext may have just installed a new one.
		AWTRaveImageServiceContextManager.getInstance().getRaveContext().getRendererConfiguration().addRootProvider(rootProvider);
	}
	public void removeRootProvider(RootProvider rootProvider) {
		AWTRaveImageServiceContextManager.getInstance().getRaveContext().getRendererConfiguration().removeRootProvider(rootProvider);
	}
	/**
	 * Removal is resolved by the current context's configuration for the given node.
	 */
	public void removeRootProviderForNode(SceneNode sn) {
		AWTRaveImageServiceContextManager.getInstance().getRaveContext().getRendererConfiguration().removeRootProviderForNode(sn);
	}
}
