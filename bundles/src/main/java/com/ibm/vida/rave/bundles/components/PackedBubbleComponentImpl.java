/*
 * Draws a packed-bubble chart. Each datum resolves to a PackNode that gives its position, radius,
 * depth and children. execute sorts the data by the sign of an optional size value into circles,
 * thin donuts and donut-plus paths, joins them by key into an element layer, and joins text labels
 * into a separate label layer. Enter, update and exit are animated with transitions, and labels
 * can be cut down step by step to fit their bubbles. clickAction starts a zoom tween that moves
 * _view, the field execute resets. Each step of the tween rewrites transforms, sizes and truncated
 * labels through the same helper functions. Data and bounds must be set before execute, which
 * dereferences both.
 */
package com.ibm.vida.rave.bundles.components;

import com.ibm.rave.codegenerator.annotations.SwiftMethodOverload;
import com.ibm.vida.rave.bundles.component.PackedBubbleComponent;
import com.ibm.vida.rave.bundles.utilities.ColorUtil;
import com.ibm.vida.rave.bundles.utilities.FontPropertyParser;
import com.ibm.vida.rave.bundles.utilities.LabelStyleUtil;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.geom.Point3;
import com.ibm.vida.rave.core.geom.RaveRect;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.interpolate.Interpolator;
import com.ibm.vida.rave.core.layout.PackNode;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.SelectorGroup;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.core.transition.Tween;
import com.ibm.vida.rave.core.util.Comparator;
import com.ibm.vida.rave.ext.text.nativeImpl.FontChecker;
import com.ibm.vida.rave.library.palette.Palette;
import com.ibm.vida.rave.library.property.CommonPropertyConstants;

public class PackedBubbleComponentImpl extends KeyedBundleComponentImpl<PackedBubbleComponentImpl> implements PackedBubbleComponent {
	/**
	 * Items joined to shapes and labels; execute reads its size directly, so it must be set first.
	 */
	private ArrayEx<?> _data = null;
	private Palette _colorPalette = null;
	/**
	 * Used only by the zoom transition started in clickAction; the render transitions in execute
	 * don't apply it.
	 */
	private int _dur = 1000;
	private boolean _itemLabel = true;
	private boolean _clipItemLabel = false;
	/**
	 * Drawing rectangle: its origin offsets every translate, and its shorter side defines the
	 * full, unzoomed view.
	 */
	private RectStruct _bounds;
	private ValueFunction<Object,Object> _labelAccessor = null;
	private ValueFunction<Object,String> _labelFormatter;
	ValueFunction<Object, Object> _keyFunction;
	/**
	 * Maps a datum to its PackNode; every position, radius, class and sort below goes through it.
	 */
	private SingleValueFunction<PackNode,Object> _packNodeAccessor = DEFAULT_PACKNODE_ACCESSOR;
	/**
	 * Optional; the sign of its numeric value picks the bubble shape and the label color, and when
	 * it is null every bubble counts as positive.
	 */
	private SingleValueFunction<Object,Object> _sizeAccessor;

	/**
	 * Current view as (center x, center y, visible diameter) in layout units; execute resets it
	 * and each applied zoom step replaces it.
	 */
	private Point3 _view;
	/**
	 * Kept so the zoom tween can reselect shapes and labels after execute returns.
	 */
	private Selector _container;

	private ValueFunction<Object,Double> _shapeFillOpacity = null;

	private String _borderWidth;
	private String _borderColor;

	private OMap<String, Object> _labelFontStyle = new OMap<String, Object>() ;
	private OMap<String, Object> _labelFontBackgroundContrastStyle = new OMap<String, Object>() ;

	private String _labelLayerClass = "element-label-group";
	private String _elementLayerClass = "element-group";

	private boolean _labelContrast = false;
	private boolean _labelShadow;
	private LabelStyleUtil _labelStyleUtil; 

	/**
	 * Truncation state for one label: charDiff is the offset from the estimated character count,
	 * delta the search direction (-1 shrink, 1 grow, 0 not yet chosen), and done ends the search.
	 */
	private class LabelInfo{
		final String text;
		final double radius;
		final RaveRect bbox;
		int charDiff;
		int delta;
		boolean done;

		private LabelInfo(String _text, double _radius, RaveRect _bbox){
			this.text = _text;
			this.radius = _radius;
			this.bbox = _bbox;
			delta = 0;
			charDiff = 0;
		}

