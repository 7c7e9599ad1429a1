/*
 * Renders one or more progress dials plus a color legend from the "data" dataset, either as a
 * single dial over all rows or as one dial per distinct category laid out in a grid. draw() reads
 * the data slots on a full update, configures the palette and legend, lays out the chart and
 * legend areas, then hands each DialComponentImpl its rows as DialDatum objects and calls it on
 * its scene group. The fields cache slot entries, accessors, rows, layout rectangles and the
 * category-to-index map between draws, so partial updates reuse what the last full update built.
 * setActionsWithBorder wires hover and background-click actions that read categoryIndMap and
 * _dialComponents from the latest draw.
 */
package com.ibm.vida.rave.bundles.dialBundle;

import com.ibm.vida.rave.bundles.components.DialComponentImpl;
import com.ibm.vida.rave.bundles.data.DialDatum;
import com.ibm.vida.rave.bundles.utilities.FontPropertyParser;
import com.ibm.vida.rave.bundles.views.BundleView;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.event.Event;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.SelectorEventListener;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.library.action.BundleUtils;
import com.ibm.vida.rave.library.action.internal.ActionImpl;
import com.ibm.vida.rave.library.datamodel.DataSet;
import com.ibm.vida.rave.library.datamodel.DataSlot;
import com.ibm.vida.rave.library.datamodel.DataSlotEntry;
import com.ibm.vida.rave.library.framework.internal.AsyncDrawOperation;
import com.ibm.vida.rave.library.framework.internal.BundleContext;
import com.ibm.vida.rave.library.palette.Palette;

import java.util.List;

/**
 * Dial specific view code.
 *
 * @block Dial-View
 */
public class DialView extends BundleView {

	/**
	 * Name of the dataset that draw() reads all rows from.
	 */
	private static final String DATASET_DIAL = "data";
	/**
	 * Name of the color slot; the same name is used when binding the palette to the dataset.
	 */
	private static final String DATASLOT_COLOR = "color";

	/**
	 * Values for lastChart, recording whether the previous draw made no dial yet, a single dial,
	 * or per-category dials.
	 */
	private static final String LASTCHART_NONE = "none";
	private static final String LASTCHART_ONE = "one";
	private static final String LASTCHART_MULTI = "multi";

	/**
	 * Dials indexed in step with categories (or a single entry at index 0); resizeDialComponents
	 * keeps this array sized to the current count.
	 */
	private DialComponentImpl[] _dialComponents;
	
	/**
	 * Distinct category values in first-seen order; categories[n] is the category drawn by
	 * _dialComponents[n], and null in single-dial mode.
	 */
	String[] categories;
	/**
	 * Maps each category to its index in categories and _dialComponents; null in single-dial mode,
	 * which is how the event listeners tell the two modes apart.
	 */
	OMap<String, Integer> categoryIndMap;

	//Slots used to access and parse the data passed into this view
	private DataSlotEntry categorySlot;
	/**
	 * Slot entries are only re-read when updateType is 0; any other update type reuses these from
	 * the previous full update.
	 */
	private DataSlotEntry labelSlot;
	private DataSlotEntry colorSlot;
	private DataSlotEntry valueSlot;
	private DataSlotEntry maxValueSlot;
	private DataSlotEntry keySlot;

	/**
	 * Returns the DialDatum color for the palette; null when no color slot is mapped.
	 */
	private SingleValueFunction<Object, Object> colorAccessor;
	/**
	 * Returns the DialDatum category; set whenever categorySlot is set, which the hover listeners
	 * depend on when categoryIndMap is non-null.
	 */
	private SingleValueFunction<Object, Object> categoryAccessor;

	/**
	 * Raw rows of the dataset, converted from its list on each full update.
	 */
	private ArrayEx<Object> _data; 

	/**
	 * Kept across draws because layout only recomputes these when updateType is 0 or 1.
	 */
	private RectStruct chartRect;
	private RectStruct legendRect;

	/**
	 * Starts as "none", so the first draw never runs either mode-switch cleanup block.
	 */
	private String lastChart = LASTCHART_NONE;
	
