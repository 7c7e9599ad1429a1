/*
 * Region type data that keeps no state; besides the shared interface setters, it has a value
 * accessor and minimum and maximum setters, and every method ignores its argument.
 */
package com.ibm.vida.rave.bundles.nativeImpl.components;

import com.ibm.json.java.JSONObject;
import com.ibm.vida.rave.library.framework.TiledmapV2TypeData;
import com.ibm.vida.rave.library.palette.Palette;

public class TiledmapV2RegionTypeDataImpl implements TiledmapV2TypeData {

	@Override
	public void setPaletteDef(JSONObject _palette) {
	}

	@Override
	public void setPalette(Palette _palette) {
	}

	@Override
	public void setNullColor(String _color) {
	}

	@Override
	public void setTransparency(Number _transparency) {
	}

	@Override
	public void setHasGeoData(boolean _hasGeoData) {
	}

	/**
	 * Drops the accessor, and minimumValue and maximumValue enforce no order between the two
	 * bounds.
	 */
	public void setValueAccessor(Object _accessor) {
	}

	public void minimumValue(double _minimumValue) {
	}

	public void maximumValue(double _maximumValue) {
	}
}