		/**
		 * Room for text is the bubble diameter at that zoom minus the text box height, never below
		 * zero; for example radius 30, zoom 1, height 12 gives 48.
		 */
		private double maxWidth(double _zoomFactor){
			return Math.max((radius*2*_zoomFactor) - bbox.height, 0);
		}

		/**
		 * Estimates how many characters fit by scaling the length by the width ratio; for example
		 * 20 characters measuring 80 wide with 48 of room gives floor(20*0.6) = 12. Empty text
		 * short-circuits to 0.
		 */
		private int initialCharLen(double _zoomFactor){
			return (text.length()==0?0:(int)Math.floor(text.length()*(maxWidth(_zoomFactor)/bbox.width)));
		}
	}

	/**
	 * Rebuilt on each non-empty execute and keyed by _keyFunction, so the zoom tween reads the
	 * latest measurements.
	 */
	private OMap<Object, LabelInfo> _labelInfos;

	public PackedBubbleComponentImpl(String id) {
		this._labelStyleUtil = new LabelStyleUtil(id); 
		// Symbol types are registered globally, so they are only added when no earlier instance
		// has registered them.
		if (!Rave.svg.symbolTypes.contains("donutPlus")) {
			Rave.svg.symbolCreator("donutPlus", CommonPropertyConstants.DONUT_PLUS);
		}
		if (!Rave.svg.symbolTypes.contains("donut-thin")) {
			Rave.svg.symbolCreator("donut-thin", CommonPropertyConstants.DONUT_THIN);
		}

		final PackedBubbleComponentImpl self = this;
		// With no key set, the datum itself is the join key; otherwise the key's value is turned
		// into a string, so data joins compare keys as strings.
		this._keyFunction = new ValueFunction<Object, Object>() {
			@Override
			public Object getValue(Object context, Object datum, int index, int groupIndex) {
				if (self.getKey() == null) {
					return datum;
				} else {
					return ObjectConverter.toString(((ValueFunction) self.getKey()).getValue(context, datum, index, groupIndex));
				}
			}
		};
	}

	public PackedBubbleComponentImpl sizeAccessor(SingleValueFunction<Object, Object> sizeAccessor) {
		this._sizeAccessor = sizeAccessor;
		return this;
	}

	@Override
	public String type() {
		return "PackedBubbleComponent";
	}

	public PackedBubbleComponentImpl labelFont(String labelFont) {
		// Replaces the whole style map rather than merging into it.
		this._labelFontStyle = FontPropertyParser.parseCSSFont(labelFont);
		return this;
	}

	public PackedBubbleComponentImpl labelFontBackgroundContrast(OMap<String,Object> _labelFontBackgroundContrastStyle) {
		this._labelFontBackgroundContrastStyle = _labelFontBackgroundContrastStyle;
		return this;
	}

