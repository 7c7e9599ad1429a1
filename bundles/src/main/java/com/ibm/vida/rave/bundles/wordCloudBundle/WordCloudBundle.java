/*
 * Registers a word cloud data importer and a bundle extension whose factory builds one
 * WordCloudBundle on first use, loads its resources and stylesheet, and makes WordCloudView views.
 */
package com.ibm.vida.rave.bundles.wordCloudBundle;

import com.ibm.vida.rave.bundles.RaveBundle;
import com.ibm.vida.rave.core.ExtensionFactory;
import com.ibm.vida.rave.library.Library;
import com.ibm.vida.rave.library.framework.internal.AbstractView;
import com.ibm.vida.rave.library.framework.internal.BundleContext;

public class WordCloudBundle extends RaveBundle {public static final String WORD_CLOUD_DATA_IMPORTER_KEY = "wordCloud";
	
	private static final String BUNDLE_NAME = "wordCloudBundle";
	
	private WordCloudBundle()
	{
		
	}
	
	public static String init() {
		// Repeated calls skip registration once the name is registered, but still return the name.
		boolean isRegistered = Library.bundle.isRegistered(BUNDLE_NAME);
		
		if(!isRegistered)
		{
			Library.registerDataImporter("wordCloud", new WordCloudDataImporter());
			
			
			// A one-element array lets the anonymous factory keep the instance it creates, since
			// captured locals must be effectively final.
			final WordCloudBundle[] bundle = new WordCloudBundle[1];

			Library.bundle.extension(BUNDLE_NAME, new ExtensionFactory<WordCloudBundle>() {
				@Override
				public WordCloudBundle create() {
					if (bundle[0] == null) {
						bundle[0] = new WordCloudBundle();
						bundle[0].loadResources();
						bundle[0].loader.requireCSS("./vizlibrary-wordcloud.css");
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
		return new WordCloudView(ctx);
	}
}
