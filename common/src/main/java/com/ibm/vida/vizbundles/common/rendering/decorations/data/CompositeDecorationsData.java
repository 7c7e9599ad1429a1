/*
 * Supplies composite (column plus line) charts' decoration renderers with properties and
 * data-point positions. It builds on the shared bundle-backed base for scales, clip path and
 * bounds. Properties are resolved again on every call, so results follow the chart state at call
 * time. getDataPosition calls getScales and getProperties, so both suppliers must resolve whenever
 * a marker is placed.
 */
package com.ibm.vida.vizbundles.common.rendering.decorations.data;

import com.ibm.vida.rave.core.geom.RaveRect;
import com.ibm.vida.vizbundles.common.rave2bundle.IRave2BundleWrapper;
import com.ibm.vida.vizbundles.common.rendering.decorations.DecorationError;
import com.ibm.vida.vizbundles.common.rendering.decorations.IProperties;
import com.ibm.vida.vizbundles.common.rendering.decorations.InvalidInputError;
import com.ibm.vida.vizbundles.common.rendering.decorations.PropertiesImpl;
import com.ibm.vida.vizbundles.common.rendering.decorations.Scale;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.IBaseLineData;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.IDataMarkerData;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.IFreeMarkerData;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.IPolyLineData;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.ITrendLineData;
import com.ibm.vida.vizbundles.extensions.common.IPoint;
import com.ibm.vida.vizbundles.extensions.common.PointImpl;
import com.ibm.vipr.renderingservice.data.IRSDataSet;
import com.ibm.vipr.renderingservice.property.Font;
import com.ibm.vipr.renderingservice.property.IRSBooleanProperty;
import com.ibm.vipr.renderingservice.property.IRSProperties;

import java.util.function.Supplier;

/**
 * A class used for extracting data for decorations render for Composite charts; these artifacts will
 * be used by decoration renderers.
 */
public class CompositeDecorationsData extends Rave2BundleDecorationsData implements IBaseLineData, ITrendLineData, IPolyLineData, IDataMarkerData, IFreeMarkerData {
	private final Supplier<IRSDataSet> resolveDataSet;
	private final Supplier<IRSProperties> resolveProperties;

	public CompositeDecorationsData( final Supplier<IRSDataSet> _resolveDataSet, final Supplier<IRave2BundleWrapper> _resolveBundle, final Supplier<IRSProperties> _resolveProperties, final Supplier<RaveRect> _resolvePlotAreaBounds, final Font _bundleFont ) {
		super( _resolveBundle, _resolvePlotAreaBounds, _bundleFont );
		this.resolveDataSet = _resolveDataSet;
		this.resolveProperties = _resolveProperties;
		// This runs after the base constructor has set ".content", so composite charts read their
		// clip path from the ".content1" node instead.
		this.clipPathCSSSelector = ".content1";
	}

	/** {@inheritDoc} */
	@Override
	public IProperties getProperties() {
		final IRSProperties properties = this.resolveProperties.get();
		
		// Starts from the base properties (background colour, both axis-label flags, not
		// horizontal), then overrides only the value-axis flags and the orientation below.
		final PropertiesImpl props = createProperties( properties );

		final IRSBooleanProperty yAxisProp = properties.getBoolean( "valueAxis.column.ticks.labels.visible" );
		final IRSBooleanProperty y2AxisProp = properties.getBoolean( "valueAxis.line.ticks.labels.visible" );

		// Each value axis has its own label-visibility property. When one is absent, the flag from
		// createProperties is kept, so the generic value-axis setting still applies.
		props.setHasSpaceOnYAxis( yAxisProp != null ? yAxisProp.getValue().booleanValue() : props.hasSpaceOnYAxis() );
		props.setHasSpaceOnY2Axis( y2AxisProp != null ? y2AxisProp.getValue().booleanValue() : props.hasSpaceOnY2Axis() );

		// Orientation is the negation of the vertical-bar flag. Unlike the axis flags, this
		// property is read without a null check.
		props.setHorizontal( !properties.getBoolean( "bar.direction.vertical" ).getValue().booleanValue() );

		return props;
	}

	/** {@inheritDoc} */
	@Override
	public IPoint getDataPosition( final Scale _xScale, final Scale _yScale, final int[] _items ) throws InvalidInputError, DecorationError {
		final Scale y2Scale = getScales().getY2Scale();

		// Items are the category index, the primary value index and an optional secondary value
		// index. Fewer than two entries cannot place a marker.
		if ( _items.length < 2 ) {
			throw new InvalidInputError( "dataMarker" );
		}

		final double x = _xScale.getScaleValue( _items[ 0 ] );

		double y = 0;

		// A negative primary index selects the secondary axis. For example, items {3, -1, 5} take
		// y from the y2 scale at 5. Items {3, -1}, or a missing y2 scale, leave y at 0.
		if ( _items[ 1 ] >= 0 ) {
			y = _yScale.getDoubleValue( _items[ 1 ] );
		}
		else if ( _items.length > 2 && _items[ 2 ] >= 0 && y2Scale != null ) {
			y = y2Scale.getDoubleValue( _items[ 2 ] );
		}

		// The local flag is true when the chart is not horizontal, and then the point is (x, y).
		// For a horizontal chart the coordinates swap, so x 40 and y 120 become (120, 40).
		final boolean isHorizontal = !getProperties().isHorizontal();
		
		return new PointImpl( isHorizontal ? x : y, !isHorizontal ? x : y );
	}

	/**
	 * Is an extra property (swapLineColumn) specified that switches the axis and series
	 */
	public boolean axisIsSwitched() {
		final IRSProperties properties = this.resolveProperties.get();
		return properties.getBoolean("swapLineColumn").getValue().booleanValue();
	}
}
