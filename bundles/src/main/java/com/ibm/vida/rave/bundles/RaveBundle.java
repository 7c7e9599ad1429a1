/*
 * Base for chart bundles. Construction registers the text, layout, legend, position, axis and
 * symbol extensions and builds a resource loader rooted at the bundle's folder. A subclass then
 * calls loadResources to install English messages, apply each configuration entry and load the
 * shared library stylesheet.
 */
package com.ibm.vida.rave.bundles;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONObject;
import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.vida.rave.bundles.internal.nativeImpl.RaveBundleResourceLoader;
import com.ibm.vida.rave.ext.axis.RaveAxis;
import com.ibm.vida.rave.ext.layout.RaveLayout;
import com.ibm.vida.rave.ext.legend.RaveLegend;
import com.ibm.vida.rave.ext.position.RavePosition;
import com.ibm.vida.rave.ext.symbol.RaveSymbol;
import com.ibm.vida.rave.ext.text.TextExtensions;
import com.ibm.vida.rave.library.framework.Bundle;
import com.ibm.vida.rave.library.internal.nativeImpl.RaveLibraryResourceLoader;

public abstract class RaveBundle extends Bundle {

	protected final RaveBundleResourceLoader loader;

	protected RaveBundle() {
		TextExtensions.init();
		RaveLayout.init();
		RaveLegend.init();
		RavePosition.init();
		RaveAxis.init();
		RaveSymbol.init();
		// getName runs during construction, so an override must not rely on subclass instance
		// fields; AreaBundle returns a static constant, giving the root
		// /com/ibm/vida/rave/bundles/areaBundle.
		loader = new RaveBundleResourceLoader("/com/ibm/vida/rave/bundles/" + getName());
	}

	protected void loadResources() {

		// register the messages bundle
		setMessageCatalog("en", (JSONObject) loader.requireJSON("./i18n/messages_en.json"));

		// load the configuration files
		final JSONArray configList = (JSONArray) loader.requireJSON(CONFIGURATION_FILE);

		// A null list means no configuration entries are applied.
		if (configList != null) {
			for (Object object : configList) {
				initialize((JSONObject) object);
			}
		}

		// load css
		final RaveLibraryResourceLoader resources = new RaveLibraryResourceLoader("/resources/");
		resources.requireCSS("./vizlibrary.css");
	}

	@InlineStringConstant
	private static final String CONFIGURATION_FILE = "./configuration/configuration.json"; //$NON-NLS-1$

}
