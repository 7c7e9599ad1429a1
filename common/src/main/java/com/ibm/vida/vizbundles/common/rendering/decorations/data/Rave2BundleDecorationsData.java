/*
 * Shared base for bundle-backed decoration data. It resolves scales and canvas size from the chart
 * bundle wrapper, plot bounds from their own supplier, and the clip path from the scene node that
 * a CSS selector matches. Subclasses may replace that selector in their constructors and build
 * their properties on createProperties. Protected helpers pull numeric values, category indices
 * and category keys out of a data point's slot. They return null or -1 when the datum is not of
 * the expected kind.
 */
package com.ibm.vida.vizbundles.common.rendering.decorations.data;

import com.ibm.vida.rave.core.geom.RaveRect;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.vizbundles.common.rave2bundle.IRave2BundleWrapper;
import com.ibm.vida.vizbundles.common.rendering.decorations.IChartData;
import com.ibm.vida.vizbundles.common.rendering.decorations.IChartProperties;
import com.ibm.vida.vizbundles.common.rendering.decorations.IPlotArea;
import com.ibm.vida.vizbundles.common.rendering.decorations.IScales;
import com.ibm.vida.vizbundles.common.rendering.decorations.PropertiesImpl;
import com.ibm.vida.vizbundles.common.rendering.decorations.ScalesImpl;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.IFreeMarkerData;
import com.ibm.vipr.renderingservice.api.IRSColor;
import com.ibm.vipr.renderingservice.data.IRSDataPoint;
import com.ibm.vipr.renderingservice.data.IRSDatum;
import com.ibm.vipr.renderingservice.data.IRSSlot;
import com.ibm.vipr.renderingservice.data.IRSTuple;
import com.ibm.vipr.renderingservice.data.IRSValue;
import com.ibm.vipr.renderingservice.data.RSDataItemType;
import com.ibm.vipr.renderingservice.data.RSValueType;
import com.ibm.vipr.renderingservice.property.Font;
import com.ibm.vipr.renderingservice.property.IRSBooleanProperty;
import com.ibm.vipr.renderingservice.property.IRSProperties;
import com.ibm.vipr.renderingservice.util.Bounds;

import java.util.function.Supplier;

/**
 * A class used for extracting data for decorations render; these artifacts will be used by decoration renderers. It 
 * includes all the common functionality that is re-used across decoration extraction.
 */
public abstract class Rave2BundleDecorationsData implements IChartData, IPlotArea, IChartProperties, IFreeMarkerData {
	/**
	 * Protected so subclasses can reach the bundle directly; it is resolved on each use rather
	 * than stored.
	 */
	protected final Supplier<IRave2BundleWrapper> resolveBundle;
	private final Supplier<RaveRect> resolvePlotAreaBounds;
	/**
	 * Non-final so a subclass constructor can replace the ".content" default set below.
	 */
	protected String clipPathCSSSelector;
	private Font bundleFont;

	public Rave2BundleDecorationsData( final Supplier<IRave2BundleWrapper> _resolveBundle, final Supplier<RaveRect> _resolvePlotAreaBounds, final Font _bundleFont ) {
		this.resolveBundle = _resolveBundle;
		this.resolvePlotAreaBounds = _resolvePlotAreaBounds;
		this.clipPathCSSSelector = ".content";
		this.bundleFont = _bundleFont;
	}

	protected Number getDataPointValue( final IRSDataPoint _dataPoint, final IRSSlot _slot ) {
		final IRSDatum datum = _dataPoint.get( _slot );

		// Only a continuous numeric datum with a value yields a number. Categorical datums,
		// non-numeric values and null values all return null, so callers must check for null.
		if ( datum.getType() == RSDataItemType.Cont ) {
			final IRSValue rsValue = datum.asCont();
			if ( rsValue.getValueType() == RSValueType.Numeric && rsValue.getValue() != null ) {
				final Number val = ( Number ) rsValue.getValue();
				return val;
			}
		}
		return null;
	}

	protected int getDataPointIndex( final IRSDataPoint _dataPoint, final IRSSlot _slot ) {
		final IRSDatum datum = _dataPoint.get( _slot );

		// Only categorical datums carry a tuple index; any other datum type returns -1.
		if ( datum.getType() == RSDataItemType.Cat ) {
			final IRSTuple rsTuple = datum.asCat();
			return rsTuple.getIndex();
		}
		return -1;
	}

	protected String getDataPointKey( final IRSDataPoint _dataPoint, final IRSSlot _slot ) {
		final IRSDatum datum = _dataPoint.get( _slot );

		// Follows the same rule as getDataPointIndex, but returns null instead of -1 for a
		// non-categorical datum.
		if ( datum.getType() == RSDataItemType.Cat ) {
			final IRSTuple rsTuple = datum.asCat();
			return rsTuple.getKey();
		}
		return null;
	}

	public PropertiesImpl createProperties( final IRSProperties _properties ) {
		// The background colour property is read without a null check. The two axis-label flags
		// default to false when their properties are absent.
		final IRSColor backgroundColor = _properties.getColor( "backgroundColor" ).getValue();
		final IRSBooleanProperty xAxisProp = _properties.getBoolean( "itemAxis.ticks.labels.visible" );
		final boolean hasSpaceOnXAxis = xAxisProp != null ? xAxisProp.getValue().booleanValue() : false;
		final IRSBooleanProperty yAxisProp = _properties.getBoolean( "valueAxis.ticks.labels.visible" );
		final boolean hasSpaceOnYAxis = yAxisProp != null ? yAxisProp.getValue().booleanValue() : false;

		// Orientation starts as false; the composite subclass overrides it afterwards.
		return new PropertiesImpl( false, backgroundColor, hasSpaceOnXAxis, hasSpaceOnYAxis, bundleFont );
	}

	/** {@inheritDoc} */
	@Override
	public IScales getScales() {
		final IRave2BundleWrapper bundleWrapper = this.resolveBundle.get();
		return new ScalesImpl( bundleWrapper );
	}

	/** {@inheritDoc} */
	@Override
	public String getClipPath() {
		final IRave2BundleWrapper bundleWrapper = this.resolveBundle.get();
		// Finds the node matched by the current selector and returns its clip-path attribute. The
		// cast expects that attribute to be stored as a String.
		final SceneNode node = bundleWrapper.getItemsByCssSelector( this.clipPathCSSSelector ).node();
		return ( String ) node.getAttribute( "clip-path" );
	}

	/** {@inheritDoc} */
	@Override
	public Bounds getPlotAreaBounds() {
		final RaveRect rect = this.resolvePlotAreaBounds.get();
		return Bounds.fromXYWH( rect.x, rect.y, rect.width, rect.height );
	}

	/** {@inheritDoc} */
	@Override
	public Bounds getCanvasSize() {
		final IRave2BundleWrapper bundleWrapper = resolveBundle.get();
		return bundleWrapper.getSize();
	}
}
