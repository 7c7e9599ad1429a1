/*
 * Supplies radar charts' decoration renderers with polar positions converted to Cartesian points.
 * Values on the x scale act as angles and values on the y scale act as radii. Every position
 * method passes through getCoordinate, which turns each angle-radius pair into a point. The
 * baseline helpers produce one point per category in the x domain, forming a ring at one radius.
 * That ring is empty when the requested value falls outside the allowed range. Scales are rebuilt
 * from the bundle on each call, and the properties carry no orientation or axis-space flags.
 */
package com.ibm.vida.vizbundles.common.rendering.decorations.data;

import com.ibm.vida.vizbundles.common.rave2bundle.IRave2BundleWrapper;
import com.ibm.vida.vizbundles.common.rendering.decorations.DecorationError;
import com.ibm.vida.vizbundles.common.rendering.decorations.IProperties;
import com.ibm.vida.vizbundles.common.rendering.decorations.IScales;
import com.ibm.vida.vizbundles.common.rendering.decorations.InvalidInputError;
import com.ibm.vida.vizbundles.common.rendering.decorations.PropertiesImpl;
import com.ibm.vida.vizbundles.common.rendering.decorations.Scale;
import com.ibm.vida.vizbundles.common.rendering.decorations.ScalesImpl;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.IBaseLineRadarData;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.IDataMarkerData;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.IDataPointMarkerData;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.IFreeMarkerData;
import com.ibm.vida.vizbundles.extensions.common.IPoint;
import com.ibm.vida.vizbundles.extensions.common.PointImpl;
import com.ibm.vipr.renderingservice.api.IRSColor;
import com.ibm.vipr.renderingservice.data.IRSDataPoint;
import com.ibm.vipr.renderingservice.data.IRSDataSet;
import com.ibm.vipr.renderingservice.data.IRSDatum;
import com.ibm.vipr.renderingservice.data.IRSSlot;
import com.ibm.vipr.renderingservice.data.RSFormatKind;
import com.ibm.vipr.renderingservice.property.Font;
import com.ibm.vipr.renderingservice.property.IRSProperties;
import com.ibm.vipr.renderingservice.util.Bounds;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

public class RadarDecorationsData implements IBaseLineRadarData, IDataMarkerData, IDataPointMarkerData, IFreeMarkerData {
	private final Supplier<IRSDataSet> resolveDataSet;
	private final Supplier<IRave2BundleWrapper> resolveBundle;
	private final Supplier<IRSProperties> resolveProperties;
	private final Font bundleFont;

	public RadarDecorationsData( final Supplier<IRSDataSet> _resolveDataSet, final Supplier<IRave2BundleWrapper> _resolveBundle, final Supplier<IRSProperties> _resolveProperties, final Font _bundleFont ) {
		this.resolveDataSet = _resolveDataSet;
		this.resolveBundle = _resolveBundle;
		this.resolveProperties = _resolveProperties;
		this.bundleFont = _bundleFont;
	}

	/** {@inheritDoc} */
	@Override
	public List< IPoint > getRelativeCoordinates( final Scale _xScale, final Scale _yScale, final double _relativeValue ) {
		final ArrayList< IPoint > coordinates = new ArrayList<>();

		// Relative values are fractions of the value domain. Anything outside 0 to 1 yields an
		// empty list, so callers get no ring rather than an error.
		if ( _relativeValue > 1 || _relativeValue < 0 ) {
			return coordinates;
		}

		final List< Object > xDomain = _xScale.getScale().domain();
		final List< Object > yDomain = _yScale.getScale().domain();

		// The domain entries are cast to double, so they must be boxed Double values. The fraction
		// is taken of the domain span without adding its start: domain [20, 120] with 0.5 gives
		// 50, not 70.
		final double value = ( ( double ) yDomain.get( 1 ) - ( double ) yDomain.get( 0 ) ) * _relativeValue;
		final double v2 = _yScale.getDoubleValue( value );

		// Produces one point per category, in domain order, all at the same radius v2; a
		// five-category domain gives a five-point ring.
		for ( final Object _item : xDomain ) {
			final double v1 = _xScale.getDoubleValue( _item );
			coordinates.add( getCoordinate( v1, v2 ) );
		}

		return coordinates;
	}

