/*
 * Builds an in-memory model of a line chart from the first dataset of the rendering data. Series
 * and categories are read from the "series" and "categories" slots into insertion-ordered maps
 * keyed by tuple key. Each numeric data point then becomes a LineItem attached to its series and
 * category, adding to both running totals. Selection, filtering, highlighting, forecast and
 * key-driver state are read from decorations on demand rather than stored.
 */
package com.ibm.vida.vizbundles.rave2line.renderer;

import com.ibm.vida.rave.library.framework.internal.BundleDatum;
import com.ibm.vida.vizbundles.common.decoration.Decoration;
import com.ibm.vida.vizbundles.common.decoration.KeyDriverType;
import com.ibm.vipr.renderingservice.data.IRSDataPoint;
import com.ibm.vipr.renderingservice.data.IRSDataSet;
import com.ibm.vipr.renderingservice.data.IRSTuple;
import com.ibm.vipr.renderingservice.data.IRSValue;
import com.ibm.vipr.renderingservice.data.IRenderingServiceData;
import com.ibm.vipr.renderingservice.data.RSFormatKind;
import com.ibm.vipr.renderingservice.data.RSValueType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The source data for a line chart. This wraps a VIPR dataset to provide
 * simpler access.
 */
public class LineData {
	protected final IRSDataSet rsDataSet;
	protected final boolean hasTemporal;
	/**
	 * Keyed by tuple key in slot order; getSeries and getCategories copy the values into new
	 * lists, so reordering those lists leaves the maps untouched.
	 */
	protected Map<String, LineSeries> series;
	protected Map<String, LineCategory> categories;
	
	public LineData(final IRenderingServiceData _rsData, final boolean _hasTemporal) {
		rsDataSet = (_rsData != null) ? _rsData.getDataSetAt(0) : null;
		hasTemporal = _hasTemporal;
		// Order matters: processDataPoints looks up series and categories by key, so both maps
		// must be built first.
		series = processSeries(rsDataSet);
		categories = processCategories(rsDataSet);
		processDataPoints(rsDataSet, series, categories);
	}
	
	public LineData(final IRenderingServiceData _rsData) {
		this(_rsData, false);
	}
	
	/**
	 * One LineSeries per tuple of the "series" slot; a repeated key replaces the earlier entry,
	 * since put overwrites.
	 */
	private Map<String, LineSeries> processSeries(final IRSDataSet _rsDataSet) {
		Map<String, LineSeries> result = new LinkedHashMap<String, LineSeries>();
		if(_rsDataSet == null) {
			return result;
		}
		
		for(final IRSTuple seriesTuple : _rsDataSet.getSlot("series").getDataItem().asCat().getTuples()) {
			result.put(seriesTuple.getKey(), new LineSeries(seriesTuple, this));
		}
		
		return Collections.unmodifiableMap(result);
	}
	
	private Map<String, LineCategory> processCategories(final IRSDataSet _rsDataSet) {
		Map<String, LineCategory> result = new LinkedHashMap<String, LineCategory>();
		if(_rsDataSet == null) {
			return result;
		}
		
		for(final IRSTuple catTuple : _rsDataSet.getSlot("categories").getDataItem().asCat().getTuples()) {
			result.put(catTuple.getKey(), new LineCategory(catTuple));
		}
		
		return Collections.unmodifiableMap(result);
	}
	