	DialView(BundleContext context) {
		super(context);
	}

	@Override
	public void setup() {
		// Base setup runs first so the context is ready before the default actions are registered
		// on the chart's element shapes.
		super.setup();
		
		BundleUtils.setupDefaultActions(this.context, ".chart .element-shape", null);
	}

	@Override
	protected boolean isZoomSupported() {
		// Dials are never zoomed.
		return false;
	}

	/**
	 * Returns null on every path. A draw with nothing to update only reruns the render callback on
	 * the existing shapes and skips everything else.
	 */
	public AsyncDrawOperation draw() {
		if (isUpdateNothing()) {
			if (context.getRenderCallback() != null) {
				_chart.selectAll(".element-shape").call(context.getRenderCallback(), new Object[] {"elements"});
			}
			return null;
		}

		preDraw("g.vizlibrary-dial");

		// An invalid data model stops the draw before any callbacks or actions are touched.
		if(!validateDataModel()){
			return null;
		}

		if(context.getPrerenderCallback() != null) {
			_chart.call(context.getPrerenderCallback());
		}

		// Actions are rebound on every draw so the border style they restore reflects the current
		// borderWidth and borderColor properties.
		setActionsWithBorder();

		String effect = getStringProperty("effect.name");
		int transitionDur = getEffectDuration(effect);

		DataSet dataSet = dataModel.dataset(DATASET_DIAL);
		DataSlot color = dataSet.slot(DATASLOT_COLOR);

		// Only a full update re-reads slots, rows and accessors; lighter updates redraw from the
		// cached fields.
		if (updateType == 0) {
			categorySlot = dataSet.slot("category").entry();
			labelSlot = dataSet.slot("label").entry();
			colorSlot = color.entry();
			valueSlot = dataSet.slot("value").entry();
			maxValueSlot = dataSet.slot("maxValue").entry();
			keySlot = dataSet.slot("key").entry();

			// Require label or category and value for dial chart to create dial view	 
			if ((labelSlot == null && categorySlot == null) || valueSlot == null)  {
				return null;
			}

			// With no color slot mapped, the color slot takes the value slot's label instead.
			if (colorSlot == null && valueSlot != null) {
				color.overrideLabel(valueSlot.label());
			}

			_data = ObjectConverter.listToArray((List<Object>)dataSet.data());

			// A full data update clears any existing selection when the deselectAll action is set
			// to bind automatically.
			if (context.actions.action("deselectAll").autoBind()) {
				context.actions.action("deselectAll").call(new Object[] {context.node.selectAll(".element-shape")});
			}

			if (colorSlot != null) {
				this.colorAccessor = new SingleValueFunction<Object, Object>() {
					@Override
					public Object getValue(final Object data) {
						// fetch the slice color
						return ((DialDatum)data).color();
					}
				};
			} else {
				this.colorAccessor = null;
			}

			if (categorySlot != null) {
				this.categoryAccessor = new SingleValueFunction<Object, Object>() {
					@Override
					public Object getValue(final Object data) {
						// fetch the category
						return ((DialDatum)data).category();
					}
				};
			} else {
				this.categoryAccessor = null;
			}
		}

		// The palette reads colors through colorAccessor; a null accessor leaves coloring to the
		// palette's own handling of the color slot.
		Palette colorPalette = getPalette();
		colorPalette.setData(dataSet, DATASLOT_COLOR);
		colorPalette.setAccessor(colorAccessor);
		colorPalette.setNullColor(getStringProperty("color.null"));
		boolean showLegend = isShowLegend();
		String legendPosition = getLegendPosition();

		_legends
		.visible(showLegend).position(legendPosition)
		.transition(!"none".equals(effect), transitionDur)
		.setPreExecute(this.context.getPreExecute())
		.selector(0, context.node.selectAll("g.legend"))
		.palette(0, colorPalette)
		.shape(0, "square")
		.title(0, context.getDataSlotLabel("legend.title", colorSlot))
		.titleFill(0, ObjectConverter.asString(context.getPropertyValue("legend.titlestyle.fill")))
		.titleFontSize(0, ObjectConverter.asString(context.getPropertyValue("legend.titlestyle.fontsize")))
		.titleFontFamily(0, ObjectConverter.asString(context.getPropertyValue("legend.titlestyle.fontfamily")))
		.setDataSlot(0, colorSlot);
		// When the legends' reported visibility differs from showLegend, updateType is forced to 1
		// so the layout block below runs even on a lighter update.
		boolean legendVisibilityChanged = (_legends.anyVisible() != showLegend)? true : false;
		if (legendVisibilityChanged) {
			updateType = 1;
		}

		// Re-layout the whole chart based on the size contributed by the various parts.
		if (updateType <= 1) {
			// The layout measures the legend first, then splits the remaining space; the legend
			// position is re-read afterwards because the layout may choose a different one than
			// requested.
			prepareLayoutComponent();
			prepareLayoutSizables(_layoutComponent, false, false, false, false, showLegend);
			
			_legends.preLayout(_layoutComponent);
			_layoutComponent.layout();

			// re-get the Legend Position that was actually set by the layoutSlot.
			// Since the layoutSlot makes choices we have to find out what they are.
			legendPosition = _layoutComponent.legendPosition();
			_legends.position(legendPosition);

			// Now that the legend positions are known 
			// Get the set rectangular areas for different SVG components in the chart
			// based on the availability of space they declare to the layoutSlot.
			chartRect = _layoutComponent.elementRect();		
			legendRect = _layoutComponent.legendRect();

			// The clip rectangle is rebuilt only with the layout, so it always matches the current
			// chartRect.
			_clip
			.clipRect(chartRect)
			.applyTo(_chart.select(".cliparea"))
			.run((Selection) context.node.select("defs"));
		}

		_legends.rectangle(legendRect).draw();

		// The label formatter comes from the label slot when one is mapped.
		ValueFunction<Object,String> labelCustomFormatter = context.getCustomFormatterForElementLabels(labelSlot);
		if (labelSlot == null) {
			context.getCustomFormatterForElementLabels(categorySlot);
		}

		String currentlyReached = context.message("currently.reached", "currently reached");
		String reachedOverTarget = context.message("reached.over.target", "reached over target");

		// Rows are copied into a plain array once, so both the grouping loop and makeDatum walk
		// the same snapshot.
		Object[] dataArray = _data.toArray();

		OMap<Object, ArrayEx<Object>> categoryMap = new OMap<Object, ArrayEx<Object>>();

		// Per-category mode: rows are grouped by category in first-seen order, e.g. rows with
		// categories A, B, A give catIndMap {A:0, B:1}, categories [A, B], and A holding rows 1
		// and 3.
		if (categorySlot != null) {
			OMap<String, Integer> catIndMap = new OMap<String, Integer>();

			// Switching from a single dial to per-category dials fades out and removes everything
			// under the element group, then calls firstRender on dial 0, which may be carried into
			// the new layout.
			if (LASTCHART_ONE.equals(lastChart)) {
				// Remove existing visualizations
				_chart.selectAll("g.element-group").selectAll("*").transition().duration(transitionDur)
				.attr("opacity", 0).remove();

				_dialComponents[0].firstRender();
			}
			lastChart = LASTCHART_MULTI;
			int numCategories = 0;
			for (Object datum : dataArray) {
				Object key = categorySlot.getValue(datum);

				if (!categoryMap.containsKey(key)) {
					// Category values are cast to String, so a category slot must yield strings.
					catIndMap.put((String) key, numCategories++);
					
					ArrayEx<Object> categoryData = new ArrayEx<Object>();
					categoryData.add(datum);
					categoryMap.put(key, categoryData);
				} else {
					ArrayEx<Object> categoryData = categoryMap.get(key);
					
					categoryData.add(datum);
				}
			}
			
			// Rebuilds the ordered array from the map so categories[index] matches each category's
			// first-seen position.
			categories = new String[numCategories];
			
			for (String key : catIndMap.keySet()) {
				categories[catIndMap.get(key)] = key;
			}

			// Must run before categoryIndMap is replaced, because resizeDialComponents uses the
			// old map to move surviving dials to their new indices.
			resizeDialComponents(numCategories, categories, categoryIndMap, catIndMap);
			categoryIndMap = catIndMap;

			// One grid cell per category, in row-major order, indexed the same way as categories.
			RectStruct[] subChartRects = subdivideChartRect(chartRect, numCategories);
			
			Selector categoryCharts = _chart.selectAll("g.element-group").selectAll(".category")
					.data(categories);
			
			// Captured for the anonymous class below, which reads categoryIndMap when the class
			// attribute is evaluated.
			final DialView self = this;
			
			categoryCharts.enter()
				.append("g")
				.attr("class", new ValueFunction<SceneNode, String>() {
					@Override
					public String getValue(SceneNode context, Object data,
							int i, int group) {
						// By the time this runs categoryIndMap already holds the new map, so each
						// group gets the class "category cat-<index>" used by the per-category
						// select below.
						return "category cat-" + self.categoryIndMap.get((String) data);
					}
			});
			
			// Groups for categories no longer in the data fade out and are removed.
			Rave.transition((Selection) categoryCharts.exit()).attr("opacity", 0).remove();
			
			// All category dials share one maximum computed over the whole data
			double maxValue = ObjectConverter.toDouble(context.getPropertyValue("maxValue"));
			// All category dials share one maximum, computed by dial 0 over every row and seeded
			// with the maxValue property, so their arcs are on the same scale.
			maxValue = _dialComponents[0].calculateMaxValue(makeDatum(dataArray), maxValue);
			
			int i = 0;
			for (String category : categories) {
				Object[] categoryDataArray = categoryMap.get(category).toArray();
				// Every dial gets the same styling properties; only its rows, its grid cell and
				// the shared maximum differ, and categoryDial(true) marks it as one of several.
				_dialComponents[i]
					.dialData(makeDatum(categoryDataArray))
					.bounds(subChartRects[i])
					.colorPalette(colorPalette)
					.currentlyReached(currentlyReached)
					.reachedOverTarget(reachedOverTarget)
					.valueCustomFormatter(labelCustomFormatter)
					.transitionDur(transitionDur)
					.minFontSize(getCSSSizeToPixelNumber("minFontSize"))
					.showAsPercentage(getBooleanProperty("showAsPercentage"))
					.roundedEnds(getBooleanProperty("roundedEnds"))
					.startAngle(ObjectConverter.toDouble(context.getPropertyValue("startAngle")))
					.maxValue(maxValue)
					.categoryDial(true)
					.paddingColor(getStringProperty("paddingColor"))
					.backRingColor(getStringProperty("backRingColor"))
					.dialWidth(getCSSSizeToPixelNumber("dialWidth"))
					.dialPadding(getCSSSizeToPixelNumber("dialPadding"))
					.centerRadius(getCSSSizeToPixelNumber("centerRadius"))
					.centerPaddingRadius(getCSSSizeToPixelNumber("centerPaddingRadius"))
					.centerBackgroundRadius(getCSSSizeToPixelNumber("centerBackgroundRadius"))
					.proportionalWidths(getBooleanProperty("proportionalWidths"))
					.borderWidth(context.convertCSSSizeToPixels(context.getPropertyValue("borderWidth")))
					.borderColor(ObjectConverter.asString(context.getPropertyValue("borderColor")))		
					.centerColor(getStringProperty("centerColor"))
					.setRenderCallback(this.context.getRenderCallback())
					;
		
				// The value label style is applied after the builder chain so a CSS font shorthand
				// can take the place of the separate color, size and family properties.
				applyValueLableStyle(_dialComponents[i]);

				// The selector string uses i before the index expression increments it, so group
				// cat-i and dial i are always paired.
				_chart.selectAll("g.cat-" + i).transition().duration(transitionDur)
				.call(_dialComponents[i++]);
			}
		} else {
			// Single-dial mode: clearing categoryIndMap makes the hover listeners send labels to
			// dial 0.
			categories = null;
			categoryIndMap = null;
			resizeDialComponents(1, null, null, null);

			// Switching from per-category dials back to one dial removes all category groups and
			// calls firstRender on dial 0.
			if (LASTCHART_MULTI.equals(lastChart)) {
				// Remove existing visualizations
				_chart.selectAll("g.element-group").selectAll(".category").remove();
				
				_dialComponents[0].firstRender();
			}

			lastChart = LASTCHART_ONE;
			// Here the maxValue property is passed as is, unlike the per-category path, which
			// first combines it with the data through calculateMaxValue.
			_dialComponents[0]
				.dialData(makeDatum(dataArray))
				.bounds(chartRect)
				.colorPalette(colorPalette)
				.currentlyReached(currentlyReached)
				.reachedOverTarget(reachedOverTarget)
				.valueCustomFormatter(labelCustomFormatter)
				.transitionDur(transitionDur)
				.minFontSize(getCSSSizeToPixelNumber("minFontSize"))
				.showAsPercentage(getBooleanProperty("showAsPercentage"))
				.roundedEnds(getBooleanProperty("roundedEnds"))
				.startAngle(ObjectConverter.toDouble(context.getPropertyValue("startAngle")))
				.maxValue(ObjectConverter.toDouble(context.getPropertyValue("maxValue")))
				.paddingColor(getStringProperty("paddingColor"))
				.backRingColor(getStringProperty("backRingColor"))
				.dialWidth(getCSSSizeToPixelNumber("dialWidth"))
				.dialPadding(getCSSSizeToPixelNumber("dialPadding"))
				.centerRadius(getCSSSizeToPixelNumber("centerRadius"))
				.centerPaddingRadius(getCSSSizeToPixelNumber("centerPaddingRadius"))
				.centerBackgroundRadius(getCSSSizeToPixelNumber("centerBackgroundRadius"))
				.proportionalWidths(getBooleanProperty("proportionalWidths"))
				.borderWidth(context.convertCSSSizeToPixels(context.getPropertyValue("borderWidth")))
				.borderColor(ObjectConverter.asString(context.getPropertyValue("borderColor")))		
				.centerColor(getStringProperty("centerColor"))
				.setRenderCallback(this.context.getRenderCallback())
				;
	
			applyValueLableStyle(_dialComponents[0]);
	
			_chart.selectAll("g.element-group").transition().duration(transitionDur)
			.call(_dialComponents[0]);
		}
		
		// Clears the pending update state once the dials are drawn, so the next draw starts from a
		// fresh update type.
		resetUpdate();

		// Tags the dial slices and legend swatches with a shared class so they can be styled
		// together.
		_chart.selectAll(".element-shape").classed("bundle-shape", true);//for styling all the slices
        _chart.selectAll(".legendShape").classed("bundle-shape", true);
		setBackgroundProperties(chartRect, transitionDur);

		if(context.getPostrenderCallback() != null) {
			_chart.call(context.getPostrenderCallback());
		}

		return null;
	}

