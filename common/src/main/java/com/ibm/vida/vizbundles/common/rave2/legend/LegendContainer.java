/*
 * Groups the legends for a chart's encodings and lays them out inside one rectangle. setEncodings
 * builds one child legend per supported encoding in a fixed order. measure renders each child into
 * a temporary group to learn its size, then picks a horizontal or vertical arrangement that
 * assigns every child its dimensions and origin. render paints the background and draws each child
 * into a fresh group. Fonts, colors, orientation and title visibility are fields that setEncodings
 * copies into the children, so the setters must run before it, and setDimensions must run before
 * measure; getUsedSize reports the thickness of the chosen arrangement.
 */
package com.ibm.vida.vizbundles.common.rave2.legend;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.geom.RaveRect;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.ext.layout.RaveLayout;
import com.ibm.vida.rave.ext.position.RavePosition;
import com.ibm.vida.rave.ext.symbol.RaveSymbol;
import com.ibm.vida.rave.ext.text.TextExtensions;
import com.ibm.vida.vizbundles.common.rave2.Rave2Common;
import com.ibm.vida.vizbundles.common.rendering.decorations.LineDecorationsController;
import com.ibm.vipr.renderingservice.api.IRSCatEncoding;
import com.ibm.vipr.renderingservice.api.IRSColor;
import com.ibm.vipr.renderingservice.api.IRSContEncoding;
import com.ibm.vipr.renderingservice.api.IRSEncoding;
import com.ibm.vipr.renderingservice.property.Font;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Legend Container allow to create graphic representation of the legends
 *
 */
public class LegendContainer implements Iterable<ILegend>, ILegend {

	private static final String colorChannel = "color";
	private static final String sizeChannel = "size";
	private static final String annotationsChannel = "annotations";

	/**
	 * Gap in pixels placed between neighbouring legends and added to each used size.
	 */
	private static final double legendSpacing = 10;
	/**
	 * Values of currentAlignment: ALIGN_HORIZONTALLY places children side by side,
	 * ALIGN_VERTICALLY stacks them.
	 */
	private static final int ALIGN_HORIZONTALLY = 1;
	private static final int ALIGN_VERTICALLY = 2;


	// Identify available legends
	protected final List<ILegend> legends = new ArrayList<ILegend>();

	// Properties of the legend
	protected Insets padding;
	/**
	 * Follows the position: setPosition switches it to Horizontal for Top and Bottom and to
	 * Vertical for Left and Right.
	 */
	protected LegendOrientation orientation = LegendOrientation.Vertical;

	/**
	 * Origin applied as a translate in render.
	 */
	protected double tX;
	protected double tY;

	protected double width;
	protected double height;

	/**
	 * Null means visibility is derived from the child legends; see isVisible.
	 */
	protected Boolean visible;

	protected IRSColor backgroundColor;

	protected LegendPosition legendPosition;

	protected IRSColor color;
	protected Font font;

	protected IRSColor titleColor;
	protected boolean titleVisible;
	protected Font titleFont;

	/**
	 * Zero until measure runs, which makes getUsedSize take its max branch.
	 */
	private int currentAlignment;

	/**
	 * Defaults to a Right position, zero padding and undecided visibility, and initializes the
	 * Rave layout, text, symbol and position extensions plus the line decoration shape symbols.
	 */
	public LegendContainer() {
		this.padding = new Insets(0, 0, 0, 0);
		this.legendPosition = LegendPosition.Right;
		this.visible = null;
		this.tX = 0;
		this.tY = 0;

		// Init Rave extensions to handle legend representations
		RaveLayout.init();
		TextExtensions.init();
		RaveSymbol.init();
		RavePosition.init();
		LineDecorationsController.registerShapeSymbols();
	}

