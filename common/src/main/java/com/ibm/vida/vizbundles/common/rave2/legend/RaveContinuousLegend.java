/*
 * Builds a continuous color legend from a continuous encoding. The encoding's color stops become a
 * linear scale from stop values to color strings, and entry labels come from the encoding's
 * data-item label formatter. The constructor calls create at once, after the base constructor has
 * already set up the title insets and font styles it passes on. setOrientation then sizes the
 * color bar from barWidth, so the bar size only changes when orientation is set.
 */
package com.ibm.vida.vizbundles.common.rave2.legend;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.geom.Dim;
import com.ibm.vida.rave.core.scales.AbstractScale;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.ext.legend.AbstractLegend;
import com.ibm.vida.rave.ext.legend.continuous.ContinuousLegend;
import com.ibm.vipr.renderingservice.api.IRSColorStop;
import com.ibm.vipr.renderingservice.api.IRSContEncoding;
import com.ibm.vipr.renderingservice.data.IRSContDataItem;
import com.ibm.vipr.renderingservice.data.RSFormatKind;

import java.util.ArrayList;
import java.util.List;

public class RaveContinuousLegend extends RaveLegend {
	/**
	 * Stops are read in order, so the i-th stop value in the domain pairs with the i-th color in
	 * the range; an encoding with no stops yields an empty domain and range.
	 */
	protected static AbstractScale<Object, Object> _createLinearScale(final IRSContEncoding _encoding) {
		List<Object> colors = new ArrayList<>();
		List<Object> labels = new ArrayList<>();
		for (IRSColorStop stop : _encoding.getStops()) {
			labels.add(stop.getValue());
			colors.add(stop.getColor().toString());
		}
		return (AbstractScale<Object, Object>) Rave.scale.linear().domain(labels).range(colors);
	}
	
	protected static ValueFunction<SceneNode, String> _createLabelFunction(final IRSContEncoding _encoding) {
		return new ValueFunction<SceneNode, String>() {
			// Falls back to an empty label whenever the encoding's ref is not a continuous data
			// item, including when it is null.
			public String getValue(SceneNode context, Object data, int index, int groupIndex) {
				if (_encoding.getRef() instanceof IRSContDataItem) {
					IRSContDataItem item = (IRSContDataItem)(_encoding.getRef());
					return item.getFormatter(RSFormatKind.Label).format(data);
				} else {
					return "";
				}
			}
		};
	}
	
	protected static int defaultBarWidth = 16;
	
	/**
	 * Copied from the static default when each instance is built, so changing defaultBarWidth
	 * later only affects legends created afterwards.
	 */
	protected int barWidth = defaultBarWidth;
	protected ContinuousLegend vidaLegend;
	
	public RaveContinuousLegend(IRSContEncoding _encoding) {
		create(_encoding);
	}
	
	public int barWidth() {
		return barWidth;
	}
	
	/**
	 * Only stores the width; it reaches the drawn legend at the next setOrientation call, which is
	 * where shapeRectSize is applied.
	 */
	public RaveContinuousLegend barWidth(int _barWidth) {
		barWidth = _barWidth;
		return this;
	}

	@Override
	public AbstractLegend<?> getRaveImpl() {
		return vidaLegend;
	}

	@Override
	public double getUsedSize() {
		return getRaveImpl().getUsedSize();
	}

	protected void create(IRSContEncoding _encoding) {
		vidaLegend = new VidaContinuousLegendImpl()
		        .subCaption(_encoding.getSubCaption())
		        .colorStops(_encoding.getStops())
				.scale(_createLinearScale(_encoding))
				.title(_encoding.getCaption())
				.labelFormat(_createLabelFunction(_encoding))
				.titleAlignment("start")
		        .titleInsets(titleInsets)
		        .titleFontStyle(titleStyle)
		        .entryFontStyle(entryStyle);
	}
	
	@Override
	public ILegend setOrientation(LegendOrientation _orientation) {
		super.setOrientation(_orientation);
		if (vidaLegend != null) {
			// Horizontal bars get barWidth as their height and vertical bars get it as their
			// width, with the other dimension passed as -1; with the default 16, a vertical bar is
			// Dim(16, -1).
			vidaLegend.shapeRectSize(_orientation == LegendOrientation.Horizontal ? 
					                      new Dim(-1, barWidth) :
					                      new Dim(barWidth, -1))
                      .orient(_orientation.getName());
		}
		return this;
	}
}