	/**
	 * A non-empty valueFont is parsed as a CSS font shorthand and wins; otherwise the separate
	 * valueColor, valueSize and valueFontFamily properties are used.
	 */
	private void applyValueLableStyle(DialComponentImpl _dialComponent) {
		String valueFont = ObjectConverter.asString(context.getPropertyValue("valueFont"));
		if (valueFont != null && valueFont.length() != 0) {
			_dialComponent.valueLabelStyle(FontPropertyParser.parseCSSFont(valueFont));
		} else {
			_dialComponent.valueLabelStyle(
					getStringProperty("valueColor"),
					context.convertCSSSizeToPixels(getCSSSizeToPixelNumber("valueSize")),
					getStringProperty("valueFontFamily"));
		}
	}
	
	@SuppressWarnings("unchecked")
	// Translate data into entries and reference mapper functions
	DialDatum[] makeDatum(Object[] dataArray) {
		// Builds one DialDatum per raw row, in the same order, keeping the raw row alongside the
		// slot values.
		ArrayEx<DialDatum> dialData = new ArrayEx<DialDatum>();

		for (int i = 0; i < dataArray.length; i++) {
			// Optional slots give null when not mapped; category and label must be strings, and
			// maxValue must be a Number when mapped.
			String category = (String) (categorySlot != null ? categorySlot.getValue(dataArray[i]) : null);

			String label = (String) (labelSlot != null ? labelSlot.getValue(dataArray[i]) : null);

			Object color = (Object) (colorSlot != null ? colorSlot.getValue(dataArray[i]) : null);

			// The value slot has no null check here; draw() returns before reaching this point on
			// a full update without one.
			Number value = (Number) valueSlot.getValue(dataArray[i]);

			Number maxValue = (maxValueSlot != null ? (Number) maxValueSlot.getValue(dataArray[i]) : null);
			
			Object key = (keySlot != null ? keySlot.getValue(dataArray[i]) : null);

			DialDatum datum = new DialDatum(dataArray[i], category, label, color, value, maxValue, key);

			dialData.add(datum);
		}

		// Sized to the row count, so the result has exactly one datum per input row.
		DialDatum[] dialDatums = new DialDatum[dataArray.length];

		return dialData.toArray(dialDatums);
	}

