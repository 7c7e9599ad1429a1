/*
 * Point type data that keeps no state; each method ignores its argument. Besides the shared
 * interface setters, it has setters for point accessors, the size scale, the default size and the
 * zero-value size, and these do nothing too.
 */
package com.ibm.vida.rave.bundles.nativeImpl.components;

import com.ibm.json.java.JSONObject;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.scales.LinearScale;
import com.ibm.vida.rave.library.framework.TiledmapV2TypeData;
import com.ibm.vida.rave.library.palette.Palette;

public class TiledmapV2PointTypeDataImpl implements TiledmapV2TypeData {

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
	 * Each point-specific setter drops its value, so a null argument is accepted and never read.
	 */
	public void setFeatureAccessors(ArrayEx<Object> _accessor) {
	}

	public void setPointColorAccessor(Object _pointColorAccessor) {
	}

	public void setPointSizeAccessor(Object _pointSizeAccessor) {
	}

	public void setPointSizeScale(LinearScale _pointSizeScale) {
	}

	public void setDefaultPointSize(double value) {
	}

	public void setStaticZeroValuePointSize(Double staticZeroValuePointSize) {
	}
}
