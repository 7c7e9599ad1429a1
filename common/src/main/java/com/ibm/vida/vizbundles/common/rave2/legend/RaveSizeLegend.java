/*
 * Builds a size legend for a continuous encoding and keeps two Rave implementations side by side:
 * a nested size legend and a swatch-style range legend. getRaveImpl chooses between them on each
 * call from mode, which starts as the swatch mode, so a mode change applies to every later render,
 * size and property call. Both are built from the encoding's domain minimum and maximum, with a
 * linear scale mapping that span to sizes 100 to 900. Fill color only affects the swatch legend
 * and stroke color only the nested one. Orientation is pushed to both, so switching mode keeps the
 * chosen orientation.
 */
package com.ibm.vida.vizbundles.common.rave2.legend;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.scales.AbstractScale;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.ext.legend.AbstractLegend;
import com.ibm.vida.rave.ext.legend.size.NestedSizeLegend;
import com.ibm.vida.rave.ext.legend.swatch.SwatchLegend;
import com.ibm.vipr.renderingservice.api.IRSColor;
import com.ibm.vipr.renderingservice.api.IRSContEncoding;
import com.ibm.vipr.renderingservice.data.IRSContDataItem;
import com.ibm.vipr.renderingservice.data.RSFormatKind;
import com.ibm.vipr.renderingservice.util.ColorUtil;

import java.util.Arrays;

public class RaveSizeLegend extends RaveLegend {
	/**
	 * getRaveImpl compares mode against this value only; any other string selects the nested
	 * legend.
	 */
	public static final String MODE_SWATCH = "categorical";
	public static final String MODE_NESTED = "nested";
	
	private static final int MIN_SWATCH_SIZE = 10;
	private static final int MAX_SWATCH_SIZE = 30;
    	
	/**
	 * Maps the domain's minimum to 100 and maximum to 900 linearly; for a domain of 0 to 10, the
	 * value 5 maps to 500.
	 */
	protected static AbstractScale<Object, Object> _createLinearScale(final IRSContEncoding _encoding) {
		return (AbstractScale<Object, Object>) Rave.scale.linear()
				                      .domain(Arrays.<Object>asList(_encoding.getDomain().getMin(), _encoding.getDomain().getMax()))
				                      .range(Arrays.<Object>asList(100, 900));
	}
	
	/**
	 * Pairs the domain minimum and maximum with 100 and 900 by position in an ordinal scale rather
	 * than interpolating.
	 */
	protected static AbstractScale<Object, Object> _createSwatchScale(final IRSContEncoding _encoding) {
		return (AbstractScale<Object, Object>) Rave.scale.ordinal()
				                      .domain(Arrays.<Object>asList(_encoding.getDomain().getMin(), _encoding.getDomain().getMax()))
				                      .range(Arrays.<Object>asList(100, 900));
	}

	/**
	 * Falls back to an empty label when the encoding's ref is not a continuous data item,
	 * including null.
	 */
	protected static ValueFunction<SceneNode, String> _createLabelFunction(final IRSContEncoding _encoding) {
		return new ValueFunction<SceneNode, String>() {
			public String getValue(SceneNode context, Object data, int index, int groupIndex) {
				if (_encoding.getRef() instanceof IRSContDataItem) {
					IRSContDataItem item = (IRSContDataItem)_encoding.getRef();
					return item.getFormatter(RSFormatKind.Label).format(data);
				} else {
					return "";
				}
			}
		};
	}
	
	protected static IRSColor defaultStrokeColor = ColorUtil.Named.black.color;
	protected static IRSColor defaultFillColor = ColorUtil.Named.gray.color;
	
	/**
	 * Field initializers run before the constructor body, so create already sees these defaults.
	 */
	protected IRSColor fillColor = defaultFillColor;
	protected IRSColor strokeColor = defaultStrokeColor;
	protected NestedSizeLegend nestedLegend;
	protected SwatchLegend swatchLegend;
	protected IRSContEncoding encoding;
	protected String mode = "categorical";
	
	public RaveSizeLegend(IRSContEncoding _encoding) {
		create(_encoding);
	}
	
	public IRSColor fillColor() {
		return fillColor;
	}
	
	/**
	 * Rebuilds the swatch legend's scale with the new color as its only range entry; it reads
	 * encoding, so it is only usable after construction. The nested legend is left unchanged.
	 */
	public RaveSizeLegend fillColor(IRSColor _fillColor) {
		fillColor = _fillColor;
		swatchLegend.scale((AbstractScale<Object, Object>) Rave.scale.ordinal()
				                   .domain(Arrays.<Object>asList(encoding.getDomain().getMin(), encoding.getDomain().getMax()))
				                   .range(Arrays.<Object>asList(fillColor.toString())));
		return this;
	}
	
	public IRSColor strokeColor() {
		return strokeColor;
	}
	
	/**
	 * Only the nested legend's shape border receives this color.
	 */
	public RaveSizeLegend strokeColor(IRSColor _fillColor) {
		strokeColor = _fillColor;
		nestedLegend.shapeBorderColor(strokeColor);
		return this;
	}
	
	/**
	 * Must not be null, since getRaveImpl calls equals on it.
	 */
	public RaveSizeLegend mode(String _mode) {
		mode = _mode;
		return this;
	}

	@Override
	public AbstractLegend<?> getRaveImpl() {
		return mode.equals(MODE_SWATCH) ? swatchLegend : nestedLegend;
	}

	@Override
	public double getUsedSize() {
		return getRaveImpl().getUsedSize();
	}

	protected void create(IRSContEncoding _encoding) {
		// Stored so fillColor can rebuild the swatch scale from the same domain later.
		encoding = _encoding;
		nestedLegend = new NestedSizeLegend()
	        .scale(_createLinearScale(_encoding))
	        .title(_encoding.getCaption())
	        .labelFormat(_createLabelFunction(_encoding))
            .shapeBorderColor(strokeColor)
            .titleAlignment("start")
	        .titleInsets(titleInsets)
	        .titleFontStyle(titleStyle)
	        .entryFontStyle(entryStyle);
			
		// The range legend is laid out as a 2 by 2 grid of circles, all filled with the single
		// fill color.
		swatchLegend = new VidaSizeRangeLegendImpl()
		        .subCaption(_encoding.getSubCaption())
		        .labelPadding(8)
		        .columns(2)
		        .rows(2)
	        	.labelFormat(_createLabelFunction(_encoding))
	        	.scale((AbstractScale<Object, Object>) Rave.scale.ordinal()
	        			                   .domain(Arrays.<Object>asList(_encoding.getDomain().getMin(), _encoding.getDomain().getMax()))
	        			                   .range(Arrays.<Object>asList(fillColor.toString())))
				.shape("circle")
				.title(_encoding.getCaption())
				.titleAlignment("start")
		        .titleInsets(titleInsets)
		        .titleFontStyle(titleStyle)
		        .entryFontStyle(entryStyle);
		// Set after the chain so swatch sizes follow the same linear 100 to 900 mapping as the
		// nested legend.
		swatchLegend.swatchSize(_createLinearScale(_encoding));
	}
	
	@Override
	public ILegend setOrientation(LegendOrientation _orientation) {
		super.setOrientation(_orientation);
		if (nestedLegend != null) {
			nestedLegend.orient(_orientation.getName());
		}
		if (swatchLegend != null) {
			swatchLegend.orient(_orientation.getName());
		}
		return this;
	}	
}
