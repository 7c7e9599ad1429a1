package com.ibm.vida.rave.library.framework;

import com.ibm.json.java.JSONObject;
import com.ibm.vida.rave.library.palette.Palette;

/**
 * The presentation (colours, transparency) of the regions or points of a tiled map (V2) layer.
 */
public interface TiledmapV2TypeData
{
	/**
	 * The palette is given as a JSON definition here, or as a Palette object through setPalette.
	 */
	public void setPaletteDef(JSONObject palette);

	public void setPalette(Palette palette);

	public void setNullColor(String color);

	/**
	 * Takes a Number rather than a primitive.
	 */
	public void setTransparency(Number transparency);

	public void setHasGeoData(boolean hasGeoData);
}
