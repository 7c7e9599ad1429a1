/*
 * Registers the line bundle under the name lineBundle, but only when that name is not yet
 * registered. The factory builds one LineBundle on its first create call, loads its resources and
 * requires the line stylesheet, then returns that same instance on every later call. init returns
 * the name whether or not it registered anything, and createView supplies the LineView that draws
 * the bundle.
 */
package com.ibm.vida.rave.bundles.lineBundle;

import com.ibm.vida.rave.bundles.RaveBundle;
import com.ibm.vida.rave.core.ExtensionFactory;
import com.ibm.vida.rave.library.Library;
import com.ibm.vida.rave.library.framework.internal.AbstractView;
import com.ibm.vida.rave.library.framework.internal.BundleContext;

public class LineBundle extends RaveBundle {

    private static final String BUNDLE_NAME = "lineBundle";

    private LineBundle() {
        super();
    }

    public static String init() {
        if (!Library.bundle.isRegistered(BUNDLE_NAME)) {
            // A one-element array lets the anonymous factory keep its instance between create
            // calls.
            final LineBundle[] bundle = new LineBundle[1];
            Library.bundle.extension(BUNDLE_NAME, new ExtensionFactory<LineBundle>() {
                @Override
                public LineBundle create() {
                    if (bundle[0] == null) {
                        bundle[0] = new LineBundle();
                        bundle[0].loadResources();
                        // Line bundle has no further dependencies.
                        bundle[0].loader.requireCSS("./vizlibrary-line.css");
                    }
                    return bundle[0];
                }
            });
        }
        return BUNDLE_NAME;
    }

    @Override
    protected String getName() {
        return LineBundle.BUNDLE_NAME;
    }

    protected AbstractView createView(BundleContext ctx) {
        return new LineView(ctx);
    }

}