	/**
	 * Every child is rendered once into a throwaway group at the full inner size, measured with
	 * Rave.util.getBBox and removed, giving a need per child along each axis; the chosen layout
	 * then overwrites each child's dimensions.
	 */
	public void measure(Selector node, boolean minimizeUsedSize) {
		int legendCount = this.legends.size();

		boolean isHorizontal = this.orientation == LegendOrientation.Horizontal;

		double availableWidth = this.width - this.padding.left - this.padding.right;
		double availableHeight = this.height - this.padding.top - this.padding.bottom;

		// Space needed per legend, indexed by legend: [horizontal, vertical]
		double[][] spaceNeeded = new double[legendCount][2];

		for (int legendIndex = 0; legendIndex < legendCount; legendIndex++) {

			ILegend legend = this.legends.get(legendIndex);

			// Set dimensions before rendering so the measured size
			// matches the available space
			legend.setDimensions(availableWidth, availableHeight);

			// Render into a temporary node to measure the legend
			Selector legendSelector = node.append("g").attr("class", "legendNode");
			legend.render(legendSelector);

			// Measure the legend with all its content, ignoring
			// its bounding box helper elements

			legendSelector.selectAll(".legendBBox").remove();

			RaveRect renderedSize = Rave.util.getBBox(legendSelector.node());
			legendSelector.remove();

			if (isHorizontal) {
				// In a horizontal legend the measured width gets a 20 percent margin, and the
				// cross size comes from the child's own used size.
				spaceNeeded[legendIndex][0] = renderedSize.width * 1.2;
				spaceNeeded[legendIndex][1] = legend.getUsedSize();
			} else {
				spaceNeeded[legendIndex][0] = legend.getUsedSize();
				// the legend lays its content out between its top and bottom insets (as getUsedSize counts them across)
				RaveLegend raveLegend = (RaveLegend) legend;
				// Example: a rendered height of 80 with insets of 5 and 5 needs 80 + 5 + 5 + 10 =
				// 100 pixels; the cast holds because setEncodings only adds RaveLegend instances.
				spaceNeeded[legendIndex][1] = renderedSize.height + raveLegend.legendInsets.top + raveLegend.legendInsets.bottom + legendSpacing;
			}
		}

		// minimizeUsedSize only affects the vertical case.
		if(isHorizontal) {
			bestHorizontalLayout(spaceNeeded);
		} else {
			bestVerticalLayout(spaceNeeded, minimizeUsedSize);
		}
	}

	/**
	 * Try to find best horizontal layout.
	 *
	 * 1) With given space and proportional share we should be
	 * able to fit elements horizontally
	 *
	 * 2) With given space and proportional share we should be
	 * able to fit elements vertically
	 *
	 * 3) Share horizontally
	 *
	 * @param spaceNeeded the space needed for each legend (horizontal, vertical)
	 */
	private void bestHorizontalLayout(double[][] spaceNeeded) {

		boolean isSuccess = shareSpaceHorizontally(spaceNeeded, false);

		if (isSuccess) {
			this.currentAlignment = ALIGN_HORIZONTALLY;
			return;
		}

		isSuccess = shareSpaceVertically(spaceNeeded, false);

		if (isSuccess) {
			this.currentAlignment = ALIGN_VERTICALLY;
			return;
		}

		// The forced pass never fails, so a layout is always assigned.
		shareSpaceHorizontally(spaceNeeded, true);
		this.currentAlignment = ALIGN_HORIZONTALLY;
	}

	/**
	 * Try to find best vertical layout.
	 *
	 * 1) With given space and proportional share we should be
	 * able to fit elements vertically
	 *
	 * 2) With given space and proportional share we should be
	 * able to fit elements horizontally
	 *
	 * 3) Share the dimension that has the biggest share
	 * vertical then horizontal (horizontal if same size)
	 *
	 * @param spaceNeeded the space needed for each legend (horizontal, vertical)
	 * @param _minimizeUsedSize try the vertical layout first
	 */
	private void bestVerticalLayout(double[][] spaceNeeded, boolean _minimizeUsedSize) {

		// When minimizing, stacking is tried first; otherwise a vertical legend starts with the
		// side-by-side arrangement.
		if (_minimizeUsedSize) {
			boolean isSuccess = shareSpaceVertically(spaceNeeded, false);

			if (isSuccess) {
				this.currentAlignment = ALIGN_VERTICALLY;
				return;
			}
		}

		boolean isSuccess = shareSpaceHorizontally(spaceNeeded, false);

		if (isSuccess) {
			this.currentAlignment = ALIGN_HORIZONTALLY;
			return;
		}

		double availableHeight = this.height - this.padding.top - this.padding.bottom;
		double availableWidth = this.width - this.padding.left - this.padding.right;

		// The forced fallback shares the longer side; equal sides go horizontal.
		if (availableHeight > availableWidth) {
			shareSpaceVertically(spaceNeeded, true);
			this.currentAlignment = ALIGN_VERTICALLY;
		} else {
			shareSpaceHorizontally(spaceNeeded, true);
			this.currentAlignment = ALIGN_HORIZONTALLY;
		}
	}