	/**
	 * Walks each data point once, appending kept values to their series and adding them to the
	 * series and category totals.
	 */
	private void processDataPoints(final IRSDataSet _rsDataSet, final Map<String, LineSeries> _seriesMap, final Map<String, LineCategory> _categoryMap) {
		if(_rsDataSet == null) {
			return;
		}
		
		for(final IRSDataPoint point : _rsDataSet.getDataPoints()) {
			final IRSTuple seriesTuple = point.get("series").asCat();
			final IRSTuple catTuple = point.get("categories").asCat();
			final LineSeries series = _seriesMap.get(seriesTuple.getKey());
			final LineCategory cat = _categoryMap.get(catTuple.getKey());
			final IRSValue value = point.get("values").asCont();
			
			// Points whose value is non-numeric or null are dropped entirely: they get no
			// LineItem, take no index and add nothing to any total.
			if(value.getValueType() != RSValueType.Numeric || value.getValue() == null) {
				continue;
			}
			
			// The index is the series' item count before adding, so items are numbered 0, 1, 2...
			// per series in data-point order, counting only kept points.
			final LineItem lineItem = new LineItem(series, cat, point, value, series.getSize());
			series.add(lineItem);
			
			// Example: values 5, 7 and 9 in one series give a series total of 21; a category total
			// sums the values of every series in that category.
			series.accumulate(lineItem.getValue());
			cat.accumulate(lineItem.getValue());
		}

		// Forecasted series need to start at the end of the actual series
		for(final LineSeries series : _seriesMap.values()) {
			// Example: actuals A, B and forecast C give forecastItems [B, C]; B stays in actuals,
			// and items and indexes are unchanged. A forecast-only series gets nothing prepended.
			if(series.isForecast() && !series.actuals.isEmpty()) {
				series.forecastItems.add(0, series.actuals.get(series.actuals.size()-1));
			}
		}
	}
	
	public IRSDataSet getDataSet() {
		return rsDataSet;
	}
	
	public List<LineSeries> getSeries() {
		return new ArrayList<LineSeries>(series.values());
	}
	
	public List<LineCategory> getCategories() {
		return new ArrayList<LineCategory>(categories.values());
	}
	
	public LineSeries getSerie(final String _key) {
		return series.get(_key);
	}
	
	public LineCategory getCategory(final String _key) {
		return categories.get(_key);
	}
	
	public boolean isForecast() {
		return series.values().stream().anyMatch(s -> s.isForecast());
	}
	
	/**
	 * Needs both the dataset-level hasAnnotations flag and a keydriver decoration on data points.
	 */
	public boolean isAnnotated() {
		if(rsDataSet != null) {
			return (Boolean) rsDataSet.getDecoration(Decoration.hasAnnotations.toString(), false) && rsDataSet.hasDecorationOnDataPoints(Decoration.keydriver.toString());
		}
		return false;
	}
	
	public boolean hasSelection() {
		if(rsDataSet != null) {
			return (Boolean) rsDataSet.getDecoration(Decoration.hasSelection.toString(), false);
		}
		return false;
	}
	
	public boolean hasTemporal() {
		return hasTemporal;
	}
			
	/**
	 * Holds a series' items in data-point order, with the same items split into actuals and
	 * forecastItems by each item's forecast decoration.
	 */
	public class LineSeries {
		protected final IRSTuple series;
		protected final LineData data;
		protected final List<LineItem> items;
		protected final List<LineItem> actuals;
		protected final List<LineItem> forecastItems;
		
		protected double total;
		
		public LineSeries(final IRSTuple _series, final LineData _data) {
			series = _series;
			data = _data;
			items = new ArrayList<LineItem>();
			actuals = new ArrayList<LineItem>();
			forecastItems = new ArrayList<LineItem>();
			total = 0;
		}
		
		public int getSize() {
			return items.size();
		}
		
		/**
		 * Puts the item in items and in exactly one of forecastItems or actuals; the join point
		 * prepended in processDataPoints bypasses this method.
		 */
		public void add(final LineItem _item) {
			items.add(_item);
			if(_item.isForecast()) {
				forecastItems.add(_item);
			} else {
				actuals.add(_item);
			}
		}

		public List<LineItem> getActuals() {
			return actuals;
		}

		public List<LineItem> getForecast() {
			return forecastItems;
		}
		
		public List<LineItem> getItems() {
			return items;
		}
		
		public LineData getData() {
			return data;
		}
		
		public double getTotal() { 
			return total;
		}
		
		public String getKey() {
			return series.getKey();
		}

		public IRSTuple getTuple() {
			return series;
		}
		
