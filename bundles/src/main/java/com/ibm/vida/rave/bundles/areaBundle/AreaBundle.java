/*
 * Registers the area chart bundle with the library under the name areaBundle, once, through a
 * factory that builds, loads and caches a single instance whose views are AreaView objects.
 */
package com.ibm.vida.rave.bundles.areaBundle;

import com.ibm.vida.rave.bundles.RaveBundle;
import com.ibm.vida.rave.core.ExtensionFactory;
import com.ibm.vida.rave.library.Library;
import com.ibm.vida.rave.library.framework.internal.AbstractView;
import com.ibm.vida.rave.library.framework.internal.BundleContext;

public class AreaBundle extends RaveBundle {

	private AreaBundle() {
	}

	private static final String BUNDLE_NAME = "areaBundle"; //$NON-NLS-1$

	/*
	 * Registers the bundle once; the instance is created lazily on first use.
	 */
	public static String init() {

		if (!Library.bundle.isRegistered(BUNDLE_NAME)) {

			@SuppressWarnings("unchecked")
			final AreaBundle[] bundle = new AreaBundle[1];

			Library.bundle.extension(BUNDLE_NAME, new ExtensionFactory<AreaBundle>() {

				@Override
				public AreaBundle create() {
					// The one-element array keeps the instance across factory calls. Only the
					// first create builds it and loads the shared resources before the area
					// stylesheet; later calls return that same object.
					if (bundle[0] == null) {
						bundle[0] = new AreaBundle();
						bundle[0].loadResources();
						
						// Load the CSS
						bundle[0].loader.requireCSS("./vizlibrary-area.css");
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

	protected AbstractView createView(final BundleContext ctx) {
		return new AreaView(ctx);
	}

}
