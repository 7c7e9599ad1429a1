/*
 * Registers the tornado chart bundle under "tornadoBundle". Its factory builds one shared instance
 * on first use, loads its resources and stylesheet once, and creates a TornadoView for each bundle
 * context. init() registers only when the name is not yet taken and returns the name in either
 * case.
 */
package com.ibm.vida.rave.bundles.tornadoBundle;

import com.ibm.vida.rave.bundles.RaveBundle;
import com.ibm.vida.rave.core.ExtensionFactory;
import com.ibm.vida.rave.library.Library;
import com.ibm.vida.rave.library.framework.internal.AbstractView;
import com.ibm.vida.rave.library.framework.internal.BundleContext;

public class TornadoBundle extends RaveBundle {
	
	private final static String BUNDLE_NAME = "tornadoBundle";
	
	private TornadoBundle(){
	}
	
	public static String init() {
		if (!Library.bundle.isRegistered(BUNDLE_NAME)) {
			final TornadoBundle[] bundle = new TornadoBundle[1];
			Library.bundle.extension(BUNDLE_NAME, new ExtensionFactory<TornadoBundle>() {
				@Override
				public TornadoBundle create() {
					if (bundle[0] == null) {
						bundle[0] = new TornadoBundle();
						bundle[0].loadResources();
						bundle[0].loader.requireCSS("./vizlibrary-tornado.css");
					}
					return bundle[0];
				}
			});
		}
		return BUNDLE_NAME;
	}
	
	@Override
	protected String getName() {
		return BUNDLE_NAME;
	}

	protected AbstractView createView(BundleContext ctx) {
		return new TornadoView(ctx);
	}
}
