/*
 * Registers a boxplot extension with the library under a fixed name, unless that name is already
 * registered, and returns the name. The factory builds one BoxplotBundle on its first create call,
 * loads its resources and requires the boxplot stylesheet, then returns that same instance on
 * later calls. createView gives each bundle context its own BoxplotView.
 */
package com.ibm.vida.rave.bundles.boxplotBundle;

import com.ibm.vida.rave.bundles.RaveBundle;
import com.ibm.vida.rave.core.ExtensionFactory;
import com.ibm.vida.rave.library.Library;
import com.ibm.vida.rave.library.framework.internal.AbstractView;
import com.ibm.vida.rave.library.framework.internal.BundleContext;

public class BoxplotBundle extends RaveBundle {
    private static final String BUNDLE_NAME = "boxplotBundle"; //$NON-NLS-1$

    private BoxplotBundle() {

    }

    public static String init() {
        if (!Library.bundle.isRegistered(BUNDLE_NAME)) {
            // A one-element array lets the anonymous factory store and reuse the instance, because
            // a captured local variable cannot be reassigned.
            final BoxplotBundle bundle[] = new BoxplotBundle[1];
            Library.bundle.extension(BUNDLE_NAME, new ExtensionFactory<BoxplotBundle>() {

                @Override
                public BoxplotBundle create() {
                    // Created lazily once and shared afterwards
                    if (bundle[0] == null) {
                        bundle[0] = new BoxplotBundle();
                        bundle[0].loadResources();
                        bundle[0].loader.requireCSS("./vizlibrary-boxplot.css");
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
        return new BoxplotView(ctx);
    }

}