	/** {@inheritDoc} */
	@Override
	public List< IPoint > getAbsoluteCoordinates( final Scale _xScale, final Scale _yScale, final double _absoluteValue ) {
		final ArrayList< IPoint > coordinates = new ArrayList<>();

		final List< Object > xDomain = _xScale.getScale().domain();
		final List< Object > yDomain = _yScale.getScale().domain();

		// Because the search starts at 0, the upper bound is never below 0. For domain [0, 80], a
		// value of 90 returns an empty list, while 80 or any smaller value, including a negative
		// one, is plotted.
		double maxValue = 0;
		for ( final Object _item : yDomain ) {
			maxValue = Math.max( maxValue, ( double ) _item );
		}

		if ( _absoluteValue > maxValue ) {
			return coordinates;
		}

		for ( final Object _item : xDomain ) {
			final double v1 = _xScale.getDoubleValue( _item );
			// The radius does not depend on the item, so every point in the ring lies at the same
			// distance.
			final double v2 = _yScale.getDoubleValue( _absoluteValue );
			coordinates.add( getCoordinate( v1, v2 ) );
		}

		return coordinates;
	}

	private IPoint getCoordinate( final double _v1, final double _v2 ) {
		// The angle is measured from the vertical axis toward positive x: angle 0 with radius 10
		// gives (0, 10), and angle π/2 gives about (10, 0).
		final double x = _v2 * Math.sin( _v1 );
		final double y = _v2 * Math.cos( _v1 );

		return new PointImpl( x, y );
	}

	/** {@inheritDoc} */
	@Override
	public IScales getScales() {
		final IRave2BundleWrapper bundleWrapper = this.resolveBundle.get();
		// Wraps the current bundle in a new ScalesImpl on every call, so scales are not cached.
		return new ScalesImpl( bundleWrapper );
	}

	/** {@inheritDoc} */
	@Override
	public IProperties getProperties() {
		final IRSProperties properties = this.resolveProperties.get();
		final boolean isHorizontal = false; //There is no horizontal radar chart
		final IRSColor backgroundColor = properties.getColor( "backgroundColor" ).getValue();

		final boolean hasSpaceOnXAxis = false; // It doesn't make sense to have these flags on a radar chart since the decorations cannot be
		// plotted with respect to these flags.
		final boolean hasSpaceOnYAxis = false;

		return new PropertiesImpl( isHorizontal, backgroundColor, hasSpaceOnXAxis, hasSpaceOnYAxis, bundleFont );
	}

	/** {@inheritDoc} */
	@Override
	public String getClipPath() {
		//No need for clipping path for radar charts
		return "";
	}

	/** {@inheritDoc} */
	@Override
	public Bounds getCanvasSize() {
		final IRave2BundleWrapper bundleWrapper = resolveBundle.get();
		return bundleWrapper.getSize();
	}

	/** {@inheritDoc} */
	@Override
	public IPoint getPointPosition( final Scale _xScale, final Scale _yScale, final IRSDataPoint _dataPoint ) throws DecorationError {
		final String CATEGORIES_SLOT = "categories";
		final String VALUES_SLOT = "values";
		final IRSDataSet dataSet = resolveDataSet.get();
		final IRSSlot categoriesSlot = dataSet.getSlot( CATEGORIES_SLOT );
		final IRSSlot valuesSlot = dataSet.getSlot( VALUES_SLOT );

		final IRSDatum xVal = _dataPoint.get( categoriesSlot );
		final IRSDatum yVal = _dataPoint.get( valuesSlot );
		// The category datum becomes its label caption before scaling, so the x scale is looked up
		// by category label; the value datum is scaled directly.
		final double v1 = _xScale.getDoubleValue( xVal.asCat().getCaption( RSFormatKind.Label ) );
		final double v2 = _yScale.getScaleValue( yVal );

		return getCoordinate( v1, v2 );
	}

	/** {@inheritDoc} */
	@Override
	public IPoint getDataPosition( final Scale _xScale, final Scale _yScale, final int[] _items ) throws InvalidInputError, DecorationError {
		// Uses the same two-index rule as the line chart: the category index gives the angle and
		// the value index gives the radius.
		if ( _items.length != 2 ) {
			throw new InvalidInputError( "dataMarker" );
		}

		final int xCat = _items[ 0 ];
		final int yCont = _items[ 1 ];

		final double v1 = _xScale.getScaleValue( xCat );
		final double v2 = _yScale.getScaleValue( yCont );

		return getCoordinate( v1, v2 );
	}
}
