/*
 * Registers the categorical plot bundle with the library's bundle registry and supplies the view
 * that draws it. init installs a factory under the bundle name; the factory's first create call
 * builds the single instance and loads its resources, and later calls return that same instance.
 * createView gives each BundleContext its own CategoricalplotView.
 */
package com.ibm.vida.rave.bundles.categoricalplotBundle;

import com.ibm.vida.rave.bundles.RaveBundle;
import com.ibm.vida.rave.core.ExtensionFactory;
import com.ibm.vida.rave.library.Library;
import com.ibm.vida.rave.library.framework.internal.AbstractView;
import com.ibm.vida.rave.library.framework.internal.BundleContext;

public class CategoricalplotBundle extends RaveBundle {

    private final static String BUNDLE_NAME =  "categoricalplotBundle";
    
    private CategoricalplotBundle() {
        super();
    }
    
    public static String init() {
        // Registration is skipped when the name is already known, so calling init again keeps the
        // existing factory and only returns the name.
        if(!Library.bundle.isRegistered(BUNDLE_NAME)) {
            // A one-element array holds the cached instance because the anonymous factory can only
            // capture effectively final locals but still needs to store the instance it creates.
            final CategoricalplotBundle[] bundle = new CategoricalplotBundle[1];
            
            Library.bundle.extension(BUNDLE_NAME, (new ExtensionFactory<CategoricalplotBundle>() {
                @Override
                public CategoricalplotBundle create() {
                    if(bundle[0] == null) {
                        bundle[0] = new CategoricalplotBundle();
                        bundle[0].loadResources();
                    }
                    return bundle[0];
                }
            }));
        }
        return BUNDLE_NAME;
    }
    
    @Override
    protected String getName() {
        return BUNDLE_NAME;
    }
  
    /**
     * Each call builds a fresh view, so views are per context while the bundle instance is shared.
     */
    protected AbstractView createView(BundleContext ctx) {
        return new CategoricalplotView(ctx);
    }

}
