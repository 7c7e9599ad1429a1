/*
 * Supplies waterfall-chart geometry to the decoration renderers by turning data points or index
 * pairs into pixel positions. The data set, bundle and properties are fetched through suppliers at
 * each call rather than held. getProperties reads the "transpose" flag into the horizontal
 * setting, and both position methods use it to swap x and y. getPointPosition finds the rendered
 * bar whose key matches the point's category and places the result at that bar's vertical
 * midpoint.
 */
package com.ibm.vida.vizbundles.common.rendering.decorations.data;

import com.ibm.vida.rave.bundles.data.waterfall.WaterfallDatum;
import com.ibm.vida.rave.core.geom.RaveRect;
import com.ibm.vida.rave.core.scales.AbstractScale;
import com.ibm.vida.vizbundles.common.rave2bundle.IRave2BundleWrapper;
import com.ibm.vida.vizbundles.common.rendering.decorations.DecorationError;
import com.ibm.vida.vizbundles.common.rendering.decorations.Helpers;
import com.ibm.vida.vizbundles.common.rendering.decorations.IProperties;
import com.ibm.vida.vizbundles.common.rendering.decorations.InvalidInputError;
import com.ibm.vida.vizbundles.common.rendering.decorations.PropertiesImpl;
import com.ibm.vida.vizbundles.common.rendering.decorations.Scale;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.IBaseLineData;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.IDataMarkerData;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.IDataPointMarkerData;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.IFreeMarkerData;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.IPolyLineData;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.ITrendLineData;
import com.ibm.vida.vizbundles.extensions.common.IPoint;
import com.ibm.vida.vizbundles.extensions.common.PointImpl;
import com.ibm.vipr.renderingservice.data.IRSDataPoint;
import com.ibm.vipr.renderingservice.data.IRSDataSet;
import com.ibm.vipr.renderingservice.data.IRSDatum;
import com.ibm.vipr.renderingservice.data.IRSSlot;
import com.ibm.vipr.renderingservice.data.IRSTuple;
import com.ibm.vipr.renderingservice.property.Font;
import com.ibm.vipr.renderingservice.property.IRSProperties;

import java.util.List;
import java.util.function.Supplier;

public class WaterfallDecorationsData extends Rave2BundleDecorationsData
		implements IBaseLineData, ITrendLineData, IPolyLineData, IDataMarkerData, IDataPointMarkerData, IFreeMarkerData {

	/**
	 * The constructor stores this without calling it; it is invoked on each position lookup.
	 */
	private final Supplier<IRSDataSet> resolveDataSet;
	private final Supplier<IRSProperties> resolveProperties;

	public WaterfallDecorationsData(Supplier<IRSDataSet> _resolveDataSet, Supplier<IRave2BundleWrapper> _resolveBundle,
			Supplier<IRSProperties> _resolveProperties, Supplier<RaveRect> _resolvePlotAreaBounds,
			Font _bundleFont) {

		super(_resolveBundle, _resolvePlotAreaBounds, _bundleFont);
		resolveDataSet = _resolveDataSet;
		resolveProperties = _resolveProperties;

	}

	@Override
	public IProperties getProperties() {
		IRSProperties properties = resolveProperties.get();
		PropertiesImpl props = createProperties(properties);

		// The cast expects "transpose" to hold a Boolean; that value decides whether the position
		// methods swap x and y.
		props.setHorizontal((Boolean) properties.getBoolean("transpose").getValue());

		return props;
	}

	@Override
	public IPoint getPointPosition(Scale _xScale, Scale _yScale, IRSDataPoint _dataPoint) throws DecorationError {
		// we just want to group by categories, so get the xposition of the category

		IRSDataSet dataSet = resolveDataSet.get();

		final String CATEGORIES_SLOT = "categories";
		IRSSlot categoriesSlot = dataSet.getSlot(CATEGORIES_SLOT);

		IRSDatum datum = _dataPoint.get(categoriesSlot);
		final IRSTuple xTuple = datum.asCat();

		//find the corresponding shape elt and its absolute values
		final WaterfallDatum result = new WaterfallDatum();
		// Visits every rendered element shape. A later match overwrites an earlier one, so the
		// last shape with the category key wins; with no match, result keeps its defaults.
		resolveBundle.get().getItemsByCssSelector("g.chart .element-shape")
				.each((context, data, index, groupIndex) -> {
					WaterfallDatum waterfallDatum = (WaterfallDatum) data;
					if(waterfallDatum.key().equals(xTuple.getKey())) {
						// Midpoint of the bar: half its absolute value above its base. For
						// example, base 40 and value 20 give 50.
						result.absoluteValue(waterfallDatum.absoluteValue() * 0.5 + waterfallDatum.base());
						result.category(waterfallDatum.key());
					}
				});

		AbstractScale<?, Object> xScale = _xScale.getScale();

		// On a categorical scale, the band start is shifted by half the range band to center on
		// the category. For example, band start 100 and band width 30 give 115.
		double x = _xScale.isCategorical() ?
				_xScale.getDoubleValue(result.category()) + xScale.rangeBand.getValue().doubleValue() * 0.5 :
				_xScale.getDoubleValue(result.category());

		double y = _yScale.getDoubleValue(result.absoluteValue());

		boolean isHorizontal = getProperties().isHorizontal();

		// When horizontal, the category coordinate becomes y and the value coordinate becomes x.
		return new PointImpl(!isHorizontal ? x : y, isHorizontal ? x : y);
	}

	@Override
	public IPoint getDataPosition(Scale _xScale, Scale _yScale, int[] _items)
			throws InvalidInputError, DecorationError {

		// Expects exactly two entries: the x index, then the y index.
		if(_items.length != 2) throw new InvalidInputError("dataMarker");

		AbstractScale<?, Object> xScale = _xScale.getScale();
		AbstractScale<?, Object> yScale = _yScale.getScale();

		List<Object> xDomain = xScale.domain();
		List<Object> yDomain = yScale.domain();
		// Rejects an x index outside the x domain before any lookup is made.
		if(!Helpers.indexInBounds(xDomain, _items[0])) throw new InvalidInputError("dataMarker");

		double x, y;

		// A categorical scale looks up the domain entry at the index and centers on its band. A
		// continuous scale passes the index itself to the scale as a data value.
		x = _xScale.isCategorical() ? _xScale.getDoubleValue(xDomain.get(_items[0])) + xScale.rangeBand.getValue().doubleValue()  * 0.5 :
				_xScale.getDoubleValue(Integer.valueOf(_items[0]));

		y = _yScale.isCategorical() ? _yScale.getDoubleValue(yDomain.get(_items[1])) + yScale.rangeBand.getValue().doubleValue() * 0.5
				: _yScale.getDoubleValue(Integer.valueOf(_items[1]));

		// getProperties fetches the properties again on each call, so orientation follows the
		// current "transpose" value.
		boolean isHorizontal = getProperties().isHorizontal();

		return new PointImpl(!isHorizontal ? x : y, isHorizontal ? x : y);
	}

}