	/**
	 * Stacks children top to bottom. Each child gets the smaller of its need and an even share of
	 * what is left, and the last child gets all that remains. Without force, the pass fails when a
	 * child's height is below both its own need and the previous child's. Example with 300 pixels
	 * and needs of 100 and 250: the first gets min(150, 100) = 100, leaving 300 - 110 = 190, the
	 * second gets 190 and the pass succeeds. With needs of 200 and 200, the second gets 140 and
	 * the pass fails.
	 */
	private boolean shareSpaceVertically(double[][] spaceNeeded, boolean force) {

		double availableHeight = this.height - this.padding.top - this.padding.bottom;
		double availableWidth = this.width - this.padding.left - this.padding.right;

		double legendOffset = this.padding.top;

		int legendCount = this.legends.size();

		for (int legendIndex = 0; legendIndex < legendCount; legendIndex++) {

			ILegend legend = this.legends.get(legendIndex);

			double givenHeight = Math.min(availableHeight / (legendCount - legendIndex), spaceNeeded[legendIndex][1]);

			// The last child absorbs any leftover or shortfall, which can exceed its need.
			if ((legendIndex + 1) == legendCount) {
				givenHeight = availableHeight;
			}

			// The first child is never rejected; children assigned before a failure are reassigned
			// by the next pass.
			if (!force && legendIndex > 0) {
				if (givenHeight < spaceNeeded[legendIndex - 1][1] && givenHeight < spaceNeeded[legendIndex][1]) {
					return false;
				}
			}

			legend.setDimensions(availableWidth, givenHeight);
			legend.setOrigin(this.padding.left, legendOffset);

			// Each step also consumes the 10 pixel spacing, so with many children in a small area
			// the remaining height, and the last child's share, can drop below zero.
			legendOffset += givenHeight + legendSpacing;
			availableHeight -= givenHeight + legendSpacing;
		}

		return true;
	}

	/**
	 * Same algorithm as shareSpaceVertically, applied along the width: children are placed left to
	 * right at padding.top, and each gets the full inner height.
	 */
	private boolean shareSpaceHorizontally(double[][] spaceNeeded, boolean force) {

		double availableHeight = this.height - this.padding.top - this.padding.bottom;
		double availableWidth = this.width - this.padding.left - this.padding.right;

		double legendOffset = this.padding.left;

		int legendCount = this.legends.size();

		for (int legendIndex = 0; legendIndex < legendCount; legendIndex++) {
			ILegend legend = this.legends.get(legendIndex);

			double givenWidth = Math.min(availableWidth / (legendCount - legendIndex), spaceNeeded[legendIndex][0]);

			if ((legendIndex + 1) == legendCount) {
				givenWidth = availableWidth;
			}

			if (!force && legendIndex > 0) {
				if (givenWidth < spaceNeeded[legendIndex - 1][0] && givenWidth < spaceNeeded[legendIndex][0]) {
					return false;
				}
			}

			legend.setDimensions(givenWidth, availableHeight);
			legend.setOrigin(legendOffset, this.padding.top);

			legendOffset += givenWidth + legendSpacing;
			availableWidth -= givenWidth + legendSpacing;
		}

		return true;
	}

