/*
 * Registers the map bundle under the name mapBundle, but only when that name is not yet
 * registered. The factory builds one MapBundle on its first create call, loads its resources and
 * requires the map stylesheet, then returns that same instance on every later call. init returns
 * the name whether or not it registered anything, and createView supplies the MapView that draws
 * the bundle.
 */
package com.ibm.vida.rave.bundles.mapBundle;

import com.ibm.vida.rave.bundles.RaveBundle;
import com.ibm.vida.rave.core.ExtensionFactory;
import com.ibm.vida.rave.library.Library;
import com.ibm.vida.rave.library.framework.internal.AbstractView;
import com.ibm.vida.rave.library.framework.internal.BundleContext;

public class MapBundle extends RaveBundle {

    private static final String BUNDLE_NAME = "mapBundle";

    private MapBundle() {
        super();
    }

    public static String init() {
        if (!Library.bundle.isRegistered(BUNDLE_NAME)) {
            // A one-element array lets the anonymous factory keep its instance between create
            // calls.
            final MapBundle[] bundle = new MapBundle[1];
            Library.bundle.extension(BUNDLE_NAME, new ExtensionFactory<MapBundle>() {
                @Override
                public MapBundle create() {
                    if (bundle[0] == null) {
                        bundle[0] = new MapBundle();
                        bundle[0].loadResources();
                        // Map bundle has no further dependencies.
                        bundle[0].loader.requireCSS("./vizlibrary-map.css");
                    }
                    return bundle[0];
                }
            });
        }
        return BUNDLE_NAME;
    }

    @Override
    protected String getName() {
        return MapBundle.BUNDLE_NAME;
    }

    protected AbstractView createView(BundleContext ctx) {
        return new MapView(ctx);
    }

}