	// Resize the dial component array, reusing existing dials for categories that are still present
	private void resizeDialComponents(int size, String[] categories, OMap<String, Integer> oldCatMap,
			OMap<String, Integer> newCatMap) {
		// The first call creates all dials fresh; an unchanged size keeps the existing array as it
		// is, whatever categories it holds.
		if (_dialComponents == null) {
			_dialComponents = new DialComponentImpl[size];
			for (int i = 0; i < size; i++) {
				_dialComponents[i] = new DialComponentImpl(context.instanceId() + i);
			}
		} else if (size != _dialComponents.length) {
			DialComponentImpl[] newDials = new DialComponentImpl[size];
			// Collapsing to a single dial keeps the dial at index 0, creating one only if that
			// slot is empty.
			if (size == 1 && categories == null) {
				if (_dialComponents[0] != null) {
					newDials[0] = _dialComponents[0];
				} else {
					newDials[0] = new DialComponentImpl(context.instanceId());
				}
			} else {
				// With no old map (the previous draw was single-dial), the old dial 0 becomes the
				// first category dial.
				if (oldCatMap == null) {
					if (_dialComponents[0] != null) {
						newDials[0] = _dialComponents[0];
					}
				} else {
					// Dials for categories present before and now are moved to their new index,
					// e.g. old {A:0, B:1, C:2} and new [C, D] puts old dial 2 at index 0.
					for (int i = 0; i < size; i++) {
						if (oldCatMap.containsKey(categories[i])) {
							newDials[newCatMap.get(categories[i])] = _dialComponents[oldCatMap.get(categories[i])];
						}
					}
				}

				// Any index still empty, such as D in that example, gets a new dial.
				for (int i = 0; i < size; i++) {
					if (newDials[i] == null) {
						newDials[i] = new DialComponentImpl(context.instanceId() + i);
					}
				}
			}
			_dialComponents = newDials;
		}
	}

