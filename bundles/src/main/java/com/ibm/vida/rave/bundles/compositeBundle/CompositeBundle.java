/*
 * Registers a composite bundle with the library's bundle registry under a fixed name and supplies
 * a CompositeView for each context. init adds a factory only when the name is not yet registered.
 * On its first create call the factory builds one instance, loads its resources and requests the
 * composite stylesheet, then returns that same instance on every later call.
 */
package com.ibm.vida.rave.bundles.compositeBundle;

import com.ibm.vida.rave.bundles.RaveBundle;
import com.ibm.vida.rave.core.ExtensionFactory;
import com.ibm.vida.rave.library.Library;
import com.ibm.vida.rave.library.framework.internal.AbstractView;
import com.ibm.vida.rave.library.framework.internal.BundleContext;

public class CompositeBundle extends RaveBundle {
    private static final String BUNDLE_NAME = "compositeBundle";
    private CompositeBundle() {
    }
    public static String init() {
        if (!Library.bundle.isRegistered(BUNDLE_NAME)) {
            // A one-element array lets the anonymous factory store and reuse the instance, because
            // a captured local must be final.
            final CompositeBundle[] bundle = new CompositeBundle[1];
            Library.bundle.extension(BUNDLE_NAME, new ExtensionFactory<CompositeBundle>() {
                public CompositeBundle create() {
                    if (bundle[0] == null) {
                        bundle[0] = new CompositeBundle();
                        bundle[0].loadResources();
                        bundle[0].loader.requireCSS("./vizlibrary-composite.css");
                    }

                    return bundle[0];
                }
            });
        }

        // The name is returned whether or not registration happened, so every call gives callers
        // the same key.
        return BUNDLE_NAME;
    }

    protected String getName() {
        return BUNDLE_NAME;
    }

    protected AbstractView createView(BundleContext ctx) {
        return new CompositeView(ctx);
    }
}