	@Override
	protected void execute(Selector container) {
		this.preExecute();
		this._container = container;

		// Set up the element and label layers
		Selector elementGroupSelector = this._container.selectAll("."+_elementLayerClass);
		Selector labelGroupSelector = this._container.selectAll("."+_labelLayerClass);

		if (elementGroupSelector.empty()) {
			elementGroupSelector = this._container.append("g").classed(_elementLayerClass, true);
		}
		if (labelGroupSelector.empty()) {
			labelGroupSelector = this._container.append("g").classed(_labelLayerClass, true);
		}

		// Empty data clears both layers and returns early, leaving _view and _labelInfos as the
		// previous render left them.
		if (this._data.size() == 0) {
			elementGroupSelector.selectAll("*").remove();
			labelGroupSelector.selectAll("*").remove();
			return;
		}
		this._labelInfos = new OMap<Object, LabelInfo>();
		// Full view is the bounds center with the shorter side as diameter; 400 by 300 gives (200,
		// 150, 300).
		this._view = new Point3(this._bounds.width/2, this._bounds.height/2, Math.min(this._bounds.width, this._bounds.height));
		final PackedBubbleComponentImpl self = this;

		final ArrayEx<Object> positiveBubbles = new ArrayEx<Object>();
		final ArrayEx<Object> negativeBubbles = new ArrayEx<Object>();
		final ArrayEx<Object> zeroBubbles = new ArrayEx<Object>();
		ArrayEx<Object> data = (ArrayEx<Object>)this._data;
		// Sizes 5, -2 and 0 go to the positive, negative and zero lists; a value asDouble can't
		// convert counts as positive.
		data.forEach(new ArrayEx.ArrayValueFunction<Object,Boolean>() {
			@Override
			public Boolean getValue(Object currentValue, int index, ArrayEx<Object> array) {
				Number size = self._sizeAccessor != null ? ObjectConverter.asDouble(self._sizeAccessor.getValue(currentValue)) : null;
				if(size == null) {
					return positiveBubbles.add(currentValue);
				}
				double value = ObjectConverter.toDouble(size);
				if (value > 0) {
					return positiveBubbles.add(currentValue);
				} else if (value < 0) {
					return negativeBubbles.add(currentValue);
				}
				return zeroBubbles.add(currentValue);
			}
		});
		// Shims join only the negative data, so each thin donut gets one circle at 0.7 of its
		// radius.
		Selector elementShims = elementGroupSelector.selectAll(".element-shim").data(negativeBubbles, this._keyFunction);
		Selector positiveElements = elementGroupSelector.selectAll("circle.element-shape.positive").data(positiveBubbles, this._keyFunction);
		Selector negativeElements = elementGroupSelector.selectAll("path.element-shape.negative").data(negativeBubbles, this._keyFunction);
		Selector zeroElements = elementGroupSelector.selectAll("path.element-shape.zero").data(zeroBubbles, this._keyFunction);
		// Entering shapes start at size zero at the bounds center and grow and move in the update
		// transitions below.
		this.enterElement(positiveElements.enter().append("circle").attr("r", 0.0)).classed("positive", true);
		this.enterElement(negativeElements.enter().append("path").attr("d", (ValueFunction)Rave.svg.symbol().type("donut-thin").size(0.0))).classed("negative", true);
		this.enterElement(zeroElements.enter().append("path").attr("d", (ValueFunction)Rave.svg.symbol().type("donutPlus").size(0.0))).classed("zero", true);

		// Add an invisible circle inside each negative bubble
		elementShims.enter().append("circle").attr("cx", "0.0").attr("cy", "0.0").attr("r", this.donutInnerRadius(1.0))
			.attr("class", this.bubbleClass())
			.classed("element-shim", true)
			.attr("transform", "translate (" + (this._bounds.x + this._bounds.width/2) + "," + (this._bounds.y + this._bounds.height/2) +")")
			.style("fill-opacity", "0.0")
			.style("stroke-opacity", "0.0");
		
		// Labels cover every datum whatever its sign, and are joined with the raw key rather than
		// _keyFunction.
		Selector labels = labelGroupSelector.selectAll(".packed-element-label").data(this._data, this.getKey());
		// Labels enter almost transparent and are faded in later only when item labels are on.
		labels.enter().append("text")
			.attr("dy", ".3em")
			.attr("class","packed-element-label")
			.classed("element-label", true)
			.style("text-anchor", "middle")
			.style("fill-opacity", Double.valueOf(1e-6))
			.attr("transform", "translate (" + (this._bounds.x + this._bounds.width/2) + "," + (this._bounds.y + this._bounds.height/2) +")");
		labels.text(this.labelText());

		// The font checker is an optional capability and runs on the labels only if available.
		FontChecker fontChecker = (FontChecker) Rave.capabilities.extension("fontchecker");
		if (fontChecker != null) {
			labels.call((RunFunction)fontChecker);
		}
		// With clipping on, each leaf label (data set, no children) is measured and its LabelInfo
		// stored, and only leaves whose full text doesn't fit are kept for truncation. Parents get
		// no LabelInfo, so truncateLabelText later shows them as empty.
		Selector rest = !this._clipItemLabel?null:labels.filter(new ValueFunction<SceneNode,Boolean>(){
			@Override
			public Boolean getValue(SceneNode context, Object data, int index, int groupIndex) {
				PackNode node = self._packNodeAccessor.getValue(data);
				if(node.data != null && node.children == null){
					RaveRect bbox = Rave.util.getBBox(context);
					String text = context.getText();
					LabelInfo labelInfo = new LabelInfo(text, node.r, bbox);
					int textLen = labelInfo.text.length();
					int len = labelInfo.initialCharLen(1.0);
					boolean textFits = len >= textLen;
					// A label that doesn't fit starts its search one character below the estimate.
					if(!textFits){
						labelInfo.charDiff--;
					}
					labelInfo.done = textFits;
					self._labelInfos.put(self._keyFunction.getValue(context, data, index, groupIndex), labelInfo);
					return !textFits;
				}else{
					return false;
				}
			}
		});
		// Runs after each truncated rewrite: it measures the new width, moves charDiff by one
		// character and returns true to keep the label for another round. The first round chooses
		// a direction, narrower growing and wider shrinking. Growth stops one step back after
		// overshooting, and shrinking stops once the text fits. The search also stops at zero
		// room, at one character or at an exact fit.
		ValueFunction<SceneNode, Boolean> localOptimizer = new ValueFunction<SceneNode, Boolean>(){
			@Override
			public Boolean getValue(SceneNode context, Object data, int index, int groupIndex) {
				LabelInfo info = self._labelInfos.get(self._keyFunction.getValue(context, data, index, groupIndex));
				if(info != null && !info.done){
					double maxWidth = info.maxWidth(1.0);
					if(maxWidth == 0.0){
						info.done = true;
						return false;
					}
					// Number of characters the last rewrite kept, before the ellipsis.
					int textLen = info.initialCharLen(1.0)+info.charDiff;
					if(textLen <= 1){ // Always preserve at least 1 char of each string
						info.done = true;
						return false;
					}
					double width = Rave.util.getBBox(context).width;
					if(width == maxWidth){
						info.done = true;
						return false;
					}
					switch (info.delta){
					case -1:
						if(width < maxWidth){ // Shrunk enough to fit, stop here
							info.done = true;
							return false;
						}
						break;
					case 0:
						info.delta = width < maxWidth ? 1 : -1;
						break;
					case 1:
						if(width > maxWidth){ // Grew too wide, step back one character
							info.charDiff--;
							info.done = true;
							return false;
						}
						break;
					}

					if(textLen <= 0 && info.delta == -1){ // No more characters to remove, but we're overbounding so clear it
						info.done = true;
						return false;
					}

					// Each round moves exactly one character in the chosen direction.
					info.charDiff += info.delta;
					return true;
				} else {
					return false;
				}
			}
		};
		// Every round rewrites all labels, but finished ones keep their charDiff and so keep their
		// text; the loop ends once no LabelInfo is left undone, and is skipped when clipping is
		// off.
		while(rest != null && !rest.empty()){
			rest = labels.text(this.truncateLabelText(1.0))
				.filter(localOptimizer);
		}

		Rave.transition((Selection)positiveElements).attr("transform", this.getTransform()); // Establish correct transition
		Selection<?> positiveTransition = Rave.transition((Selection)positiveElements);
		// Circles animate their radius, while the donut paths use symbol size, which is an area,
		// via sizeShapes.
		positiveTransition.attr("r", this.circleSizeShapes(1.0))
			.style("fill", (ValueFunction)this._colorPalette);
		updateBorder(positiveTransition, this._borderWidth, this._borderColor);
		Rave.transition((Selection)negativeElements).attr("transform", this.getTransform()); // Establish correct transition
		Selection<?> negativeTransition = Rave.transition((Selection)negativeElements);
		negativeTransition.attr("d", (ValueFunction)Rave.svg.symbol().type("donut-thin").size(this.sizeShapes(1.0)))
		.style("fill", (ValueFunction)this._colorPalette);
		updateBorder(negativeTransition, this._borderWidth, this._borderColor);
		Rave.transition((Selection)zeroElements).attr("transform", this.getTransform()); // Establish correct transition
		Selection<?> zeroTransition = Rave.transition((Selection)zeroElements);
		zeroTransition.attr("d", (ValueFunction)Rave.svg.symbol().type("donutPlus").size(this.sizeShapes(1.0)))
		.style("fill", (ValueFunction)this._colorPalette);
		updateBorder(zeroTransition, this._borderWidth, this._borderColor);

		// Each shape group's transition is passed to the callback with a tag naming its kind.
		if(this._renderCallback != null){
			positiveTransition.call(this._renderCallback, "positive-elements");
			negativeTransition.call(this._renderCallback, "negative-elements");
			zeroTransition.call(this._renderCallback, "zero-elements");
		}

		// Labels fade to full opacity only when item labels are enabled; otherwise they stay
		// almost transparent.
		Rave.transition((Selection)labels).style("fill-opacity", this._itemLabel ? 1.0 : Double.valueOf(1e-6))
			.attr("transform", this.getTransform()); // Establish correct transition

		// All shapes are joined again against the full data and sorted by pack depth, so shallower
		// bubbles (depth 0) come before their children (depth 1).
		Selector elements = elementGroupSelector.selectAll(".element-shape").data(this._data, this._keyFunction);
		elements.sort(new Comparator<SelectorGroup>(){
			@Override
			public int compare(SelectorGroup obj1, SelectorGroup obj2) {
				int depth1 = self._packNodeAccessor.getValue(obj1).depth;
					int depth2 = self._packNodeAccessor.getValue(obj2).depth;

					return depth1 - depth2;
			}
		});
		// Shims take their position and inner radius at once, with no transition.
		elementShims.attr("transform", this.getTransform()).attr("r", this.donutInnerRadius(1.0));
		// Exiting shapes and labels fade and shrink first; separate transitions then remove them,
		// while exiting shims are removed at once.
		Rave.transition((Selection)positiveElements.exit()).style("fill-opacity", Double.valueOf(1e-6)).attr("r", 0.0);
		Rave.transition((Selection)negativeElements.exit()).style("fill-opacity", Double.valueOf(1e-6)).attr("d", (ValueFunction)Rave.svg.symbol().type("donut-thin").size(0.0));
		Rave.transition((Selection)zeroElements.exit()).style("fill-opacity", Double.valueOf(1e-6)).attr("d", (ValueFunction)Rave.svg.symbol().type("donutPlus").size(0.0));
		Rave.transition((Selection)labels.exit()).style("fill-opacity", Double.valueOf(1e-6)).attr("width", 0);
		Rave.transition((Selection)elementShims.exit()).attr("r", 0.0);
		Rave.transition((Selection)positiveElements.exit()).remove();
		Rave.transition((Selection)negativeElements.exit()).remove();
		Rave.transition((Selection)zeroElements.exit()).remove();
		Rave.transition((Selection)labels.exit()).remove();
		elementShims.exit().remove();
		// Label styling is applied last, after text and truncation have settled, over every label
		// in the update selection.
		this._labelStyleUtil.labelFont(this._labelFontStyle);

		if (this._labelContrast) {
			// Contrast mode derives label color from each bubble's palette color; the plain mode
			// only looks at the size sign.
			this._labelStyleUtil.labelFillColor(this.getLabelFillConstrast(this._sizeAccessor));
		} else {
			this._labelStyleUtil.labelFillColor(this.getLabelFill(this._sizeAccessor));
		}

		this._labelStyleUtil.labelShadow(this._labelShadow);
		labels.call(this._labelStyleUtil);
	}

