/*
 * Data layer that keeps only its type string. Every setter ignores its input, so data, accessors
 * and value bounds passed in are never stored.
 */
package com.ibm.vida.rave.bundles.nativeImpl.components;

import com.ibm.json.java.JSONArray;
import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.library.framework.TiledmapV2DataLayer;
import com.ibm.vida.rave.library.framework.TiledmapV2TypeData;

public class TiledmapV2DataLayerImpl implements TiledmapV2DataLayer {

	@InlineStringConstant
	private final String m_type;

	/**
	 * The type is fixed at construction, and a null type is stored as given and returned by
	 * getType.
	 */
	public TiledmapV2DataLayerImpl(String _type) {
		this.m_type = _type;
	}

	@Override
	public String getType() {
		return this.m_type;
	}

	/**
	 * Drops the data; nothing set on this layer changes what getType returns.
	 */
	@Override
	public void setData(Object _data) {
	}

	@Override
	public void setMapData(JSONArray _mapData) {
	}

	@Override
	public void setTypeData(String _type, TiledmapV2TypeData _data) {
	}

	@Override
	public void setFeatureAccessors(ArrayEx<Object> _accessors) {
	}

	@Override
	public void setValueAccessor(Object _accessor) {
	}

	@Override
	public void minimumValue(double _minimumValue) {

	}

	@Override
	public void maximumValue(double _maximumValue) {
	}
}
