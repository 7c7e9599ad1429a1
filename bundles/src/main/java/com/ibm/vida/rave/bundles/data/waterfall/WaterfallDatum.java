/*
 * Holds the state of one waterfall bar. This covers its data and render positions, stacked key and
 * category, absolute value, base, height, direction, bar type, represents label, colour, source
 * row and an optional WaterfallLineData record. Values are read and written through pairs of
 * same-named methods. renderValue returns the bridge delta once one is set and the absolute value
 * otherwise. bridgeDelta and stackedKey are package-private, so only the waterfall package can set
 * a delta or read the raw key.
 */
package com.ibm.vida.rave.bundles.data.waterfall;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.library.framework.internal.BundleDatum;

import java.util.List;

public class WaterfallDatum implements BundleDatum{
	/**
	 * Labels stored through represents(). This class only stores them and never checks which one
	 * is set.
	 */
	public final static String REP_FIRST_POSITIVE = "FIRST_POSITIVE";
	public final static String REP_TOTAL_NEGATIVE = "TOTAL_NEGATIVE";
	public final static String REP_TOTAL_POSITIVE = "TOTAL_POSITIVE";
	public final static String REP_SUBTOTAL_DECREASE = "SUBTOTAL_DECREASE";
	public final static String REP_SUBTOTAL_INCREASE = "SUBTOTAL_INCREASE";
	public final static String REP_SUBTOTAL_NEGATIVE = "SUBTOTAL_NEGATIVE";
	public final static String REP_SUBTOTAL_POSITIVE = "SUBTOTAL_POSITIVE";
	public final static String REP_VALUE_NEGATIVE = "VALUE_NEGATIVE";
	public final static String REP_VALUE_POSITIVE = "VALUE_POSITIVE";
	public final static String REP_VALUE_INCREASE = "REP_VALUE_INCREASE";
	public final static String REP_VALUE_DECREASE = "REP_VALUE_DECREASE";
	public final static String REP_FIRST_NEGATIVE = "FIRST_NEGATIVE";


	/**
	 * Bar type codes. isSum counts ROOT and SUBTOTAL as sums, and the constructor defaults to
	 * VALUE.
	 */
	public final static int BARTYPE_ROOT = 0;
	public final static int BARTYPE_SUBTOTAL = 1;
	public final static int BARTYPE_VALUE = 2;
	public final static int BARTYPE_MISSING = 3;

	/**
	 * Left at the int default of 0 until dataIndex(int) is called.
	 */
	private int _dataIndex;
	private int _renderIndex = 0;
	private String _category = null;
	// when the data is aggregated, this is the categorised name of all of the rows
	// that have been rolled up into this point
	private WaterfallStackedKey _key = null;
	private double _absoluteValue = 0;
	/**
	 * Boxed so that null, meaning no bridge delta, stays distinct from a delta of 0.
	 */
	private Double _bridgeDelta = null;
	private double _base;
	private double _height;
	private boolean _flowUpwards;
	private int _barType;
	private String _represents;
	private Object _data;
	private boolean _hidden;
	private String _color;

	/**
	 * Starts as a visible value bar with zero base and height, no source row, and null key, colour
	 * and represents label.
	 */
	public WaterfallDatum(){
		_base = 0;
		_height = 0;
		_barType = BARTYPE_VALUE;
		_represents = (null);
		_data = null;
		_hidden = false;
	}
	
	@Override
	public Object originalData() {
		return _data;
	}
	
	@Override
	public List<Object> originalDataList() {
		ArrayEx<Object> list = new ArrayEx<Object>();
		list.add(_data);
		
		return list;
	}

	public int renderIndex() {
		return _renderIndex;
	}

	public void renderIndex(int _renderIndex) {
		this._renderIndex = _renderIndex;
	}

	public int dataIndex() {
		return _dataIndex;
	}

	public void dataIndex(int _dataIndex) {
		this._dataIndex = _dataIndex;
	}

	public boolean hidden() {
		return _hidden;
	}

	public void hidden(boolean _hidden) {
		this._hidden = _hidden;
	}

	public String category() {
		return _category;
	}

	public void category(String category) {
		this._category = category;
	}

	/**
	 * Package-private raw key. The public key() gives only its string form.
	 */
	WaterfallStackedKey stackedKey() {
		return _key;
	}

	public String key() {
		// Delegates the conversion to WaterfallStackedKey.keyToString, which also receives null
		// while no key has been set.
		return WaterfallStackedKey.keyToString(_key);
	}

	public void key(WaterfallStackedKey key) {
		this._key = key;
	}

	public double absoluteValue() {
		return _absoluteValue;
	}

	public void absoluteValue(double _absoluteValue) {
		this._absoluteValue = _absoluteValue;
	}

	/**
	 * Takes a primitive, so this setter can never reset the delta to null. From the first call on,
	 * renderValue returns the delta.
	 */
	void bridgeDelta(double _bridgeDelta) {
		this._bridgeDelta = _bridgeDelta;
	}

	/**
	 * Example: with absoluteValue 120 and bridgeDelta 15 this returns 15, and with no delta it
	 * returns 120.
	 */
	public double renderValue() {
		if (_bridgeDelta == null) {
			return _absoluteValue;
		}

		return _bridgeDelta;
	}

	public double base() {
		return _base;
	}

	public void base(double base) {
		this._base = base;
	}

	public boolean flowUpwards() {
		return _flowUpwards;
	}

	public void flowUpwards(boolean _flowUpwards) {
		this._flowUpwards = _flowUpwards;
	}

	public double height() {
		return _height;
	}

	public void height(double height) {
		this._height = height;
	}

	public int barType() {
		return _barType;
	}
	
	/**
	 * True for ROOT and SUBTOTAL bars and false for VALUE and MISSING.
	 */
	public boolean isSum(){
		return _barType == BARTYPE_SUBTOTAL || _barType == BARTYPE_ROOT;
	}

	public void barType(int _barType) {
		this._barType = _barType;
	}

	public String represents() {
		return _represents;
	}

	public void represents(String _represents) {
		this._represents = _represents;
	}
	
	public String getColor() {
		return _color;
	}

	public void setColor(String _color) {
		this._color = _color;
	}

	////////////////////////////////////////////
	////		Line Data for Waterfall Line			////
	////////////////////////////////////////////
	public static class WaterfallLineData {
		
		/**
		 * Plain mutable record whose fields start at null or 0.0 until a caller assigns them.
		 */
		public String id1 = null;
		public String id2 = null;
		public double y = 0.0;
		
		// labels: top bar
		public double base = 0.0;
		public String color = null;
		public double value = 0.0;
	}
	/**
	 * Stays null until setLineData is called.
	 */
	private WaterfallLineData lineData;

	/**
	 * Sets the row returned by originalData and originalDataList.
	 */
	public void setData(Object data) {
		_data = data;
	}

	public WaterfallLineData getLineData() {
		return lineData;
	}

	public void setLineData(WaterfallLineData lineData) {
		this.lineData = lineData;
	}

}
