/*
 * Registers under "bulletBundle", only if that name is not yet taken, a factory that lazily builds
 * a single BulletBundle, loads its resources and adds the bullet stylesheet; createView returns a
 * BulletBundleView.
 */
package com.ibm.vida.rave.bundles.bulletBundle;

import com.ibm.vida.rave.bundles.RaveBundle;
import com.ibm.vida.rave.core.ExtensionFactory;
import com.ibm.vida.rave.library.Library;
import com.ibm.vida.rave.library.framework.internal.AbstractView;
import com.ibm.vida.rave.library.framework.internal.BundleContext;

public class BulletBundle extends RaveBundle {

    private final static String BUNDLE_NAME = "bulletBundle";

    private BulletBundle() { }
    

    public static String init() {
    	if (!Library.bundle.isRegistered(BUNDLE_NAME))
		{
			// Holds the cached instance for the factory; the null check inside create makes every
			// later call return the first one built.
			final BulletBundle[] bundle = new BulletBundle[1];
			Library.bundle.extension(BUNDLE_NAME, new ExtensionFactory<BulletBundle>() {
				@Override
				public BulletBundle create() {
					if (bundle[0] == null) {
						bundle[0] = new BulletBundle();
						bundle[0].loadResources();
						bundle[0].loader.requireCSS("./vizlibrary-bullet.css");
					}
					return bundle[0];
				}
			});
		}
		
		// The name is returned whether or not this call did the registering.
		return BUNDLE_NAME;
    }

    @Override
    protected String getName() 
    {
        return BUNDLE_NAME;
    }

    
    protected AbstractView createView(BundleContext ctx) 
    {
        return new BulletBundleView(ctx);
    }
    
}
