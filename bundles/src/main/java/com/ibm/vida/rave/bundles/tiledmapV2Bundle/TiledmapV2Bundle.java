/*
 * Registers a tiled map bundle whose one shared instance loads two stylesheets, passes a
 * configured token to each view it creates, and fills the "style" property with choices fetched
 * from a remote style list. init() installs the factory. _doConfigure() reads three configuration
 * keys, and requests the account's styles only when both the account name and the secret token are
 * present. It adds one option per returned style and then runs the caller's callback.
 */
package com.ibm.vida.rave.bundles.tiledmapV2Bundle;

import com.ibm.json.java.JSONArray;
import com.ibm.json.java.JSONArtifact;
import com.ibm.json.java.JSONObject;
import com.ibm.vida.rave.bundles.RaveBundle;
import com.ibm.vida.rave.core.ExtensionFactory;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.nativeImpl.xhr.Xhr;
import com.ibm.vida.rave.core.nativeImpl.xhr.XhrResult;
import com.ibm.vida.rave.library.Library;
import com.ibm.vida.rave.library.framework.Bundle;
import com.ibm.vida.rave.library.framework.Controller;
import com.ibm.vida.rave.library.framework.internal.AbstractView;
import com.ibm.vida.rave.library.framework.internal.BundleContext;
import com.ibm.vida.rave.library.framework.meta.PropertyMeta;
import com.ibm.vida.rave.library.i18n.Messages;
import com.ibm.vida.rave.library.i18n.MessagesRegistry;
import com.ibm.vida.rave.library.property.StringPropertyOption;

/**
 * Tiledmap bundle extension
 */
public class TiledmapV2Bundle extends RaveBundle {
	private final static String BUNDLE_NAME = "tiledmapV2Bundle";
	private String mapboxSecretToken = null;
	private String mapboxAccoutName = null;
	/**
	 * Passed to every view through the "tiledmap.token" property; it starts empty but becomes null
	 * when a configuration lacks the token key.
	 */
	private String mapboxtoken = "";

	public static String init() {
		if (!Library.bundle.isRegistered(BUNDLE_NAME)) {
			final TiledmapV2Bundle[] bundle = new TiledmapV2Bundle[1];
			Library.bundle.extension(BUNDLE_NAME, new ExtensionFactory<TiledmapV2Bundle>() {
				@Override
				public TiledmapV2Bundle create() {
					// The one-element array is a mutable slot the anonymous factory can capture,
					// so every create() after the first returns the same instance, and resources
					// and stylesheets load only once.
					if (bundle[0] == null) {
						bundle[0] = new TiledmapV2Bundle();
						bundle[0].loadResources();
						bundle[0].loader.requireCSS("./mapbox-gl.css");
						bundle[0].loader.requireCSS("./vizlibrary-tiledmap.css");
					}
					return bundle[0];
				}
			});
		}
		return BUNDLE_NAME;
	}

	private TiledmapV2Bundle() {
	}

	@Override
	protected String getName() {
		return BUNDLE_NAME;
	}

	/**
	 * Copies the token from the latest configuration into the context before the view is built, so
	 * a view created before any configuration sees the empty default.
	 */
	protected AbstractView createView(BundleContext ctx) {
		// Have the conf token for usage inside View class
		ctx.properties.property("tiledmap.token").value(mapboxtoken);
		return new TiledmapV2View(ctx);
	}

	protected void _doConfigure(final JSONObject configurations, final Controller.Callback userCallback, final Bundle bundle) {
		if (configurations != null) {
			this.mapboxSecretToken = (String) configurations.get("Mapbox.secretToken");
			this.mapboxAccoutName = (String) configurations.get("Mapbox.accountName");
			this.mapboxtoken = (String) configurations.get("Mapbox.token");
		}
		// Without both the account name and the secret token no request is made and the callback
		// runs at once, leaving the style options as they were.
		if (mapboxSecretToken == null || mapboxAccoutName == null) {
			if(userCallback!=null){
				userCallback.callback();
			}
			return;
		}
		final TiledmapV2Bundle self = this;
		String requestURL = "https://api.mapbox.com/styles/v1/" + self.mapboxAccoutName + "?access_token=" + self.mapboxSecretToken;
		Rave.json.create(requestURL, new Xhr.Callback<JSONArtifact>() {
			@Override
			public void callback(final XhrResult error, final JSONArtifact response) {
				// A null response leaves the style options untouched, but the callback below still
				// runs in both cases.
				if(response!=null){
					// Get property meta data from bundle
					ArrayEx<PropertyMeta> properties = bundle.info().properties();
					properties.forEach(new ArrayEx.ArrayValueFunction<PropertyMeta, Object>() {

						@Override
						public Object getValue(PropertyMeta currentValue, int index, ArrayEx<PropertyMeta> array) {
							if (currentValue.simpleId().equals("style")){
								JSONArray responseArray = (JSONArray) (Object) response;
								for(Object obj:responseArray){
									JSONObject style = (JSONObject)obj;
									String styleID = ObjectConverter.toString(style.get("id"));
									String styleName = ObjectConverter.toString(style.get("name"));
									String value = "mapbox://style/" + self.mapboxAccoutName + "/" + styleID;
									JSONObject catalogEntry = new JSONObject();
									MessagesRegistry messages = new MessagesRegistry();
									Messages catalog = null;
									StringPropertyOption newOption = null;
									catalogEntry.put(styleID, styleName);
									catalog = Messages.createFromCatalog(catalogEntry, bundle.locale());
									messages.add(bundle.locale(), catalog);
									newOption = new StringPropertyOption(value, ObjectConverter.toString(style.get("id")), messages);
									currentValue.options().add(newOption);
									// Each style named "Default" becomes the default value, so
									// when there are duplicates the last one in the response wins.
									if(styleName.equals("Default")) {
										currentValue.setDefaultValue(value);
									}
								}
							}
							return currentValue;
						}
					});
				}
				if(userCallback!=null){
					userCallback.callback();
				}
			}
		});
	}
}
