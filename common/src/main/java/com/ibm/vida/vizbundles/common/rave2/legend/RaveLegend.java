/*
 * Serves as the base for legends that wrap a Rave legend implementation supplied by getRaveImpl.
 * It holds the shared state: title and entry font styles, title, entry and outer insets, a title
 * string and an origin. Setters such as titleFont, font and title only store values. render writes
 * the origin as a transform, then applyProperties pushes the stored styles, title and entry insets
 * into the implementation before it is invoked on the node, so changes take effect at the next
 * render.
 */
package com.ibm.vida.vizbundles.common.rave2.legend;

import com.ibm.vida.rave.core.geom.Dim;
import com.ibm.vida.rave.core.geom.Insets;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.ext.legend.AbstractLegend;
import com.ibm.vida.vizbundles.common.rave2.Rave2Common;
import com.ibm.vipr.renderingservice.api.IRSColor;
import com.ibm.vipr.renderingservice.property.Font;
import com.ibm.vipr.renderingservice.property.FontWeight;
import com.ibm.vipr.renderingservice.property.Length;
import com.ibm.vipr.renderingservice.util.ColorUtil;

public abstract class RaveLegend implements ILegend {
	public static final Font defaultTitleFont = Font.create(null, Length.parse("12px"), null, FontWeight.Bold);
	public static final IRSColor defaultTitleFontColor = ColorUtil.rgb(106, 115, 115);
	
	public static final Font defaultEntryFont = Font.create(null, Length.parse("0.75em"), null, null);
	public static final IRSColor defaultEntryFontColor = ColorUtil.rgb(106, 115, 115);
	
	/**
	 * Created here and zeroed on every side in the constructor; subclasses pass it to their Rave
	 * legends when they build them.
	 */
	protected Insets titleInsets = new Insets();
	protected Insets legendInsets;
	protected Insets entryInsets;
	protected LegendOrientation orientation;
	protected String title;
	protected OMap<String, Object> titleStyle;
	protected OMap<String, Object> entryStyle;
	
	/**
	 * Origin set by setOrigin and written as a translate transform on each render.
	 */
	protected double tX, tY;
	
	public RaveLegend() {
		titleInsets.bottom = 0;
		titleInsets.top = 0;
		titleInsets.left = 0;
		titleInsets.right = 0;
		
		legendInsets = new Insets();
		
		entryInsets = new Insets();
		entryInsets.left = 0;
		entryInsets.top = 0;
		entryInsets.right = 4;
		entryInsets.bottom = 2;
		
		titleStyle = Rave2Common.composeFontStyleProperty(defaultTitleFont, defaultTitleFontColor);
		entryStyle = Rave2Common.composeFontStyleProperty(defaultEntryFont, defaultEntryFontColor);
	}
	
	/**
	 * Horizontal legends get 8 on the left and right and 1 on top; any other orientation, null
	 * included, gets 8 on the top and bottom and nothing on the sides.
	 */
	public ILegend setOrientation(LegendOrientation _orientation) {
		if (_orientation == LegendOrientation.Horizontal) {
			legendInsets.left = 8;
			legendInsets.right = 8;
			legendInsets.bottom = 0;
			legendInsets.top = 1;
			
		} else {
			legendInsets.top = 8;
			legendInsets.bottom = 8;
			legendInsets.left = 0;
			legendInsets.right = 0;
		}
		return this;
	}

	@Override
	public ILegend setDimensions(double _width, double _height) {
		// Ignored while the subclass has no implementation yet.
		AbstractLegend<?> legend = getRaveImpl();
		if (legend != null) {
			legend.size(new Dim(_width, _height));
		}
		return this;
	}

	@Override
	public boolean isVisible() {
		return true;
	}

	@Override
	public ILegend setOrigin(double _x, double _y) {
		tX = _x;
		tY = _y;
		return this;
	}

	@Override
	public void render(Selector _node) {
		// The transform is written even when there is no implementation to draw.
		_node.attr("transform", Rave2Common.translate(tX, tY));
		if (getRaveImpl() != null) {
			applyProperties();
			_node.call(this.getRaveImpl());
		}
	}
	
	/**
	 * Needs a non-null getRaveImpl; render checks this before calling it. Entry insets are
	 * recomputed from the entry font size on each call, so a font change also changes spacing: a
	 * 20px font gives bottom and right insets of 6. Without a font-size the previous inset values
	 * are reused.
	 */
	public void applyProperties() {
		getRaveImpl().titleFontStyle(titleStyle);
		getRaveImpl().entryFontStyle(entryStyle);
		getRaveImpl().title(this.title);

		if(entryStyle != null && entryStyle.get("font-size") != null) {
			Length fontSize = Length.parse(entryStyle.get("font-size").toString());
			double fontSizePx = fontSize.calculatePx(100, 10);
			entryInsets.bottom = ObjectConverter.toInt(fontSizePx * .3);
			entryInsets.right = ObjectConverter.toInt(fontSizePx * .3);
			
		} 
		getRaveImpl().entryInsets(entryInsets);
	}
	
	public abstract AbstractLegend<?> getRaveImpl();
	
	public RaveLegend titleFont(Font _titleFont, IRSColor _titleColor) {
		// The given font is merged over the default title font, and a null color falls back to the
		// default title color.
		this.titleStyle = Rave2Common.composeFontStyleProperty(Font.merge(defaultTitleFont, _titleFont), (_titleColor == null) ? defaultTitleFontColor : _titleColor);
		return this;
	}
	
	public RaveLegend font(Font _entryFont, IRSColor _entryColor) {
		// Same merge rule as titleFont, applied to the entry font and its color.
		this.entryStyle = Rave2Common.composeFontStyleProperty(Font.merge(defaultEntryFont, _entryFont), (_entryColor == null) ? defaultEntryFontColor : _entryColor);
		return this;
	}
	
	public RaveLegend title(String _title) {
		this.title = _title;
		return this;
	}
}
