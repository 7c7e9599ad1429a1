/*
 * Registers, at most once per name, a factory that builds one BubbleBundle on first use, loads its
 * resources and requests the bubble stylesheet; later create calls reuse that instance, and
 * createView supplies a BubbleView for each context.
 */
package com.ibm.vida.rave.bundles.bubbleBundle;

import com.ibm.vida.rave.bundles.RaveBundle;
import com.ibm.vida.rave.core.ExtensionFactory;
import com.ibm.vida.rave.library.Library;
import com.ibm.vida.rave.library.framework.internal.AbstractView;
import com.ibm.vida.rave.library.framework.internal.BundleContext;

/**
 * The Bubble bundle.
 * 
 */
public class BubbleBundle extends RaveBundle {

	private final static String BUNDLE_NAME = "bubbleBundle";
	
	private BubbleBundle() { }
	
	public static String init()
	{
		if (!Library.bundle.isRegistered(BUNDLE_NAME))
		{
			// A one-slot array lets the anonymous factory keep the lazily built instance, since
			// locals captured by an inner class must be final.
			final BubbleBundle[] bundle = new BubbleBundle[1];
			Library.bundle.extension(BUNDLE_NAME, new ExtensionFactory<BubbleBundle>() {
				@Override
				public BubbleBundle create() {
					if (bundle[0] == null) {
						bundle[0] = new BubbleBundle();
						bundle[0].loadResources();
						bundle[0].loader.requireCSS("./vizlibrary-bubble.css");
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

	@Override
	protected AbstractView createView(BundleContext ctx) {
		return new BubbleView(ctx);
	}

}