	@Override
	public void render(Selector node) {

		// The background is the node's first rect child, which the caller creates; it is sized to
		// this container's width and height only when a color is set, and is made transparent
		// otherwise.
		node.attr("transform", Rave2Common.translate(this.tX, this.tY));

		Selector backgroundNode = node.select(">rect");

		if(this.backgroundColor != null){
			backgroundNode.attr("width", this.width)
				.attr("height", this.height)
				.style("fill-opacity", 1.0)
				.style("fill", Rave2Common.colorToString(backgroundColor));
		} else {
			backgroundNode.style("fill-opacity", 0.0)
				.style("fill", null);
		}

		// Removing the previous .vidaLegend groups lets render run on every frame without stacking
		// copies.
		node.selectAll(".vidaLegend").remove();

		for (ILegend legend : this.legends) {

			Selector legendNode = node.append("g").attr("class", "vidaLegend");

			legend.render(legendNode);
		}
	}

	/**
	 * Rebuilds the children from scratch. Categorical color and annotations get swatch legends,
	 * continuous color gets a continuous legend, continuous size gets a size legend in categorical
	 * mode, and other encodings get none. Title, fonts, colors and orientation are copied from the
	 * current fields, so they must be set before this call.
	 */
	public LegendContainer setEncodings(List<IRSEncoding> _encodings) {
		legends.clear();

		for (IRSEncoding encoding : sortAndFilterEncodings(_encodings)) {

			RaveLegend legend = null;

			if (encoding.getType() == IRSEncoding.EncodingType.Cat) {

				IRSCatEncoding catEncoding = (IRSCatEncoding) encoding;
				String channel = catEncoding.getChannel();

				if(channel.equals(colorChannel) || channel.equals(annotationsChannel)){
					legend = new RaveSwatchLegend(catEncoding);
				}

			} else {

				IRSContEncoding contEncoding = (IRSContEncoding) encoding;

				if(contEncoding.getChannel().equals(colorChannel)){

					legend = new RaveContinuousLegend(contEncoding);
				}

				if(contEncoding.getChannel().equals(sizeChannel)){

					legend = new RaveSizeLegend(contEncoding).mode("categorical");
				}
			}

			if(legend != null){
				// A hidden title is passed as an empty caption.
				legend.title(titleVisible ? encoding.getCaption() : "")
					.titleFont(this.titleFont, this.titleColor)
					.font(this.font, this.color)
					.setOrientation(this.orientation);

				this.legends.add(legend);
			}
		}

		return this;
	}

	/**
	 * Filter the given encodings to keep only valid ones (from encoding type
	 * point of view).
	 *
	 * Order is [continuous color | continuous size], categorical color, annotations.
	 *
	 * @return the encodings in the right order, empty if none valid.
	 */
	static List<IRSEncoding> sortAndFilterEncodings(List<IRSEncoding> _encodings) {

		List<IRSEncoding> result = new ArrayList<IRSEncoding>();

		int len = _encodings == null ? 0 : _encodings.size();

		// Running counts give each group its insertion slot: continuous encodings fill the front,
		// categorical color follows them and annotations come last, each in input order. Example
		// with input cat color A, cont color B, annotations C and cont size D: A is appended, B
		// goes to slot 1 ahead of it, C to slot 3 and D to slot 2, giving B, D, A, C.
		int cat = 0, cont = 0, custom = 0;

		for (int i = 0; i < len; i++) {
			IRSEncoding encoding = _encodings.get(i);

			int insertBefore = 0;

			// Be sure that the legends can be correctly displayed
			IRSEncoding.EncodingType type = encoding.getType();

			switch (encoding.getChannel()) {
			case colorChannel:
				if (type == IRSEncoding.EncodingType.Cont) {
					insertBefore = ++cont;
				} else {
					insertBefore = ++cat + cont;
				}
				break;
			case sizeChannel:
				if (type == IRSEncoding.EncodingType.Cont) {
					insertBefore = ++cont;
				}
				break;
			case annotationsChannel:
				insertBefore = ++custom + cont + cat;
				break;
			}

			// insertBefore stays 0 for categorical size and for any other channel, which drops
			// them; a slot past the end appends.
			if (insertBefore > 0) {
				if(insertBefore > result.size()){
					result.add(encoding);
				}else{
					result.add(insertBefore-1, encoding);
				}
			}
		}

		return result;
	}

