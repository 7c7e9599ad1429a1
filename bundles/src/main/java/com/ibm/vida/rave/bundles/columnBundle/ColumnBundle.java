/*
 * Registers the column bundle with the library's bundle registry and supplies a ColumnView for
 * each context. init() installs a factory that builds one ColumnBundle on the first create() and
 * returns that same instance afterwards.
 */
package com.ibm.vida.rave.bundles.columnBundle;

import com.ibm.vida.rave.bundles.RaveBundle;
import com.ibm.vida.rave.core.ExtensionFactory;
import com.ibm.vida.rave.library.Library;
import com.ibm.vida.rave.library.framework.internal.AbstractView;
import com.ibm.vida.rave.library.framework.internal.BundleContext;

public class ColumnBundle extends RaveBundle{
	private static final String BUNDLE_NAME = "columnBundle";
	
	private ColumnBundle() {}

	public static String init(){
		// Skipped when the name is already registered, so repeated init() calls keep the first
		// factory.
		if(Library.bundle.isRegistered(BUNDLE_NAME) == false){
			// single lazily created instance shared by the factory
			final ColumnBundle[] bundle = new ColumnBundle[1];
			Library.bundle.extension(BUNDLE_NAME, new ExtensionFactory<ColumnBundle>(){
				@Override
				public ColumnBundle create(){
					// Resources and the stylesheet load only on the first create(); later calls
					// reuse the instance.
					if(bundle[0] == null){
						bundle[0] = new ColumnBundle();
						bundle[0].loadResources();
						bundle[0].loader.requireCSS("./vizlibrary-column.css");
					}
					return bundle[0];
				}
			});
		}
		return BUNDLE_NAME;
	}
	
	@Override
	protected String getName(){
		return BUNDLE_NAME;
	}

	protected AbstractView createView(BundleContext ctx) {
		return new ColumnView(ctx);	
	}

}
