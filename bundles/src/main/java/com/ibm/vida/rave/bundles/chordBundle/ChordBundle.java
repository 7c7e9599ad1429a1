/*
 * Registers the chord diagram bundle with the library's bundle registry and supplies its view.
 * init installs a factory that, on its first create call, builds the single instance, loads its
 * resources and requires the bundle's CSS file; later calls return that cached instance.
 * createView pairs each BundleContext with a new ChordBundleView.
 */
package com.ibm.vida.rave.bundles.chordBundle;

import com.ibm.vida.rave.bundles.RaveBundle;
import com.ibm.vida.rave.core.ExtensionFactory;
import com.ibm.vida.rave.library.Library;
import com.ibm.vida.rave.library.framework.internal.AbstractView;
import com.ibm.vida.rave.library.framework.internal.BundleContext;

public class ChordBundle extends RaveBundle {
    private final static  String BUNDLE_NAME  = "chordBundle";

    private ChordBundle() {
        super();
    }

    public static String init() {
        if(!Library.bundle.isRegistered(BUNDLE_NAME)) {
            // The one-element array lets the anonymous factory store the instance it creates,
            // since captured locals must be effectively final.
            final ChordBundle[] bundle = new ChordBundle[1];
            Library.bundle.extension(BUNDLE_NAME, (new ExtensionFactory<ChordBundle>() {
                @Override
                public ChordBundle create() {
                    if(bundle[0] == null) {
                        bundle[0] = new ChordBundle();
                        bundle[0].loadResources();
                        
                       
                        // The stylesheet is required once, right after loadResources on first
                        // creation, so repeated create calls do not request it again.
                        bundle[0].loader.requireCSS("./vizlibrary-chorddiagramBundle.css");
                        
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
     * A new view per context; the bundle instance itself is shared.
     */
    protected AbstractView createView(BundleContext ctx) {
        return new ChordBundleView(ctx);
    }
}
