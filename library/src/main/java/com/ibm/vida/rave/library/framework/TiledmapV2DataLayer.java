package com.ibm.vida.rave.library.framework;

import com.ibm.json.java.JSONArray;
import com.ibm.vida.rave.core.collections.ArrayEx;

/**
 * One data layer (regions or points) of the tiled map (V2).
 */
public interface TiledmapV2DataLayer
{
	/**
	 * @return the layer type: "region" or "point"
	 */
	public String getType();

	/**
	 * Data and accessors are untyped here, so their form is not checked by this interface.
	 */
	public void setData(Object data);

	public void setMapData(JSONArray mapData);

	/**
	 * Sets the presentation data of the given type ("region" or "point") of this layer.
	 */
	public void setTypeData(String type, TiledmapV2TypeData data);

	public void setFeatureAccessors(ArrayEx<Object> accessors);

	public void setValueAccessor(Object accessor);

	/**
	 * Bounds of the values read through the value accessor.
	 */
	public void minimumValue(double minimumValue);

	public void maximumValue(double maximumValue);
}
