package com.ibm.vida.rave.library.framework;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.rave.codegenerator.annotations.SwiftClosure;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.geom.Point;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.selector.Selector;

/**
 * The platform map of the tiled map (V2) bundle, showing its data layers.
 */
public interface TiledmapV2NativeSubComponent
{
	/**
	 * Receives the events of the map (e.g. "style.load").
	 */
	@FunctionClass("onEvent")
	@SwiftClosure("onEvent")
	public interface TiledMapEventCallback
	{
		public void onEvent(OMap<String, Object> event);
	}

	public void setup(Selector containerSelector);

	public void draw(Selector g);

	public void accessToken(String accessToken);

	public void mapStyle(String styleLocation);

	/**
	 * Layers are replaced as a whole list, and the two flags travel with it.
	 */
	public void setDataLayers(ArrayEx<TiledmapV2DataLayer> dataLayers, boolean updateData, boolean combinedLayers);

	public void loadLayers();

	public void fire(String eventName);

	/**
	 * on and off return the component for chaining, unlike setup and draw.
	 */
	public TiledmapV2NativeSubComponent on(String eventName, TiledMapEventCallback callback);

	public TiledmapV2NativeSubComponent off(String eventName, TiledMapEventCallback callback);

	public void setMaxBounds(double[][] lnglatBounds);

	public void setContainerRect(RectStruct containerRect);

	/**
	 * An Integer, so null can be passed.
	 */
	public void setMaxZoom(Integer maxZoom);

	public void setMapLocale(String locale);

	public void setMaxPointSize(double size);

	public void setAutoZoom(boolean autoZoom);

	public void bindHandlers(Selector context);

	/**
	 * The filters are raw ArrayEx lists with no fixed element type.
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

	/**
	 * @return the data items at the given screen point
	 */
	@SuppressWarnings("rawtypes")
	public ArrayEx getItemsAtPoint(Point coordinate);

	/**
	 * @return the data items inside the given screen polygon
	 */
	@SuppressWarnings("rawtypes")
	public ArrayEx getItemsInRect(Point[] polygon);

	/**
	 * @return the corner points of the visible map area
	 */
	public Point[] getBoundingBox();

	/**
	 * Takes points in the form getBoundingBox returns, like TiledmapV2State.
	 */
	public void setBoundingBox(Point[] bbox);
}
