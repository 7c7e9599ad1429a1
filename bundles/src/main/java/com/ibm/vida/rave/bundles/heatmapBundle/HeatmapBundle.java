/*
 * Registers the heatmap bundle with the library under its name, and builds a single shared
 * instance the first time the registered factory is asked for one. createView gives each context a
 * new HeatmapView.
 */
package com.ibm.vida.rave.bundles.heatmapBundle;

import com.ibm.vida.rave.bundles.RaveBundle;
import com.ibm.vida.rave.core.ExtensionFactory;
import com.ibm.vida.rave.library.Library;
import com.ibm.vida.rave.library.framework.internal.AbstractView;
import com.ibm.vida.rave.library.framework.internal.BundleContext;

public class HeatmapBundle extends RaveBundle {

    private final static String BUNDLE_NAME = "heatmapBundle";
    
    private HeatmapBundle() {}

    public static String init() {
    	// The check stops repeated init calls from registering a second factory, and the name is
    	// returned either way.
    	if( !Library.bundle.isRegistered(BUNDLE_NAME)) { 
    		// A one-element array lets the anonymous factory store and reuse the instance it
    		// creates, so resources and the stylesheet load only once.
    		final HeatmapBundle[] bundle = new HeatmapBundle[1];
			Library.bundle.extension(BUNDLE_NAME, new ExtensionFactory<HeatmapBundle>() {
				@Override
				public HeatmapBundle create() {
					if(bundle[0] == null){
						bundle[0] = new HeatmapBundle();
						bundle[0].loadResources();
						bundle[0].loader.requireCSS("./vizlibrary-heatmapBundle.css");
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
		return new HeatmapView(ctx);
	}

}