	/**
	 * Shared initial class, position, fill and opacity for entering shapes of all three kinds.
	 */
	private Selector enterElement(Selector selector) {
		return selector
			.attr("class", this.bubbleClass())
			.classed("element-shape", true)
			.attr("transform", "translate (" + (this._bounds.x + this._bounds.width/2) + "," + (this._bounds.y + this._bounds.height/2) +")")
			.style("fill", (ValueFunction)this._colorPalette)
			.style("fill-opacity", this.bubbleOpacity())
			.style("stroke-opacity", this.bubbleStrokeOpacity())
			;
	}

	private ValueFunction<Object, Object> bubbleClass() {
		final PackedBubbleComponentImpl self = this;

		return new ValueFunction<Object, Object>() {
			@Override
			public Object getValue(Object context, Object data, int index, int groupIndex) {
				PackNode node = self._packNodeAccessor.getValue(data);
				// Leaves (no children) and parents get different classes, which also drive the
				// enter-time styling elsewhere in this class.
				return node.children == null ? "packed-bubble-child" : "packed-bubble-parent";
			}
		};
	}

	private ValueFunction<? super SceneNode,?> bubbleOpacity() {
		// An explicit fill opacity wins; otherwise leaves are opaque and parents are drawn at 0.25
		// so their children stay visible.
		if(this._shapeFillOpacity != null){
			return this._shapeFillOpacity;
		}

		final PackedBubbleComponentImpl self = this;

		return new ValueFunction<Object, Object>() {
			@Override
			public Object getValue(Object context, Object data, int index, int groupIndex) {
				return self._packNodeAccessor.getValue(data).children == null ? Double.valueOf(1.0) : Double.valueOf(0.25);
			}
		};
	}