	/**
	 * The border style built here is what unhighlight and deselectAll reapply to shapes, so
	 * resetting a shape restores the configured border.
	 */
	protected void setActionsWithBorder() {
		final DialView self = this;
		final String borderWidth = context.convertCSSSizeToPixels(context.getPropertyValue("borderWidth"));
		Object v = getProperty("borderColor");
		String borderColor = v == null? null : ObjectConverter.toString(v);

		final OMap<String,Object> style = new OMap<String,Object>();
		style.put("stroke-width", borderWidth );
		style.put("stroke", borderColor);

		final ActionImpl highlightAction = context.actions.action("highlight");
		final ActionImpl unhighlightAction = context.actions.action("unhighlight");
		final ActionImpl deselectAllAction = context.actions.action("deselectAll");

		// On mouse enter the highlight action runs on the hovered shape, then the dial that owns
		// the shape's datum shows labels for it; in per-category mode the owner is found through
		// categoryAccessor and categoryIndMap.
		SelectorEventListener<Event> highlightEventListener = new SelectorEventListener<Event>() {
			public void onEvent(SceneNode node, Object data, int i, int group, Event event) {
				highlightAction.call(new Object[] { Rave.select(node) });

				if (self.categoryIndMap != null) {
					String category = (String) self.categoryAccessor.getValue(data);
					int catIndex = self.categoryIndMap.get(category);
					self._dialComponents[catIndex].setLabels(data);
				} else {
					self._dialComponents[0].setLabels(data);
				}
			}
		};

		highlightAction.setBindFn(BundleUtils.bindOrUnbindActionFunctionCreater(context,
				".chart .element-shape", new String[]{"mouseenter.default"}, highlightEventListener));

		// The unbind function uses the same selector and event name with no listener, so unbinding
		// removes exactly what the bind function added.
		highlightAction.setUnbindFn(BundleUtils.bindOrUnbindActionFunctionCreater(context,
				".chart .element-shape", new String[]{"mouseenter.default"}, null));

		// On mouse out the unhighlight action restores the border style and the owning dial's
		// labels are cleared by passing null.
		SelectorEventListener<Event> unhighlightEventListener = new SelectorEventListener<Event>() {
			public void onEvent(SceneNode node, Object data, int i, int group, Event event) {
				unhighlightAction.call(new Object[] { Rave.select(node), style });

				if (self.categoryIndMap != null) {
					String category = (String) self.categoryAccessor.getValue(data);
					int catIndex = self.categoryIndMap.get(category);
					self._dialComponents[catIndex].setLabels(null);
				} else {
					self._dialComponents[0].setLabels(null);
				}
			}
		};

		unhighlightAction.setBindFn(BundleUtils.bindOrUnbindActionFunctionCreater(context,
				".dial-group .element-shape", new String[]{"mouseout.default"}, unhighlightEventListener));

		unhighlightAction.setUnbindFn(BundleUtils.bindOrUnbindActionFunctionCreater(context,
				".dial-group .element-shape", new String[]{"mouseout.default"}, null));

		// A click or touch on a background resets every element shape to the border style at full
		// opacity and clears its selected property.
		SelectorEventListener<Event> deselectAllEventListener = new SelectorEventListener<Event>() {
			public void onEvent(SceneNode node, Object data, int i, int group, Event event) {
				((Selector) self.context.node.selectAll(".element-shape")
				.style(style))
				.style("opacity", 1)
				.property("selected", null);
			}
		};

		deselectAllAction.setBindFn(BundleUtils.bindOrUnbindActionFunctionCreater(context,
				".backgrounds, .background", new String[]{"click.default", "touchstart.default"}, deselectAllEventListener));

		deselectAllAction.setUnbindFn(BundleUtils.bindOrUnbindActionFunctionCreater(context,
				".backgrounds, .background", new String[]{"click.default", "touchstart.default"}, null));
	}

