/*
 * Registers the radar bundle with the library's bundle registry and builds radar views for it.
 * init adds a factory only if the name is unregistered; the factory builds one instance on its
 * first call, loads its resources and the radar stylesheet, and returns that same instance
 * afterwards.
 */
package com.ibm.vida.rave.bundles.radarBundle;

import com.ibm.vida.rave.bundles.RaveBundle;
import com.ibm.vida.rave.core.ExtensionFactory;
import com.ibm.vida.rave.library.Library;
import com.ibm.vida.rave.library.framework.internal.AbstractView;
import com.ibm.vida.rave.library.framework.internal.BundleContext;

/**
 * The Radar Bundle class.
 *
 */
public class RadarBundle extends RaveBundle {

	private static final String BUNDLE_NAME = "radarBundle";  

	private RadarBundle() {

	}

	public static String init() {
		if (!Library.bundle.isRegistered(BUNDLE_NAME)) {
			// The one-element array lets the anonymous factory store the instance it creates,
			// because captured locals must be final.
			final RadarBundle[] bundle = new RadarBundle[1];

			Library.bundle.extension(BUNDLE_NAME, new ExtensionFactory<RadarBundle>() {
				@Override
				public RadarBundle create() {
					if (bundle[0] == null) {
						bundle[0] = new RadarBundle();
						bundle[0].loadResources();
						bundle[0].loader.requireCSS("./vizlibrary-radar.css");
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
		return new RadarView(ctx);
	}

}