	private ValueFunction<? super SceneNode,?> bubbleStrokeOpacity() {
		return new ValueFunction<Object, Object>() {
			@Override
			public Object getValue(Object context, Object data, int index, int groupIndex) {
				return 1.0;
			}
		};
	}

	/**
	 * Unzoomed placement: layout coordinates offset by the bounds origin.
	 */
	private ValueFunction<Object,Object> getTransform(){
		final PackedBubbleComponentImpl self = this;
		return new ValueFunction<Object, Object>() {
			@Override
			public Object getValue(Object context, Object data, int index, int groupIndex) {
				PackNode node = self._packNodeAccessor.getValue(data);
				return "translate (" + (self._bounds.x + node.x) + "," + (self._bounds.y + node.y) + ")";
			}
		};
	}

	private ValueFunction<Object,Object> labelText() {
		final PackedBubbleComponentImpl self = this;
		// Gives null when labels are off or there is no accessor; the formatter, when set, is only
		// called for non-null label values.
		return _itemLabel && this._labelAccessor != null ? (this._labelFormatter == null ? this._labelAccessor : new ValueFunction<Object, Object>() {
			@Override
			public Object getValue(Object context, Object data, int index, int groupIndex) {
				Object v = self._labelAccessor.getValue(context, data, index, groupIndex);
				return v==null ? null : self._labelFormatter.getValue(context, v, index, groupIndex);
			}
		}) : null;
	}