	/**
	 * Splits the chart area into at least numDivisions equal cells. Starting from counts that fit
	 * the tile size, a row or column is dropped while the grid still has enough cells. E.g.
	 * 400x200 with 3 divisions gives tile size 133, so 3 columns by 1 row of 133.3x200 cells.
	 */
	private RectStruct[] subdivideChartRect(RectStruct currentRect, int numDivisions) {
		double width = currentRect.width,
		height = currentRect.height;
		
		int tileSize = getTileSize(width, height, numDivisions);
		
		int horizCount = (int) (width / tileSize),
			vertCount = (int) (height / tileSize);
		
		//Do an extra adjustment to make up for the tile size not being 
		//evenly divisible into the x- and y-axes.
		boolean adjustTiling = true;
		// Cells stretch to fill the whole rectangle, so they are only square when the tile size
		// divides both sides evenly.
		double subWidth = currentRect.width / horizCount,
		subHeight = currentRect.height / vertCount;
		while (adjustTiling) {
			// When cells are narrower than tall a row is removed, otherwise a column, as long as
			// the smaller grid still holds numDivisions cells.
			if (subWidth < subHeight) {
				if (horizCount * (vertCount - 1) >= numDivisions) {
					vertCount--;
					
					subHeight = currentRect.height / vertCount;
				} else {
					adjustTiling = false;
				}
			} else {
				if ((horizCount - 1) * vertCount >= numDivisions) {
					horizCount--;
					
					subWidth = currentRect.width / horizCount;
				} else {
					adjustTiling = false;
				}
			}
		}
		
		ArrayEx<RectStruct> newChartRects = new ArrayEx<RectStruct>();
			
		double y = currentRect.y;
		
		// Cells are produced row by row, left to right, which is the order draw() assigns them to
		// categories.
		for (int i = 0; i < vertCount; i++) {
			double x = currentRect.x; 
			
			for (int j = 0; j < horizCount; j++) {
				RectStruct newRect = new RectStruct(x, y, subWidth, subHeight);
				
				newChartRects.add(newRect);
				
				x += subWidth;
			}
			
			y += subHeight;
		}
		
		RectStruct[] subRects = new RectStruct[numDivisions];
		
		return newChartRects.toArray(subRects);
	}
	
