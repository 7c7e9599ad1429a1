/*
 * Registers the dial bundle with the library under a fixed name and returns that name. The
 * registered factory creates one shared DialBundle the first time it is asked, loads its resources
 * and its CSS, and then returns that same instance each time.
 */
package com.ibm.vida.rave.bundles.dialBundle;

import com.ibm.vida.rave.bundles.RaveBundle;
import com.ibm.vida.rave.core.ExtensionFactory;
import com.ibm.vida.rave.library.Library;
import com.ibm.vida.rave.library.framework.internal.AbstractView;
import com.ibm.vida.rave.library.framework.internal.BundleContext;

public class DialBundle extends RaveBundle {

	private DialBundle() {
		super();
	}

	protected String getName() {
		return BUNDLE_NAME;
	}

	protected AbstractView createView(BundleContext ctx) {
		return new DialView(ctx);
	}

	private static final String BUNDLE_NAME = "dialBundle";

	public static String init() {
		// Skipping an existing registration keeps repeated init calls from registering a second
		// factory.
		if (!Library.bundle.isRegistered(BUNDLE_NAME)) {
			// A one-element array lets the anonymous factory keep and update the shared instance,
			// since captured locals must be effectively final.
			final DialBundle[] bundle = new DialBundle[1];
			Library.bundle.extension(BUNDLE_NAME, new ExtensionFactory<DialBundle>() {

				@Override
				public DialBundle create() {
					// Only the first create call builds and sets up the bundle.
					if (bundle[0] == null) {
						bundle[0] = new DialBundle();
						bundle[0].loadResources();
						bundle[0].loader.requireCSS("./vizlibrary-dial.css");
					}
					return bundle[0];
				}
			});
		}
		return BUNDLE_NAME;
	}

}