	public LegendContainer setPadding(Insets _padding) {
		this.padding = _padding;
		return this;
	}

	@Override
	public double getUsedSize() {

		double usedSize = 0;

		// When children are arranged across the legend's thickness, side by side in a vertical
		// legend or stacked in a horizontal one, their sizes add up, each plus the 10 pixel
		// spacing. Otherwise the thickest child plus one spacing counts. Example with children of
		// 120 and 80: 220 when summed, 130 otherwise.
		if ((this.currentAlignment == ALIGN_HORIZONTALLY && orientation == LegendOrientation.Vertical)
				|| (this.currentAlignment == ALIGN_VERTICALLY && orientation == LegendOrientation.Horizontal)) {

			for (int i = 0; i < this.legends.size(); i++) {
				usedSize += this.legends.get(i).getUsedSize() + legendSpacing;
			}
		} else {
			for (int i = 0; i < this.legends.size(); i++) {
				usedSize = Math.max(this.legends.get(i).getUsedSize(), usedSize);
			}

			usedSize += legendSpacing;
		}

		return usedSize;
	}

	@Override
	public boolean isVisible() {
		// An explicit flag still yields false when there are no children.
		if(this.visible != null) {
			return this.visible && !this.legends.isEmpty();
		}

		// With no flag, the container is visible if any child is.
		for (ILegend legend : this.legends) {
			if(legend.isVisible()) {
				return true;
			}
		}

		return false;
	}

	public LegendContainer setVisible(Boolean _visible) {
		this.visible = _visible;
		return this;
	}

	public LegendOrientation getOrientation() {
		return orientation;
	}

	public IRSColor getBackgroundColor() {
		return backgroundColor;
	}

	public LegendContainer setBackgroundColor(IRSColor _color) {
		this.backgroundColor = _color;
		return this;
	}

	public LegendPosition getPosition() {
		return this.legendPosition;
	}

	/**
	 * Other positions keep the previous orientation.
	 */
	public LegendContainer setPosition(LegendPosition _legendPosition) {
		this.legendPosition = _legendPosition;

		if (_legendPosition == LegendPosition.Left || _legendPosition == LegendPosition.Right) {
			this.orientation = LegendOrientation.Vertical;
		}

		if (_legendPosition == LegendPosition.Top || _legendPosition == LegendPosition.Bottom) {
			this.orientation = LegendOrientation.Horizontal;
		}

		return this;
	}

	public boolean getTitleVisible() {
		return titleVisible;
	}

	public LegendContainer setTitleVisible(boolean _titleVisible) {
		this.titleVisible = _titleVisible;
		return this;
	}

	public IRSColor getColor() {
		return color;
	}

	public LegendContainer setColor(IRSColor _color) {
		this.color = _color;
		return this;
	}

	public Font getFont() {
		return font;
	}

	public LegendContainer setFont(Font _font) {
		this.font = _font;
		return this;
	}

	public IRSColor getTitleColor() {
		return titleColor;
	}

	public LegendContainer setTitleColor(IRSColor _titleColor) {
		this.titleColor = _titleColor;
		return this;
	}

	public Font getTitleFont() {
		return titleFont;
	}

	public LegendContainer setTitleFont(Font _titleFont) {
		this.titleFont = _titleFont;
		return this;
	}

	@Override
	public ILegend setDimensions(double _width, double _height) {
		this.width = _width;
		this.height = _height;

		return this;
	}

	@Override
	public ILegend setOrigin(double _x, double _y) {
		this.tX = _x;
		this.tY = _y;

		return this;
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public List<ILegend> getLegends() {
		return this.legends;
	}

	@Override
	public Iterator<ILegend> iterator() {
		return legends.iterator();
	}
}