	/**
	 * Picks a square tile size for tileCount tiles in a width by height area. It estimates a grid
	 * from the aspect ratio, then takes the largest square that fits it. E.g. 400x200 with 3
	 * tiles: aspect 0.5, estimate 2x1, size 200, but 2 cells are too few, so it tries 3 columns
	 * (133) or 2 rows (100) and keeps 133.
	 */
	private static int getTileSize(double width, double height, int tileCount) {
		double aspect = height / width;
		
		double xf = Math.sqrt(tileCount / aspect);
		double yf = xf * aspect;
		
		// Counts are at least 1, so the divisions below never divide by a zero count.
		int xCount = (int) Math.max(1, Math.floor(xf)),
		yCount = (int) Math.max(1, Math.floor(yf));
		
		int xSize = (int) Math.floor(width / xCount),
		ySize = (int) Math.floor(height / yCount);
		
		int tileSize = Math.min(xSize, ySize);
		
		// Recounts how many squares of this size fit, since the floored size can fit more than the
		// estimate.
		xCount = (int) Math.floor(width / tileSize);
		yCount = (int) Math.floor(height / tileSize);
		
		if (xCount * yCount < tileCount) {	
			// If neither one extra column nor one extra row would give enough cells, both are
			// added and the smaller resulting size is taken.
			if ((xCount + 1) * yCount < tileCount && xCount * (yCount + 1) < tileCount) {
				xSize = (int) Math.floor(width / (xCount + 1));
				ySize = (int) Math.floor(height / (yCount + 1));
				
				tileSize = Math.min(xSize, ySize);
			} else { //one extra column or row is enough, so pick the larger of the two tile sizes
				int testX = (int) Math.ceil((double) tileCount / yCount),
						testY = (int) Math.ceil((double) tileCount / xCount);
				
				xSize = (int) Math.min(Math.floor(width / testX), Math.floor(height / yCount));
				
				ySize = (int) Math.min(Math.floor(width / xCount), Math.floor(height / testY));
				
				tileSize = Math.max(xSize, ySize);
			}
		}
			
		return tileSize;
	}
	
	@Override
	protected String[] getGroupStructure() {
		// Declares the scene groups this view draws into; draw() selects by names from it such as
		// defs, g.element-group and g.legend.
		return new String[] {
				"defs",
				"g.vizlibrary vizlibrary-dial",
				"(",
					"rect.background chart",
					"g.chart",
					"(",
						"g.content",
						"(",
							"g.gridlines",
							"(",
								"g.grid left",
								"g.grid bottom",
							")",
							"rect.background elements",
							"g.elements",
							"(",
								"g.element-group",
							")",
						")",
					")",
					"g.legends",
					"(",
						"g.legends-layout",
						"g.legend",
					")",
				")"
			};
	}
}
