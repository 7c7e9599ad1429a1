/*
 * Builds a categorical swatch legend from a categorical encoding. Each encoding entry is itself a
 * domain value, so the color scale, the label function and the symbol shape all receive entries as
 * data and read their color, caption and shape from them. The legend reports itself visible only
 * when the encoding has more than one entry. Swatch area is derived from the entry font size when
 * the legend draws, so a font change made before render also resizes the swatches.
 */
package com.ibm.vida.vizbundles.common.rave2.legend;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.scales.AbstractScale;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.core.svg.Symbol;
import com.ibm.vida.rave.ext.legend.AbstractLegend;
import com.ibm.vida.rave.ext.legend.swatch.SwatchLegend;
import com.ibm.vipr.renderingservice.api.IRSCatEncoding;
import com.ibm.vipr.renderingservice.api.IRSCatEncodingEntry;
import com.ibm.vipr.renderingservice.property.Length;

import java.util.ArrayList;
import java.util.List;

public class RaveSwatchLegend extends RaveLegend {
	/**
	 * Entries and their color strings are added in the same order, so each entry maps to its own
	 * color.
	 */
	protected static AbstractScale<Object, Object> _createSwatchScale(final IRSCatEncoding _encoding) {
		List<Object> colors = new ArrayList<>();
		List<Object> labels = new ArrayList<>();
		for (IRSCatEncodingEntry e : _encoding.getEntries()) {
			labels.add(e);
			colors.add(e.getColor().toString());
		}
		return (AbstractScale<Object, Object>) Rave.scale.ordinal().domain(labels).range(colors);
	}
	
	protected static ValueFunction<SceneNode, String> _createLabelFunction() {
		return new ValueFunction<SceneNode, String>() {
			public String getValue(SceneNode context, Object data, int index, int groupIndex) {
				// The cast holds because the scale's domain holds only encoding entries.
				IRSCatEncodingEntry e = (IRSCatEncodingEntry) data;
				return e.getCaption();
			}
		};
	}
	
	/**
	 * Used when no entry font size is set, giving a swatch size of 11 × 11 = 121.
	 */
	protected static int defaultSwatchSize = 11;
	
	protected final IRSCatEncoding encoding;
	protected SwatchLegend raveLegend;
	
	public RaveSwatchLegend(IRSCatEncoding _encoding) {
		encoding = _encoding;
		create(_encoding);
	}
	
	@Override
	public boolean isVisible() {
		// Zero or one entry hides the legend.
		return encoding.getEntries().size() > 1;
	}
	
	@Override
	public AbstractLegend<?> getRaveImpl() {
		return raveLegend;
	}

	@Override
	public double getUsedSize() {
		return getRaveImpl().getUsedSize();
	}

	@Override
	public ILegend setOrientation(LegendOrientation _orientation) {
		super.setOrientation(_orientation);
		if (raveLegend != null) {
			raveLegend.orient(_orientation.getName());
		}
		return this;
	}

	protected void create(IRSCatEncoding _encoding) {
		// Starts vertical; setOrientation replaces this orientation later.
		raveLegend = new SwatchLegend()
		        .labelPadding(2.5)
		        .columns(0)  
		        .rows(0)
		        .labelFormat(_createLabelFunction())
		        .scale(_createSwatchScale(_encoding))
				.orient("vertical")
				.swatchSize(swatchSize())
				.shape(_createSymbol())
				.title(_encoding.getCaption())
				.titleAlignment("start")
				.wrapLabels(false)
		        .titleInsets(this.titleInsets)
		        .entryInsets(this.entryInsets)
		        .insets(this.legendInsets);
	}
	
	/**
	 * The symbol type is chosen per entry from its shape value.
	 */
	protected Symbol _createSymbol() {
		return Rave.svg.symbol().type(new ValueFunction<Object, String>() {
			public String getValue(Object context, Object data, int index, int groupIndex) {
				IRSCatEncodingEntry e = (IRSCatEncodingEntry) data;
				return e.getShape();
			}
		});
	}
	
	/**
	 * Reads entryStyle on every call, so it reflects the latest font call. The size is the square
	 * of the font size in pixels: a 20px entry font gives 400.
	 */
	private ValueFunction<Object, Object> swatchSize() {
		return new ValueFunction<Object, Object>() {
			@Override
			public Double getValue(Object context, Object data, int index, int groupIndex) {
				if(entryStyle != null && entryStyle.get("font-size") != null) {
					Length fontSize = Length.parse(entryStyle.get("font-size").toString());
					double fontSizePx = fontSize.calculatePx(100, 10);
					return fontSizePx * fontSizePx;
				} else {
					return (double) (defaultSwatchSize * defaultSwatchSize);
				}
			}
		};
	}
}