	/**
	 * Without clipping this is the plain label text. With clipping, text "Population" and 6
	 * characters give "Popula..."; a count at or above the length gives the full text, and zero, a
	 * negative count or no LabelInfo gives an empty string.
	 */
	private ValueFunction<Object,Object> truncateLabelText(final double zoomFactor){
		final PackedBubbleComponentImpl self = this;
		return !self._clipItemLabel ? this.labelText() : new ValueFunction<Object, Object>() {
			@Override
			public Object getValue(Object context, Object data, int index, int groupIndex) {
				LabelInfo info = self._labelInfos.get(self._keyFunction.getValue(context, data, index, groupIndex));
				if(info == null){
					return "";
				}
				int len = info.initialCharLen(zoomFactor)+info.charDiff;
				if(len <= 0){
					return "";
				}else if(info.text.length() <= len){
					return info.text;
				}else{
					return info.text.substring(0, (int)Math.floor(len)) + "...";
				}
			}
		};
	}

	/**
	 * A negative size picks the background-contrast style color; otherwise the label contrasts
	 * with the bubble's palette color, falling back to the plain label color.
	 */
	private ValueFunction<SceneNode,String> getLabelFillConstrast(final SingleValueFunction<Object,Object> _sizeAccessor){
		final PackedBubbleComponentImpl self = this;
		final String labelColor = this.getDefaultLabelColor(this._labelFontStyle);
		final String labelBackgroundContrastColor = this.getDefaultLabelColor(this._labelFontBackgroundContrastStyle);

		return new ValueFunction<SceneNode, String>() {
			@Override
			public String getValue(SceneNode context, Object data, int index, int groupIndex) {

				if(_sizeAccessor != null){
					Number size = ObjectConverter.asDouble(_sizeAccessor.getValue(data));
					if(size != null){
						double val = size.doubleValue();
						if(val<0){
							return labelBackgroundContrastColor;
						}
					}
				}

				if(self._colorPalette == null){
					return labelColor;
				}

				Object elementColor = self._colorPalette.getValue(context, data, index, groupIndex);
				if(elementColor != null){
					return ColorUtil.getContrastColor(elementColor, labelColor).toString();
				}
				return labelColor;
			}
		};
	}

	/**
	 * Only the size sign matters here: negative values get the background-contrast color, and
	 * everything else, including a missing size, gets the plain label color.
	 */
	private ValueFunction<SceneNode,String> getLabelFill(final SingleValueFunction<Object,Object> _sizeAccessor){

		final String labelColor = this.getDefaultLabelColor(this._labelFontStyle);
		final String labelBackgroundContrastColor = this.getDefaultLabelColor(this._labelFontBackgroundContrastStyle);

		return new ValueFunction<SceneNode, String>() {
			@Override
			public String getValue(SceneNode context, Object data, int index, int groupIndex) {
				if(_sizeAccessor == null){
					return labelColor;
				}
				Number size = ObjectConverter.asDouble(_sizeAccessor.getValue(data));
				if(size == null){
					return labelColor;
				}
				double val = size.doubleValue();
				if(val>=0){
					return labelColor;
				}else{
					return labelBackgroundContrastColor;
				}
			}
		};
	}

