/*
 * Registers the waterfall bundle with the library under its name and supplies a WaterfallView for
 * each view context; the registered factory builds one bundle lazily, loading its resources and
 * stylesheet only on first creation.
 */
package com.ibm.vida.rave.bundles.waterfallBundle;

import com.ibm.vida.rave.bundles.RaveBundle;
import com.ibm.vida.rave.core.ExtensionFactory;
import com.ibm.vida.rave.library.Library;
import com.ibm.vida.rave.library.framework.internal.AbstractView;
import com.ibm.vida.rave.library.framework.internal.BundleContext;

public class WaterfallBundle extends RaveBundle
{
	private static final String BUNDLE_NAME = "waterfallBundle";

	private WaterfallBundle()
	{

	}

	public static String init()
	{
		if (!Library.bundle.isRegistered(BUNDLE_NAME))
		{
			// A one-element array lets the anonymous factory keep the instance, since captured
			// locals must be effectively final.
			final WaterfallBundle[] bundle = new WaterfallBundle[1];
			Library.bundle.extension(BUNDLE_NAME, new ExtensionFactory<WaterfallBundle>()
			{
				@Override
				public WaterfallBundle create()
				{
					if (bundle[0] == null)
					{
						bundle[0] = new WaterfallBundle();
						bundle[0].loadResources();
						bundle[0].loader.requireCSS("./vizlibrary-waterfall.css");
					}
					return bundle[0];
				}
			});
		}

		// Returned even when already registered, so repeated calls are harmless.
		return BUNDLE_NAME;
	}

	@Override
	protected String getName()
	{
		return BUNDLE_NAME;
	}

	protected AbstractView createView(BundleContext ctx)
	{
		return new WaterfallView(ctx);
	}

}
