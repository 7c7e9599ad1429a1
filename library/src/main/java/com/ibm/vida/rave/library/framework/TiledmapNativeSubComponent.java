/*
 * Declares the operations the tiled map bundle needs from the platform map: setting it up and
 * drawing it in a selector, configuring its access token, style, data, palettes and value range,
 * registering event callbacks, reading its projection, center and bounds, and applying highlight
 * and selection actions. Many configuration methods return the component type, so their calls can
 * be chained; the others return nothing. Nothing declared here fixes an order of calls.
 */
package com.ibm.vida.rave.library.framework;

import com.ibm.json.java.JSONObject;
import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.rave.codegenerator.annotations.SwiftClosure;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.geo.BasicProjection;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.scales.LinearScale;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.library.palette.Palette;

/**
 * The platform map (tile layer) of the tiled map bundle.
 */
public interface TiledmapNativeSubComponent
{
	/**
	 * Receives the events of the map (e.g. "style.load").
	 */
	@FunctionClass("onEvent")
	@SwiftClosure("onEvent")
	public interface TiledMapEventCallback
	{
		/**
		 * Gets the event as a map with string keys, so a callback reads its fields by name.
		 */
		public void onEvent(OMap<String, Object> event);
	}

	public void setup(Selector g);

	public void draw(Selector g);

	public void accessToken(String accessToken);

	public void mapStyle(String styleLocation);

	public void setMapData(Object data);

	/**
	 * The accessor parameters are plain Object, so each implementation decides what kinds of
	 * accessor it accepts.
	 */
	public TiledmapNativeSubComponent valueAccessor(Object accessor);

	public TiledmapNativeSubComponent featureIdAccessor(Object accessor);

	public TiledmapNativeSubComponent featureIdRefinementAccessor(Object accessor);

	public TiledmapNativeSubComponent pointIdAccessor(Object accessor);

	public TiledmapNativeSubComponent pointIdRefinementAccessor(Object accessor);

	public TiledmapNativeSubComponent pointColorAccessor(Object accessor);

	public TiledmapNativeSubComponent pointSizeAccessor(Object accessor);

	public void loadLayers();

	public void fire(String eventName);

	public void setGeoJson(JSONObject json);

	public void setFeatureMeta(JSONObject json);

	public TiledmapNativeSubComponent minimumValue(double minimumValue);

	public TiledmapNativeSubComponent maximumValue(double maximumValue);

	/**
	 * on and off both take an event name together with a callback.
	 */
	public TiledmapNativeSubComponent on(String eventName, TiledMapEventCallback callback);

	public TiledmapNativeSubComponent off(String eventName, TiledMapEventCallback callback);

	public BasicProjection getProjection();

	public ArrayEx<Double> getCenter();

	public ArrayEx<Double> getBounds();

	/**
	 * Takes the bounds as a two-dimensional array of coordinate pairs, named as
	 * longitude-latitude.
	 */
	public void setMaxBounds(double[][] lnglatBounds);

	public TiledmapNativeSubComponent setPaletteDef(JSONObject palette);

	public TiledmapNativeSubComponent setPalette(Palette palette);

	public TiledmapNativeSubComponent setPointPalette(Palette pointPalette);

	public TiledmapNativeSubComponent setPointSizeScale(LinearScale pointSizeScale);

	public TiledmapNativeSubComponent setNullColor(String color);

	public TiledmapNativeSubComponent setPointTransparency(Number transparency);

	public TiledmapNativeSubComponent setRegionTransparency(Number transparency);

	public void setDefaultPointSize(double value);

	public void setContainerRect(RectStruct containerRect);

	public void bindHandlers(Selector context);

	/**
	 * The three actions take a raw ArrayEx filter array, so its element types are not checked at
	 * compile time.
	 */
	@SuppressWarnings("rawtypes")
	public void highlightAction(ArrayEx filterArray);

	@SuppressWarnings("rawtypes")
	public void selectAction(ArrayEx filterArray);

	@SuppressWarnings("rawtypes")
	public void deselectAction(ArrayEx filterArray);

	public void deselectAllAction();

	public void clearMapsCache();

	public void updateMapLayout();
}