	/**
	 * Circle radius is the node radius times the zoom scale.
	 */
	private ValueFunction<Object,Double> circleSizeShapes(final double scale){
		final PackedBubbleComponentImpl self = this;
		return new ValueFunction<Object, Double>() {
			@Override
			public Double getValue(Object context, Object data, int index, int groupIndex) {
				PackNode packNode = self._packNodeAccessor.getValue(data);
				return ObjectConverter.toDouble(packNode.r * scale);
			}
		};
	}

	/**
	 * Symbol size is an area, so this gives pi times the squared scaled radius; radius 10 at scale
	 * 2 gives about 1256.6.
	 */
	private ValueFunction<Object,Double> sizeShapes(final double scale){
		final PackedBubbleComponentImpl self = this;
		return new ValueFunction<Object, Double>() {
			@Override
			public Double getValue(Object context, Object data, int index, int groupIndex) {
				PackNode packNode = self._packNodeAccessor.getValue(data);
				return Math.pow(ObjectConverter.toDouble(packNode.r * scale), 2) * Math.PI;
			}
		};
	}

	/**
	 * Inner radius used for shims is 0.7 of the scaled node radius.
	 */
	private ValueFunction<Object,Double> donutInnerRadius(final double scale){
		final PackedBubbleComponentImpl self = this;
		return new ValueFunction<Object, Double>() {
			@Override
			public Double getValue(Object context, Object data, int index, int groupIndex) {
				PackNode packNode = self._packNodeAccessor.getValue(data);
				return ObjectConverter.toDouble(packNode.r)*scale*0.7;
			}
		};
	}

	public PackedBubbleComponentImpl shapeFillOpacity(ValueFunction<Object,Double> _fillOpacity) {
		this._shapeFillOpacity = _fillOpacity;
		return this;
	}

	/**
	 * Must be non-null before execute, which reads its size.
	 */
	public PackedBubbleComponentImpl data(ArrayEx<? extends Object> data) {
		this._data = data;
		return this;
	}

	public PackedBubbleComponentImpl colorPalette(Palette colorPalette) {
		this._colorPalette = colorPalette;
		return this;
	}

	public PackedBubbleComponentImpl duration(int _dur) {
		this._dur = _dur;
		return this;
	}

	@Override
	public PackedBubbleComponentImpl itemLabel(boolean itemLabel) {
		this._itemLabel = itemLabel;
		return this;
	}

	public PackedBubbleComponentImpl clipItemLabels(boolean _clip){
		this._clipItemLabel = _clip;
		return this;
	}

	public PackedBubbleComponentImpl bounds(RectStruct bounds) {
		this._bounds = bounds;
		return this;
	}

	public PackedBubbleComponentImpl labelAccessor(ValueFunction<Object,Object> _labelAccessor) {
		this._labelAccessor = _labelAccessor;
		return this;
	}

	public PackedBubbleComponentImpl labelFormatter(ValueFunction<Object,String> labelFormatter) {
		this._labelFormatter = labelFormatter;
		return this;
	}

	public PackedBubbleComponentImpl labelContrast(boolean labelContrast){
		this._labelContrast = labelContrast;
		return this;
	}

	public PackedBubbleComponentImpl labelShadow(boolean labelShadow) {
		this._labelShadow = labelShadow;
		return this;
	}


	/**
	 * Set this when the data aren't PackNodes themselves, since the default accessor casts each
	 * datum.
	 */
	public PackedBubbleComponentImpl packNodeAccessor(SingleValueFunction<PackNode,Object> accessor) {
		_packNodeAccessor = accessor;
		return this;
	}


	/**
	 * Zooms to the bubble for the given datum, or back to the full view when it is null.
	 */
	@SwiftMethodOverload(skipParameters = 1)
	public void clickAction(Object data) {
		Rave.transition().duration(_dur).tween("zoom", getZoomTween(data));
	}