		public String getCaption() {
			return getTuple().getCaption(RSFormatKind.Label);
		}
		
		public boolean isSelected() {
			return items.stream().anyMatch(i -> i.isSelected());
		}
		
		/**
		 * allMatch is true for an empty stream, so a series with no items counts as filtered.
		 */
		public boolean isFiltered() {
			return items.stream().allMatch(i -> i.isFiltered());
		}
		
		public boolean isForecast() {
			return !forecastItems.isEmpty();
		}
		
		/**
		 * Looks only at actuals, so a highlight on a forecast point alone doesn't mark the series;
		 * a highlighted series tuple makes any actual item report true.
		 */
		public boolean isHighlighted() {
			return actuals.stream().anyMatch(i -> i.isHighlighted());
		}
		
		private void accumulate(final double _value) {
			total += _value;
		}
	}
	
	/** A data point of a series; as a BundleDatum it gives the image map its data point. */
	public class LineItem implements BundleDatum {
		protected final LineSeries series;
		protected final LineCategory cat;
		protected final IRSDataPoint dp;
		protected final IRSValue value;
		protected final int index;
		
		public LineItem(final LineSeries _series, final LineCategory _cat, final IRSDataPoint _dp, final IRSValue _value, final int _index) {
			series = _series;
			cat = _cat;
			dp = _dp;
			value = _value;
			index = _index;
		}
		
		/**
		 * The Number cast relies on processDataPoints creating items only for numeric, non-null
		 * values.
		 */
		public double getValue() {
			return ((Number) value.getValue()).doubleValue();
		}
		
		public String getCaption() {
			return value.getCaption(RSFormatKind.Label);
		}
		
		public int getIndex() {
			return index;
		}
		
		public LineCategory getCategory() {
			return cat;
		}
		
		public LineSeries getSeries() {
			return series;
		}
		
		public IRSDataPoint getDataPoint() {
			return dp;
		}
		
		public String getKey() {
			return dp.getKey();
		}

		@Override
		public Object originalData() {
			return dp;
		}

		@Override
		public List<Object> originalDataList() {
			return Collections.singletonList(dp);
		}
		
		public boolean isSelected() {
			return (Boolean) dp.getDecoration(Decoration.selected.toString(), false);
		}
		
		public boolean isFiltered() {
			return (Boolean) dp.getDecoration(Decoration.filtered.toString(), false);
		}
		
		/**
		 * True if either this data point or its whole series tuple carries the highlighted
		 * decoration.
		 */
		public boolean isHighlighted() {
			return (Boolean) dp.getDecoration(Decoration.highlighted.toString(), false) ||
				   (Boolean) series.getTuple().getDecoration(Decoration.highlighted.toString(), false);
		}
		
		public boolean isForecast() {
			return (Boolean) dp.getDecoration(Decoration.forecast.toString(), false);
		}
		
		/**
		 * Passes null as the fallback, so callers should expect null when no bound is set on the
		 * point.
		 */
		public Number getForecastLowConfidence() {
			return (Number) dp.getDecoration(Decoration.forecastLowConfidence.toString(), null);
		}
		
		public Number getForecastHighConfidence() {
			return (Number) dp.getDecoration(Decoration.forecastHighConfidence.toString(), null);
		}
		
		/**
		 * Falls back to the name of KeyDriverType.none; a decoration string that isn't a constant
		 * name makes valueOf throw IllegalArgumentException.
		 */
		public KeyDriverType getKeyDriver() {
			return KeyDriverType.valueOf((String) dp.getDecoration(Decoration.keydriver.toString(), KeyDriverType.none.toString()));
		}
	}
	
	public class LineCategory {
		protected final IRSTuple category;
		protected double total;
		
		public LineCategory(final IRSTuple _category) {
			category = _category;
			total = 0;
		}
		
		public double getTotal() { 
			return total;
		}
		
		public IRSTuple getTuple() {
			return category;
		}
		
		public String getKey() {
			return category.getKey();
		}
		
		private void accumulate(final double _value) {
			total += _value;
		}
	}
}
