/*
 * Supplies line charts' decoration renderers with scales, properties, bounds, clip path and
 * positions in chart coordinates. Every getter resolves its supplier at call time, so nothing is
 * cached; only the clip path and font are fixed at construction. Data points are placed by reading
 * their category and value slots. Explicit markers are placed from a pair of indices. In both
 * cases each coordinate goes through the caller's x or y scale.
 */
package com.ibm.vida.vizbundles.common.rendering.decorations.data;

import com.ibm.vida.rave.core.geom.NodeRect;
import com.ibm.vida.rave.core.geom.RaveRect;
import com.ibm.vida.vizbundles.common.rendering.decorations.DecorationError;
import com.ibm.vida.vizbundles.common.rendering.decorations.IProperties;
import com.ibm.vida.vizbundles.common.rendering.decorations.IScales;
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
import com.ibm.vipr.renderingservice.api.IRSColor;
import com.ibm.vipr.renderingservice.data.IRSDataPoint;
import com.ibm.vipr.renderingservice.data.IRSDataSet;
import com.ibm.vipr.renderingservice.data.IRSDatum;
import com.ibm.vipr.renderingservice.data.IRSSlot;
import com.ibm.vipr.renderingservice.property.Font;
import com.ibm.vipr.renderingservice.property.IRSProperties;
import com.ibm.vipr.renderingservice.util.Bounds;

import java.util.function.Supplier;

/**
 * A class used for extracting data for decorations render for Line chart; these artifacts will be used by decoration
 * renderers.
 */
public class LineDecorationsData implements IBaseLineData, ITrendLineData, IPolyLineData, IDataMarkerData, IDataPointMarkerData, IFreeMarkerData {
	private final Supplier<IRSDataSet> resolveDataSet;
	private final Supplier<IScales> resolveScales;
	private final Supplier<IRSProperties> resolveProperties;
	private final Supplier<NodeRect> resolveCanvasSize;
	private final Supplier<RaveRect> resolvePlotAreaBounds;
	/**
	 * getClipPath returns this as given; unlike the bundle-based classes, it is not looked up from
	 * a scene node.
	 */
	private final String clipPath;
	private final Font bundleFont;

	public LineDecorationsData( final Supplier<IRSDataSet> _resolveDataSet, final Supplier<IScales> _resolveScales,
			final Supplier<IRSProperties> _resolveProperties,
			final Supplier<NodeRect> _resolveCanvasSize,
			final Supplier<RaveRect> _resolvePlotAreaBounds,
			final String _clipPath, final Font _bundleFont ) {
		this.resolveDataSet = _resolveDataSet;
		this.resolveScales = _resolveScales;
		this.resolveProperties = _resolveProperties;
		this.resolveCanvasSize = _resolveCanvasSize;
		this.resolvePlotAreaBounds = _resolvePlotAreaBounds;
		this.clipPath = _clipPath;
		this.bundleFont = _bundleFont;
	}

	/** {@inheritDoc} */
	@Override
	public IScales getScales() {
		return this.resolveScales.get();
	}

	/** {@inheritDoc} */
	@Override
	public IProperties getProperties() {
		final IRSProperties properties = this.resolveProperties.get();
		// Line charts are always reported as vertical, so no orientation property is read.
		final boolean isHorizontal = false;
		final IRSColor backgroundColor = properties.getColor( "backgroundColor" ).getValue();

		// Both label flags are auto-unboxed from the property values, so a null value fails here.
		// By contrast, createProperties in the bundle-based base falls back to false when a
		// property is absent.
		final boolean hasSpaceOnXAxis = properties.getBoolean( "itemAxis.ticks.labels.visible" ).getValue();
		final boolean hasSpaceOnYAxis = properties.getBoolean( "valueAxis.ticks.labels.visible" ).getValue();

		return new PropertiesImpl( isHorizontal, backgroundColor, hasSpaceOnXAxis, hasSpaceOnYAxis, bundleFont );
	}

	/** {@inheritDoc} */
	@Override
	public Bounds getPlotAreaBounds() {
		final RaveRect rect = this.resolvePlotAreaBounds.get();
		// Copies the plot rectangle's x, y, width and height unchanged: a plot area at (30, 10)
		// sized 400 by 300 becomes bounds with those same four numbers.
		return Bounds.fromXYWH( rect.x, rect.y, rect.width, rect.height );
	}

	/** {@inheritDoc} */
	@Override
	public String getClipPath() {
		return this.clipPath;
	}

	/** {@inheritDoc} */
	@Override
	public Bounds getCanvasSize() {
		final NodeRect rect = this.resolveCanvasSize.get();
		// The canvas rectangle is given as left/top rather than x/y, but it maps to the same
		// Bounds form.
		return Bounds.fromXYWH( rect.left, rect.top, rect.width, rect.height );
	}

	/** {@inheritDoc} */
	@Override
	public IPoint getPointPosition( final Scale _xScale, final Scale _yScale, final IRSDataPoint _dataPoint ) throws DecorationError {
		final String CATEGORIES_SLOT = "categories";
		final String VALUES_SLOT = "values";
		final IRSDataSet dataSet = resolveDataSet.get();
		// The slot names are fixed, so the data set must provide "categories" and "values" slots
		// for the datum lookups below.
		final IRSSlot categoriesSlot = dataSet.getSlot( CATEGORIES_SLOT );
		final IRSSlot valuesSlot = dataSet.getSlot( VALUES_SLOT );

		final IRSDatum xVal = _dataPoint.get( categoriesSlot );
		final IRSDatum yVal = _dataPoint.get( valuesSlot );
		// Both datums go straight through their scales with no orientation swap.
		final double x = _xScale.getScaleValue( xVal );
		final double y = _yScale.getScaleValue( yVal );

		return new PointImpl( x, y );
	}

	/** {@inheritDoc} */
	@Override
	public IPoint getDataPosition( final Scale _xScale, final Scale _yScale, final int[] _items ) throws InvalidInputError, DecorationError {
		// Exactly two items are accepted: the category index, then the value index. A third,
		// secondary-axis entry, which the composite chart allows, is rejected here.
		if ( _items.length != 2 ) {
			throw new InvalidInputError( "dataMarker" );
		}

		// Each index goes through its own scale: items {2, 7} place the marker at the x-scale
		// value of 2 and the y-scale value of 7.
		final double x = _xScale.getScaleValue( _items[ 0 ] );
		final double y = _yScale.getScaleValue( _items[ 1 ] );

		return new PointImpl( x, y );
	}
}
