/*
 * Registers the treemap bundle under "treemapBundle" with a factory that builds one shared
 * instance on first use and loads its resources and stylesheet only then. Each bundle context gets
 * its own TreemapView.
 */
package com.ibm.vida.rave.bundles.treemapBundle;

import com.ibm.vida.rave.bundles.RaveBundle;
import com.ibm.vida.rave.core.ExtensionFactory;
import com.ibm.vida.rave.library.Library;
import com.ibm.vida.rave.library.framework.internal.AbstractView;
import com.ibm.vida.rave.library.framework.internal.BundleContext;

/**
 * Treemap bundle extension
 */
public class TreemapBundle extends RaveBundle {
	
	private final static String BUNDLE_NAME = "treemapBundle";
	private static boolean registered = false;
	
	/**
	 * Repeated calls register nothing new and still return the name, which callers can use to look
	 * the bundle up.
	 */
	public static String init() {
		if (!Library.bundle.isRegistered(BUNDLE_NAME)) {
			final TreemapBundle[] bundle = new TreemapBundle[1];
			Library.bundle.extension(BUNDLE_NAME, new ExtensionFactory<TreemapBundle>() {
				@Override
				public TreemapBundle create() {
					if (bundle[0] == null) {
						bundle[0] = new TreemapBundle();
						bundle[0].loadResources();
						bundle[0].loader.requireCSS("./vizlibrary-treemap.css");
					}
					return bundle[0];
				}
			});
		}
		return BUNDLE_NAME;
	}
	
	private TreemapBundle(){
	}
	
	@Override
	protected String getName() {
		return BUNDLE_NAME;
	}

	protected AbstractView createView(BundleContext ctx) {
		return new TreemapView(ctx);
	}
}