	private ValueFunction<SceneNode, Tween<SceneNode>> getZoomTween(Object data) {
		final PackedBubbleComponentImpl self = this;

		// The target node is resolved once, when the click happens.
		final PackNode node = data != null ? _packNodeAccessor.getValue(data) : null;

		return new ValueFunction<SceneNode, Tween<SceneNode>>() {
			@Override
			public Tween<SceneNode> getValue(SceneNode context, Object data, int index, int groupIndex) {

				final Point3 zoomCoordinate;
				// Zoom to the clicked bubble, or back to the full view when no bubble is given
				if (node != null) {
					// The bubble's diameter becomes the visible extent, so it fills the shorter
					// side of the bounds.
					zoomCoordinate = new Point3(node.x, node.y, node.r * 2);
				} else {
					zoomCoordinate = new Point3(self._bounds.width/2, self._bounds.height/2, Math.min(self._bounds.width, self._bounds.height));
				}


				// Starts from the current _view, so a zoom started mid-way continues from where
				// the last one was.
				final Interpolator<?> interpolator = Rave.interpolateZoom.create(self._view, zoomCoordinate);
				return new Tween<SceneNode>() {
					@Override
					public Object tween(SceneNode context, double progress, boolean apply) {
						Point3 zoomView = (Point3)interpolator.interpolate(progress);

						// Scale maps the visible diameter onto the shorter side; with bounds 400
						// by 300 and a bubble of radius 25, the end scale is 300/50 = 6.
						double scale = Math.min(self._bounds.width, self._bounds.height) / zoomView.getZ();
						if (apply) {

							// Only applied steps update _view, so the next zoom starts from the
							// last view shown.
							self._view = zoomView;
							Selector positiveNodes = self._container.selectAll("circle.element-shape.positive").attr("transform", self.getZoomTransform(scale, zoomView));
							positiveNodes.attr("r", self.circleSizeShapes(scale));
							Selector negativeNodes = self._container.selectAll("path.element-shape.negative").attr("transform", self.getZoomTransform(scale, zoomView));
							negativeNodes.attr("d", (ValueFunction)Rave.svg.symbol().type("donut-thin").size(self.sizeShapes(scale)));
							Selector zeroNodes = self._container.selectAll("path.element-shape.zero").attr("transform", self.getZoomTransform(scale, zoomView));
							zeroNodes.attr("d", (ValueFunction)Rave.svg.symbol().type("donutPlus").size(self.sizeShapes(scale)));

							Selector shim = self._container.selectAll(".element-shim").attr("transform", self.getZoomTransform(scale, zoomView));

							self._container.selectAll(".packed-element-label").attr("transform", self.getZoomTransform(scale, zoomView));
							// Truncation is redone at the new scale, reusing the charDiff found
							// unzoomed; the character estimate grows with the scale.
							self._container.selectAll(".packed-element-label").text(self.truncateLabelText(scale));

							shim.attr("r", self.donutInnerRadius(scale));

						}

						return zoomView;
					}
				};
			}
		};
	}

	/**
	 * Puts the view center at the bounds center and scales each node's offset from it; with bounds
	 * x 0 and width 400, view x 100, node x 120 and scale 2, x is 200 + 40 = 240.
	 */
	private ValueFunction<? super SceneNode, ?> getZoomTransform(final double scale, final Point3 view) {
		final PackedBubbleComponentImpl self = this;
		return new ValueFunction<Object, Object>() {
			@Override
			public Object getValue(Object context, Object data, int index, int groupIndex) {
				PackNode node = self._packNodeAccessor.getValue(data);

				double x = self._bounds.x + self._bounds.width/2 - (view.getX() - node.x) * scale;
				double y = self._bounds.y + self._bounds.height/2 - (view.getY() - node.y) * scale;

				return "translate(" + x + "," + y + ")";
			}
		};
	}

	/**
	 * Casts each datum itself to PackNode, so data of any other type needs a custom accessor.
	 */
	private static final SingleValueFunction<PackNode,Object> DEFAULT_PACKNODE_ACCESSOR = new SingleValueFunction<PackNode, Object>() {
		@Override
		public PackNode getValue(Object data) {
			return (PackNode)data;
		}
	};

	@Override
	public PackedBubbleComponent borderWidth(String borderWidth) {
		this._borderWidth = borderWidth;
		return this;
	}

	@Override

	public PackedBubbleComponent borderColor(String borderColor) {
		this._borderColor = borderColor;
		return this;
	}

	@Override
	public PackedBubbleComponent labelLayerClassName(String className) {
		_labelLayerClass = className;
		return this;
	}

	@Override
	public PackedBubbleComponent elementLayerClassName(String className) {
		_elementLayerClass = className;
		return this;
	}

}
