/*
 * Draws a bubble chart in one of three modes, chosen on each draw(). Tabular data with an x or y
 * slot bound becomes a scatterplot. Other tabular data becomes a packed bubble layout of its rows,
 * and hierarchical data becomes a nested packed bubble layout. setup() must run first: it creates
 * the point, packed bubble and shadow filter components and binds zoom, double-click and delayed
 * click-selection actions. The inherited updateType gates the work: 0 rebuilds everything, and
 * higher values skip more stages. lastWasPacked records the mode of the previous draw so that
 * shapes left over from the other mode are removed. In packed modes the stored hierarchy is cloned
 * on each draw so negatives can be dropped, sizes clamped and zero sizes replaced.
 */
package com.ibm.vida.rave.bundles.bubbleBundle;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.vida.rave.bundles.components.ComponentConfiguration;
import com.ibm.vida.rave.bundles.components.FilterComponentImpl;
import com.ibm.vida.rave.bundles.components.PackedBubbleComponentImpl;
import com.ibm.vida.rave.bundles.components.PointComponentImpl;
import com.ibm.vida.rave.bundles.data.HierarchyBundleDatum;
import com.ibm.vida.rave.bundles.data.PointDataUtilities;
import com.ibm.vida.rave.bundles.views.BundleView;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.behavior.Zoom;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.color.RGB;
import com.ibm.vida.rave.core.event.Event;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.internal.css.CSSUtil;
import com.ibm.vida.rave.core.layout.AbstractPackLayout;
import com.ibm.vida.rave.core.layout.PackNode;
import com.ibm.vida.rave.core.nativeImpl.EventQueue;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scales.AbstractScale;
import com.ibm.vida.rave.core.scales.OrdinalScale;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.SelectorEventListener;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.ext.layout.bubble.BubbleLayout;
import com.ibm.vida.rave.library.action.ActionOperation;
import com.ibm.vida.rave.library.action.BundleUtils;
import com.ibm.vida.rave.library.action.internal.ActionImpl;
import com.ibm.vida.rave.library.datamodel.DataModel;
import com.ibm.vida.rave.library.datamodel.DataSet;
import com.ibm.vida.rave.library.datamodel.DataSlotEntry;
import com.ibm.vida.rave.library.framework.CoordinateScale;
import com.ibm.vida.rave.library.framework.internal.AsyncDrawOperation;
import com.ibm.vida.rave.library.framework.internal.BundleContext;
import com.ibm.vida.rave.library.framework.internal.CoordinateScaleImpl;
import com.ibm.vida.rave.library.framework.internal.HierarchyUtility;
import com.ibm.vida.rave.library.framework.internal.ScaleManager;
import com.ibm.vida.rave.library.palette.Palette;

import java.util.List;

public class BubbleView extends BundleView {
	
	 /**
	  * Zero-valued packed nodes get the size min(lowest non-zero size / 4, 2). A lowest size of 6
	  * gives 1.5; a lowest size of 20 gives 5, which is capped to 2.
	  */
	 private static final double ZERO_SUB_REDUCTION_FACTOR = 4.0;
	    /**
	     * Upper bound on the substitute size for zero-valued nodes, so one large smallest value
	     * cannot make zero bubbles large.
	     */
	    private static final double ZERO_SUB_MAX_VALUE = 2.0;

	//Data model
	@InlineStringConstant
	private static final String DATAMODEL_TABULAR = "tabular";
	
	//Dataslot ids
	@InlineStringConstant
	private static final String DATASET_DATA = "data";
	@InlineStringConstant
	private static final String DATASLOT_X = "x";
	@InlineStringConstant
	private static final String DATASLOT_Y = "y";
	@InlineStringConstant
	private static final String DATASLOT_SIZE = "size";
	@InlineStringConstant
	private static final String DATASLOT_COLOR = "color";
	@InlineStringConstant
	private static final String DATASLOT_LABEL = "label";
	@InlineStringConstant
	private static final String DATASLOT_KEY = "key";
	@InlineStringConstant
	private static final String DATASLOT_CHILDREN = "children";

	//Property ids
	@InlineStringConstant
	private static final String SYMBOL_SHAPE = "symbolShape";
	@InlineStringConstant
	private static final String ITEM_COLOR_ID = "itemColor";
	@InlineStringConstant
	private static final String LABEL_DISPLAY = "itemLabel.display";
	@InlineStringConstant
	private static final String LABEL_FONTSTYLE = "labelstyle.font";
	@InlineStringConstant
	private static final String PACKED_BUBBLE_NEGATIVE_VALUE_DISPLAY = "packedBubbleNegativeValueDisplay";
	@InlineStringConstant
	private static final String LABEL_OVERLAP = "itemLabel.overlap";

	//Layout ids
	@InlineStringConstant
	private static final String LAYOUT_PACKLAYOUT = "PackLayout";
	@InlineStringConstant
	private static final String LAYOUT_BUBBLELAYOUT = "BubbleLayout";

	/**
	 * True between a first click and the end of its 200 ms timer. A second click inside that
	 * window clears it and cancels the pending selection toggle.
	 */
	private boolean clicked = false;
	/**
	 * Mode of the previous draw. It decides which stale elements to remove and which
	 * render-callback categories the no-update path reports.
	 */
	private boolean lastWasPacked = false;
	/**
	 * Timeout handle of the pending single-click action; it is cleared when a second click arrives
	 * in time.
	 */
	private Object handle;
	private PointComponentImpl _pointComponent = null;
	private PackedBubbleComponentImpl _packedBubbleComponent=null;
	private FilterComponentImpl _filter;

	/**
	 * Points built from the current rows by PointDataUtilities.buildPoints; they are the data
	 * handed to the point component.
	 */
	private List<PointDataUtilities.PointDatum> _scatterplotData;
	/**
	 * Axis scales, rebuilt only in scatter mode when updateType is 0 or 1. renderPackedBubble sets
	 * both to null, so getCoordinateScale then returns null.
	 */
	CoordinateScaleImpl independentScale;
	CoordinateScaleImpl dependentScale;
	/**
	 * Copies of the axis scales taken when they are rebuilt, stored in screen orientation (swapped
	 * when transposed). Their domains are copied back into the live scales before zoom is
	 * configured.
	 */
	private AbstractScale<?, ?> zoomXScale;
	private AbstractScale<?, ?> zoomYScale;

	/**
	 * Set in draw(); the zoom binding attaches the zoom behaviour only while this is true.
	 */
	private boolean scatter;

	/**
	 * Built only when updateType is 0, so lighter updates reuse the previous tree.
	 * renderPackedBubble reads _nodes and packNodes reads _root.
	 */
	private HierarchyUtility.HUResult _hierarchyData;
	/**
	 * Timer for the delayed axis redraw after a zoom ends; restarted on each zoomend.
	 */
	private Object zoomendedTimer;

	/**
	 * Constructor
	 * 
	 * @param context - Context of BundleView
	 */
	BubbleView(BundleContext context) {
		super(context);
	}

	@Override
	protected boolean isAxesManagerRequired(){
		// Scatter mode needs axes; packed modes keep them but hide them with _axes.visible(false).
		return true;
	}

	/**
	 * Must run before draw(), which uses the components created here and relies on the action
	 * bindings set up below.
	 */
	@Override
	 public void setup() {
	        super.setup();

			// The instance id prefix keeps component ids distinct per chart; the filter id is
			// later referenced through url(#id) in applyShadow.
			_pointComponent = new PointComponentImpl(context.instanceId() + "point");
			  // The point component reads x and y through these accessors, which match the point
			  // objects produced by buildPoints.
			  _pointComponent
		        .independentAccessor(PointDataUtilities.X_ACCESSOR)
		        .dependentAccessor(PointDataUtilities.Y_ACCESSOR);
			  _packedBubbleComponent = new PackedBubbleComponentImpl(context.instanceId() + "packed");
			  _filter = new  FilterComponentImpl(context.instanceId() + "drop_shadow");

			// Captured so the anonymous listeners below can reach fields and actions of this view.
			final BubbleView self = this;

			OMap<String, Object> style = new OMap<String, Object>();
			// Default actions on element shapes use a zero stroke width as their style.
			style.put("stroke-width", "0px");
			BundleUtils.setupDefaultActions(context, ".chart .element-shape", style);
			
			// Zoom bind
			ActionImpl zoomScatter = (ActionImpl)context.actions.action("zoom");
			// The zoom behaviour is only attached in scatter mode; renderPackedBubble also calls
			// the zoom unbind function.
			zoomScatter.setBindFn(new BundleUtils.BindingOperation() {
				public void call() {
					if (self.scatter) {
						self.context.node.selectAll(".chart").call((RunFunction)self.context.actions.action("zoom").get("zoom"));
					}
				}
			});
			
			//zoom into packed bubble view on double click
			final ActionImpl zoomAction = (ActionImpl) self.context.actions.action("zoomPackedBubble").setOperation(new ActionOperation() {
				public void call(Object... params) {
					// A background double-click calls zoomAction.call(null), which passes a null
					// array, so the guard yields null; bubble double-clicks pass the bound datum.
					self._packedBubbleComponent.clickAction(params != null ? params[0] : null);
				}
			});

			zoomAction.setBindFn(new BundleUtils.BindingOperation() {
				public void call() {
					// Double-clicking the element background runs the zoom action with no datum.
					self.context.node.select("rect.background.elements").on("dblclick.default",
							new SelectorEventListener<Event>() {
						public void onEvent(SceneNode sceneNode, Object data, int index, int groupIndex,
								Event evt) {
							zoomAction.call(null);
						}
					});
					// Parent bubbles, child bubbles and child shims each pass their own datum to
					// the packed bubble click action.
					self.context.node.selectAll(
							".element-shape.packed-bubble-parent, .element-shape.packed-bubble-child, .element-shim.packed-bubble-child")
					.on("dblclick.default", new SelectorEventListener<Event>() {
						public void onEvent(SceneNode sceneNode, Object data, int index, int groupIndex,
								Event evt) {
							zoomAction.call(data);
						}
					});

				}
			}); // dbl bind

			final ActionImpl toggleSelectionAction = context.actions.action("toggleSelect");
			final ActionImpl deselectAllAction = context.actions.action("deselectAll");
			// Delays the selection by 200 ms so a double-click, which fires two clicks, reaches
			// only the double-click zoom and does not toggle selection.
			final SelectorEventListener<Event> toggleSelectionListener = new SelectorEventListener<Event>() {
				public void onEvent(final SceneNode selected, Object data, int index, int groupIndex,
						Event event) {
					// A second click within the window cancels the pending toggle and resets the
					// flag.
					if (clicked) {
						// detected the second click
						self.clicked = false;
						EventQueue.clearTimeout(handle);
					} else {
						self.clicked = true;
						handle = EventQueue.setTimeout(new com.ibm.vida.rave.core.util.Runnable() {
							@Override
							public void run() {
								self.clicked = false;
								// Runs only if no second click arrived. A parent bubble clears
								// every selection; any other shape is toggled against the set of
								// non-parent shapes.
								if (selected.containsClass("packed-bubble-parent")) {
								    // Clicking a parent bubble resets the selection
									deselectAllAction.call(self.context.node.selectAll(".chart .element-shape"));
								} else {
								    // Regular single selection
									toggleSelectionAction.call(Rave.select(selected),self.context.node.selectAll(".chart .element-shape").filter("*:not(.packed-bubble-parent)"));
								}
							}
						}, 200);
					}
				}

			};

			// Click and touchstart share one listener, so touch input gets the same double-tap
			// filtering.
			toggleSelectionAction
			.setBindFn(new BundleUtils.BindingOperation() {
				public void call() {
					self.context.node.selectAll(".chart .element-shape")
					.on("click.default", toggleSelectionListener)
					.on("touchstart.default", toggleSelectionListener);

				}
			});

		}

	public AsyncDrawOperation draw() {
		// When nothing needs updating, only the render callbacks run again, with categories that
		// depend on the last mode, and nothing is redrawn.
		if (isUpdateNothing()) {
			if (context.getRenderCallback() != null) {
				 if (lastWasPacked)
				 {
					_chart.selectAll(".element-shape.positive").call(context.getRenderCallback(),"positive-elements");
					 _chart.selectAll(".element-shape.negative").call(context.getRenderCallback(),"negative-elements");
					 _chart.selectAll(".element-shape.zero").call(context.getRenderCallback(),"zero-elements");
			     
				 }
				 else
				   _chart.selectAll(".element-shape").call(context.getRenderCallback(),"elements");
				_axes.executeRenderCallbacks();
			}
			return null;
		}
		
		// Prepares the root group used by all later selections; if the data model fails
		// validation, nothing is drawn.
		preDraw("g.vizlibrary-bubble");
		
		if(!validateDataModel("g.element-group", "g.axis")) {
			return null;
		}
		      
		if (context.getPrerenderCallback() != null) {
			_chart.call(context.getPrerenderCallback());
		}

		// A full update (0) clears every selection first, but only when the deselectAll action is
		// auto-bound.
		if (updateType == 0) {
			if (context.actions.action("deselectAll").autoBind()) {
				context.actions.action("deselectAll").call( context.node.selectAll(".element-group .element-shape")); //all selections
			}
		}

		setBorder("symbol.borderWidth", "symbol.borderColor");

		// Both packed paths drop this duration to 0 when effect.name is unset or "none"; scatter
		// mode does the same itself.
		final int duration = getEffectDuration("");

		setBackgroundProperties(_layoutComponent.chartRect(), duration);

		DataSet dataSet = dataModel.dataset(DATASET_DATA);
		String dataModelId = dataModel.getDescriptor().id();

		// Tabular data with x or y bound is a scatterplot; tabular data with neither is packed by
		// rows. Any other model is treated as a hierarchy.
		if(DATAMODEL_TABULAR.equals(dataModelId)) {
			DataSlotEntry xDataSlotEntry = dataSet.slot(DATASLOT_X).entry();
			DataSlotEntry yDataSlotEntry = dataSet.slot(DATASLOT_Y).entry();
			scatter = (accessorOf(xDataSlotEntry) != null) || (accessorOf(yDataSlotEntry) != null);
			if (scatter) {
				drawScatterplot(_chart, dataModel, duration);
			} else {
				drawTabularPackedBubble(_chart, dataSet, duration);
			}
		}
		else {
			scatter = false;
			drawHierarchicalPackedBubble(_chart, dataSet, duration);
		}

		// Applied after the elements are drawn so that the new paths get the filter attribute.
		setShadow();

		// Marks the pending update as handled; the post-render callback then sees the finished
		// chart.
		resetUpdate();

		if(context.getPostrenderCallback() != null) {
			_chart.call(context.getPostrenderCallback());
		}
		
		return null;
	}

	/**
	 * Returns the x or y axis scale for the matching role; in packed modes both are null.
	 */
	public CoordinateScale getCoordinateScale(final String role) {
		if ("ROLE_X1".equals(role)) {
			return independentScale;
		}
		else if ("ROLE_Y1".equals(role)) {
			return dependentScale;
		}
		else {
			return null;
		}
	}
	private void setShadow() {
		// The shadow.style text is parsed into three CSS sizes and an RGB colour, which configure
		// the filter placed in defs.
		final String drop_shadow = ObjectConverter.asString(context.getPropertyValue("shadow.style"));
		Object[] style = CSSUtil.parseShadowStyle(drop_shadow);
		if (style != null) {
			_filter.setDropshadow(
					context.convertCSSSizeToPixels(style[0]),
					context.convertCSSSizeToPixels(style[1]),
					context.convertCSSSizeToPixels(style[2]),
					(RGB)style[3]);
			context.node.select("defs").call(_filter);
		}
		// The shadow shows only when the style parsed and shadow.display is true; otherwise the
		// filter attribute and property are set to null.
		final boolean enabled = ((style != null) && getBooleanProperty("shadow.display"));
		applyShadow(context.node.select("g.element-group").selectAll("path.element-shape"), enabled, drop_shadow);
		// Parent bubbles are set to no shadow after the element-group pass, so any parent paths it
		// matched lose the filter again.
		applyShadow(context.node.selectAll("path.packed-bubble-parent"), false, null); // cannot be turned on for bubble parents
		applyShadow(context.node.select("g.legendGroup").selectAll("path.legendShape"), enabled, drop_shadow);
	}

	/**
	 * Sets the filter reference and stores the shadow text on each node, or sets both to null when
	 * disabled.
	 */
	private void applyShadow(Selector s, boolean enabled, final String drop_shadow) {
		s
		.attr("filter", enabled ? ("url(#" + _filter.getId() + ")") : null)
		.property("_rave_drop_shadow", enabled ? drop_shadow : null);
	}
	
	private void drawScatterplot(Selector chart, final DataModel dataModel, int inDuration) {
		// Coming from a packed layout, the bubbles and labels of that mode are removed before
		// points are drawn.
		if (lastWasPacked)
		{
				chart.selectAll("circle.element-shape").remove();
			chart.selectAll("path.element-shape").remove();
			chart.selectAll("text.element-label").remove();
			lastWasPacked = false;
		}
		int duration = inDuration;
		// No effect, or "none", means no animation: the duration becomes 0.
		String effect = getStringProperty("effect.name");
		if ((effect == null) || "none".equals(effect)) {
			duration = 0;
		}

		DataSet dataSet = dataModel.dataset(DATASET_DATA);
		DataSlotEntry xDataSlotEntry= dataSet.slot(DATASLOT_X).entry();
		DataSlotEntry yDataSlotEntry = dataSet.slot(DATASLOT_Y).entry();
		DataSlotEntry colorDataSlotEntry = dataSet.slot(DATASLOT_COLOR).entry();
		DataSlotEntry sizeDataSlotEntry = dataSet.slot(DATASLOT_SIZE).entry();

		//if no color data slot entry use combination of labels as the legend title
		if (colorDataSlotEntry == null) {
			// Without a colour slot, the legend title joins the bound x, y and size labels with ",
			// ". With x "Sales" and size "Profit" bound, it is "Sales, Profit".
			String label = null;
			if ((xDataSlotEntry != null)  && (xDataSlotEntry.label() != null)) {
				label = xDataSlotEntry.label();
			}
			if ((yDataSlotEntry != null) && (yDataSlotEntry.label() != null)) {
				label = (label == null)
				? yDataSlotEntry.label()
						: label + ", " + yDataSlotEntry.label();
			}
			if ((sizeDataSlotEntry != null) && (sizeDataSlotEntry.label() != null)) {
				label = (label == null)
				? sizeDataSlotEntry.label()
						: label + ", " + sizeDataSlotEntry.label();

			}
			dataSet.slot(DATASLOT_COLOR).overrideLabel(label);
		}

		SingleValueFunction<Object, Object> xAccessor = accessorOf(xDataSlotEntry);
		SingleValueFunction<Object, Object> yAccessor = accessorOf(yDataSlotEntry);

		// Rows are converted to an array once; points, size domain and axis scales are all derived
		// from it.
		ArrayEx<Object> originalData = ObjectConverter.listToArray((List) dataSet.data());

		// Each point gets its x and y through the slot accessors, with a domain checker built from
		// the same rows.
		_scatterplotData = PointDataUtilities.buildPoints(originalData, xAccessor,  domainCheckerOf(originalData, xDataSlotEntry),yAccessor, domainCheckerOf(originalData, yDataSlotEntry));

		// Absolute values, so negative glyph settings still give positive sizes; they are the two
		// ends of the size scale range.
		final double glyphSize1 = Math.abs(ObjectConverter.toDouble(context.getPropertyValue("sizeScale.first")));
		final double glyphSize2 = Math.abs(ObjectConverter.toDouble(context.getPropertyValue("sizeScale.second")));

		// A numeric size domain maps linearly onto [first, second]. With no domain, sizeScale is
		// null and the size legend stays hidden.
		List<Object> domain = ScaleManager.numericDomain(originalData, sizeDataSlotEntry);
		final AbstractScale<?, ?> sizeScale = (domain != null)
				? ((AbstractScale<?, ?>)Rave.scale.linear().domain(domain).range(new ArrayEx(new Object[]{
						glyphSize1, glyphSize2
				}))) : null;

				Palette colorPalette = getPalette();
				colorPalette.setData(dataSet, DATASLOT_COLOR);
				colorPalette.setAccessor(originalDatumAccessor((SingleValueFunction<Object, Object>)dataSet.slot(DATASLOT_COLOR).entry()));
				colorPalette.setNullColor(ObjectConverter.asString(context.getPropertyValue("color.null")));

				boolean showLegend = isShowLegend();
				// A change in legend visibility forces updateType 1 so the layout below reruns.
				boolean legendVisibilityChanged = (_legends.anyVisible() != showLegend);
				if (legendVisibilityChanged) {
					updateType = 1;
				}

				// Maps both ends of the size domain to the null colour, so size swatches differ
				// only in their size, taken from sizeScale.
				OrdinalScale swatchSizeColors = null;
				if (sizeScale != null) {
					double minValue = ObjectConverter.toDouble(domain.get(0));
					double maxValue = ObjectConverter.toDouble(domain.get(1));
					String nullColor = ObjectConverter.asString(context.getPropertyValue("color.null"));
					swatchSizeColors = Rave.scale.ordinal()
							.domain(new ArrayEx(new Object[] {minValue, maxValue}))
							.range(new ArrayEx(new Object[] {nullColor}));
				}

				String legendPosition = getLegendPosition();
				String symbol = getStringProperty(SYMBOL_SHAPE);
				// Legend 0 is the colour legend and legend 1 the size legend, matching
				// getLegendCount.
				_legends.position(legendPosition)
				.transition(!"none".equals(effect), duration)
				.setPreExecute(context.getPreExecute())

				.visible(0, showLegend).selector(0, context.node.selectAll("g.legendColor"))
				.palette(0, colorPalette)
				.shape(0, symbol)
				.title(0, context.getDataSlotLabel("legend.title", colorDataSlotEntry))
				.titleFill(0, ObjectConverter.asString(context.getPropertyValue("legend.titlestyle.fill")))
				.titleFontSize(0, ObjectConverter.asString(context.getPropertyValue("legend.titlestyle.fontsize")))
				.titleFontFamily(0, ObjectConverter.asString(context.getPropertyValue("legend.titlestyle.fontfamily")))
				.setDataSlot(0, colorDataSlotEntry)

				.visible(1, showLegend && (sizeScale != null)).selector(1, context.node.selectAll("g.legendSize"))
				.scale(1, (AbstractScale)swatchSizeColors)
				.swatchSize(1, new ValueFunction<Object,Object>() {
					// Size swatches' size represents the range of the size scale
					public Object getValue(final Object context, Object data, int index, int groupIndex) {
						// Swatch size comes from the same sizeScale as the points, so the legend
						// matches the drawn bubble sizes.
						return ObjectConverter.toDouble(sizeScale.getValue(null, data, index, groupIndex));
					}})
					.shape(1, "circle")
					.setDataSlot(1, sizeDataSlotEntry)

					;

					boolean transpose = getBooleanProperty("transpose");

					// Scales, axes and layout are rebuilt only for updateType 0 or 1; higher
					// levels reuse them.
					if ((updateType <= 1)) {
						independentScale = ScaleManager.makeCoordinateScale(originalData, xDataSlotEntry);
						dependentScale = ScaleManager.makeCoordinateScale(originalData, yDataSlotEntry);

						// Axis padding grows with the square root of the larger glyph size. Sizes
						// 16 and 64 give 2 + 8 = 10 pixels.
						double pixels = (2 + Math.sqrt(Math.max(glyphSize1, glyphSize2)));
						if (independentScale != null) {
							independentScale.expandZeroExtent(false);
							independentScale.expandPixels(pixels, false);
							if (getBooleanProperty("axis.x.scale.nice")) {
								independentScale.nice();
							}
							if (getBooleanProperty("axis.x.scale.includeZero")) {
								independentScale.includeZero();
							}
							// Reuse axis scales for zoom
							if (transpose) {
								// When transposed, the independent scale lies along the vertical
								// screen axis, so its copy becomes the y zoom scale.
								zoomYScale = independentScale.scale().copy();
							} else {
								zoomXScale = independentScale.scale().copy();
							}
						}
						if (dependentScale != null) {
							dependentScale.expandZeroExtent(false);
							dependentScale.expandPixels(pixels, false);
							if (getBooleanProperty("axis.y.scale.nice")) {
								dependentScale.nice();
							}
							if (getBooleanProperty("axis.y.scale.includeZero")) {
								dependentScale.includeZero();
							}
							// Reuse axis scales for zoom
							if (transpose) {
								zoomXScale = dependentScale.scale().copy();
							} else {
								zoomYScale = dependentScale.scale().copy();
							}
						}

						_axes
						.visible(true)
						.pixAlign(true)
						.duration(duration)
						.transpose(transpose)
						.scale(0, independentScale)
						.scale(2, dependentScale)
						.setDataSlot(0, xDataSlotEntry)
						.setDataSlot(2, yDataSlotEntry)
						.useDefaultSelectors()
						.useDefaultX1Properties(true)
						.useDefaultY1Properties(true)
						.setTickFormatter(0, xDataSlotEntry)
						.setTickFormatter(2, yDataSlotEntry)
						;

						prepareLayoutComponent();
						prepareLayoutSizables(_layoutComponent, false, true, true, false, _legends.anyVisible());

						// With the legend at the left or right, it is laid out before the axes;
						// otherwise the axes go first. The boolean flag passed to preLayout
						// changes to match.
						final boolean isLegendLeftOrRight = "left".equals(legendPosition) || "right".equals(legendPosition);
						if (isLegendLeftOrRight) {
							_legends.preLayout(_layoutComponent, false);
							_axes.preLayout(_layoutComponent, false, 0.1, 0.05, 0, 0.1, 0.0, 0);

						}
						else {
							_axes.preLayout(_layoutComponent, true, 0.1, 0.05, 0, 0.1, 0.0, 0);
							_legends.preLayout(_layoutComponent, true);
						}

						_layoutComponent.layout();
						// The layout may move the legend, so the position it settled on is read
						// back.
						legendPosition = _layoutComponent.legendPosition();

						_axes.useBoundsFromLayout(_layoutComponent)
						.setScaleRanges(0.1, 0.05, 0);

						// Clears any earlier pan or zoom state, since the scales were just
						// rebuilt.
						resetZoom();

						_legends.rectangle(_layoutComponent.legendRect());
					}

					// Points are clipped to the element rectangle and the background rectangle is
					// sized to match.
					RectStruct elementRect =  _layoutComponent.elementRect();
					_clip.clipRect(elementRect).applyTo(chart.select(".content")).run((Selection) context.node.select("defs"));

					chart.select("rect.background.elements")
					.attr("x", elementRect.x)
					.attr("y", elementRect.y)
					.attr("width", elementRect.width)
					.attr("height", elementRect.height);


					// Scales in screen orientation: transposing swaps them, as it does for the
					// zoom copies.
					CoordinateScaleImpl xScale = independentScale;
					CoordinateScaleImpl yScale = dependentScale;
					if (transpose) {
						xScale = dependentScale;
						yScale = independentScale;
					}

					// Key, size and label accessors are wrapped with originalDatumAccessor so that
					// they read the original row behind each point.
					DataSlotEntry keyDataSlotEntry = dataSet.slot(DATASLOT_KEY).entry();
					DataSlotEntry labelDataSlotEntry = dataSet.slot(DATASLOT_LABEL).entry();

					((PointComponentImpl)_pointComponent
							.data(_scatterplotData.toArray())
							.key(originalDatumAccessor(accessorOf(keyDataSlotEntry))))
							.sizeAccessor(originalDatumAccessor(accessorOf(sizeDataSlotEntry)))
							.labelAccessor(originalDatumAccessor(accessorOf(labelDataSlotEntry)));
					((PointComponentImpl)((PointComponentImpl)_pointComponent
							.bounds(elementRect)
							.independentScale(independentScale)
							.dependentScale(dependentScale)
							.transpose(transpose)
							.colorPalette(colorPalette)
							.sizeScale(sizeScale)
							.effect(effect)
							.labelFont(getBackgroundConstrastLabelStyle(getBooleanProperty("contrast.label.color"), getStringProperty(LABEL_FONTSTYLE)))
							.labelFormatter(context.getCustomFormatterForElementLabels(labelDataSlotEntry))
							.setRenderCallback(context.getRenderCallback()))
							.labelContrast(getBooleanProperty("contrast.label.color"))
							.labelShadow(getBooleanProperty("label.shadow"))
							.setPreExecute(context.getPreExecute()))
							.defaultSize(glyphSize2)
							.symbol(symbol)
							.itemOverlap(getBooleanProperty(LABEL_OVERLAP))
							.itemLabel(getBooleanProperty(LABEL_DISPLAY))
							.itemLabelPosition(new ValueFunction<Object, Integer>() {
								public Integer getValue(Object context, Object data, int index, int groupIndex) {
									// Every point label uses the same fixed position value, 5.
									return 5;
								}
							})
							.borderWidth(context.convertCSSSizeToPixels(context.getPropertyValue("symbol.borderWidth")))
							.borderColor(ObjectConverter.asString(context.getPropertyValue("symbol.borderColor")))
							;

							// For updateType up to 2, saved zoom domains are copied back into the
							// live scales for the axes the "zoom" property allows ("all", "x" or
							// "y"), and zoom is reconfigured.
							if (updateType <= 2) {
								String ops = getStringProperty("zoom");
								if (xScale != null && (ops.equals("all") || ops.equals("x"))) {
									xScale.scale().domain(zoomXScale.domain());
								}
								if (yScale != null && (ops.equals("all") || ops.equals("y"))) {
									yScale.scale().domain(zoomYScale.domain());
								}

								final BubbleView self = this;
								final Zoom zoom = (Zoom)context.actions.action("zoom").get("zoom");
								ComponentConfiguration.configureZoom((Selection) chart, zoom, xScale, yScale, null, null, null, elementRect, _zoomP, _zoomS, ops,
										new RunFunction<SceneNode>() {
									public Object run(SceneNode context, Object... params) {
										// On each zoom step the points are redrawn against the
										// zoomed scales, and the axes are redrawn with true.
										chart.selectAll("g.elements").call(self._pointComponent);
										self._axes.redraw(true);
										zoom.on("zoomend.hideLabels", new RunFunction<SceneNode>() {
											public Object run(SceneNode context2, Object... params2) {
												// If the axes hide anything during pan or zoom, one
												// redraw with false runs 300 ms after the last
												// zoomend; an earlier pending redraw is cancelled
												// first.
												if (self._axes.hideAnyPanZoom()) {
													if (self.zoomendedTimer != null) EventQueue.clearTimeout(self.zoomendedTimer);
													self.zoomendedTimer = EventQueue.setTimeout(new com.ibm.vida.rave.core.util.Runnable() {
														public void run() {
															self.zoomendedTimer = null;
															self._axes.redraw(false);
														}
													}, 300);
												}
												return null;
											}
										});
										return chart;
									}
								});
							}

							// For updateType up to 3, points, axes and legends are drawn, with the
							// transition duration worked out above.
							if (updateType <= 3) {

								chart.selectAll("g.elements").transition()
								.duration(duration)
								.call(_pointComponent);

								_axes
								.visible(true)
								.duration(duration)
								.useDefaultSelectors()
								.useDefaultX1Properties(true)
								.useDefaultY1Properties(true)
								.setTickFormatter(0, xDataSlotEntry)
								.setTickFormatter(2, yDataSlotEntry)
								;


								_axes.draw();
								_legends.draw();
							}

							//set bundle-shape class for the elements and legend shapes as styling rules are specified with this class
							chart.selectAll(".element-shape").classed("bundle-shape",true);
							chart.selectAll(".legendShape").classed("bundle-shape",true);
	}

	/**
	 * One colour legend and one size legend; packed modes hide the size legend.
	 */
	@Override
	protected int getLegendCount() { return 2; } // color legend and size legend

	private void drawHierarchicalPackedBubble(Selector chart, DataSet dataSet, final int duration){
		// The tree is built only on full updates, from the children and size slots with a factor
		// of 1.0; other updates reuse _hierarchyData.
		if(updateType == 0) {
			HierarchyUtility<PackNode> builder = new HierarchyUtility<PackNode>(new HierarchyUtility.HUFactory<PackNode>() { public PackNode make() { return new PackNode(); } });
			_hierarchyData = ((HierarchyUtility) builder).buildHierarchy(
					dataSet.data(),
					accessorOf(dataSet.slot(DATASLOT_CHILDREN).entry()),
					accessorOf(dataSet.slot(DATASLOT_SIZE).entry()),
					1.0);
		}

		renderPackedBubble(chart, dataSet, duration, false);
	}


	private void drawTabularPackedBubble(Selector chart, DataSet dataSet, final int duration){
		// Rows become a tree through buildTabular on full updates only. The depth-0 root is
		// filtered out in renderPackedBubble.
		if(updateType == 0) {
			HierarchyUtility<PackNode> builder = new HierarchyUtility<PackNode>(new HierarchyUtility.HUFactory<PackNode>() { public PackNode make() { return new PackNode(); } });
			_hierarchyData = builder.buildTabular(
					ObjectConverter.listToArray((List) dataSet.data()),
					accessorOf(dataSet.slot(DATASLOT_SIZE).entry()),
					1.0);
		}
		renderPackedBubble(chart, dataSet, duration, true);

	}

	private void renderPackedBubble(final Selector chart, final DataSet dataSet, final int duration, boolean tabular){
		// Nulling the scales makes getCoordinateScale return null while packed bubbles are shown.
		independentScale = null;
		dependentScale = null;

		// zoom needs to be turned off if packed bubble is being rendered
		context.actions.action("zoom").getUnBind().call();

		// Same duration rule as the scatterplot: no effect, or "none", means 0.
		int _duration = duration;
		String effect = getStringProperty("effect.name");
		if ((effect == null) || "none".equals(effect)) {
			_duration = 0;
		}

		// Coming from scatter mode, point paths and labels are removed before bubbles are drawn.
		if (!lastWasPacked)
		{
			chart.selectAll("path.element-shape").remove();
			chart.selectAll("text.element-label").remove();
			lastWasPacked = true;
		}
		// Axes stay part of the view but are hidden in packed modes.
		_axes.visible(false).draw();

		boolean legendDisplay = isShowLegend();

		String legendPosition = getLegendPosition();

		Palette colorPalette = getPalette();
		_legends.position(legendPosition)
		.transition(!"none".equals(effect), _duration)
		.setPreExecute(context.getPreExecute())
		.visible(0, legendDisplay)
		.selector(0, context.node.selectAll("g.legendColor"))
		.palette(0, colorPalette)
		.shape(0,"circle" )
		.title(0, context.getDataSlotLabel("legend.title", dataSet.slot(DATASLOT_COLOR).entry()))
		.titleFill(0, ObjectConverter.asString(context.getPropertyValue("legend.titlestyle.fill")))
		.titleFontSize(0, ObjectConverter.asString(context.getPropertyValue("legend.titlestyle.fontsize")))
		.titleFontFamily(0, ObjectConverter.asString(context.getPropertyValue("legend.titlestyle.fontfamily")))
		.setDataSlot(0, dataSet.slot(DATASLOT_COLOR).entry())
		.visible(1, false);

		// A leaf takes the colour value of its ancestor at this depth. A leaf at depth 3 with
		// level 1 walks up two parents; parent bubbles get null.
		final int colorLevel = getIntProperty(ITEM_COLOR_ID);
		final DataSlotEntry colorAccessor = dataSet.slot(DATASLOT_COLOR).entry();
		final boolean showNegatives = getBooleanProperty(PACKED_BUBBLE_NEGATIVE_VALUE_DISPLAY);
		final SingleValueFunction<Object, Object> colorDataAccessor = colorAccessor(colorLevel, (SingleValueFunction<Object, Object>)colorAccessor);
		List<Object> domain = null;
		if (colorAccessor != null) {
			// Same ancestor walk as colorAccessor, but on raw PackNodes from
			// _hierarchyData._nodes. When negatives are hidden, negative values are left out of
			// the colour domain.
			final SingleValueFunction<Object, Object> domainColorDataAccessor = new SingleValueFunction<Object, Object>() {
				@Override
				public Object getValue(Object data) {
					PackNode d = (PackNode) data;
					if (d.children != null) return null;
					// walk up to the ancestor at the color level
					int steps = d.depth - colorLevel;
					for(int i = 0; i < steps && d.parent != null;i++,d = (PackNode)d.parent) {}
					Object value = d.data == null?null:colorAccessor.getValue(d.data);
					//If we are not displaying the negative values then we dont want the data for the node to be taken into account when evaluating the domain
					if(!showNegatives && (value != null)){
						double dValue = ObjectConverter.toDouble(value);
						if(dValue < 0){
							value = null;
							}
						}
					return value;
				}
			};
			// An explicit slot domain wins. Otherwise the domain is collected from the tree, and
			// sorted only when the slot is numeric.
			domain = colorAccessor.domain();
			if (domain == null) {
				boolean isNumericDomain = "numeric".equals(colorAccessor.type());
				String type = (isNumericDomain) ? "numeric" : "string";
				boolean sortDomain = isNumericDomain;
				domain = ScaleManager.ordinalDomainWithValueFunction(_hierarchyData._nodes, type, domainColorDataAccessor, sortDomain);
			}
		}
		//set the domain of the color scale if not specified, and the accessor that will determine the item color in hierarchical data
		colorPalette.setData(domain, dataSet, DATASLOT_COLOR);
		colorPalette.setAccessor((SingleValueFunction<Object, Object>)colorDataAccessor);
		colorPalette.setNullColor(ObjectConverter.asString(context.getPropertyValue("color.null")));

		prepareLayoutComponent();
		prepareLayoutSizables(_layoutComponent, false, false, false, false, legendDisplay);
		_legends.preLayout(_layoutComponent);

		_layoutComponent.layout();
		legendPosition = _layoutComponent.legendPosition();
		_legends.position(legendPosition);

		// The "pack" property picks the BubbleLayout extension; any other value uses the default
		// pack layout.
		Object packLayout;
		if (LAYOUT_BUBBLELAYOUT.equals(getStringProperty("pack"))) {
			packLayout = (BubbleLayout) Rave.layout.extension("bubble");
		} else {
			packLayout = Rave.layout.pack();
		}

		// The pack area is the chart rectangle less 2 pixels in each direction. A sort of null
		// keeps the nodes in the order they were cloned.
		final RectStruct chartRect = _layoutComponent.chartRect();

		((AbstractPackLayout<?>)packLayout).sort(null);
		((AbstractPackLayout<?>)packLayout).size(new double[] {chartRect.width - 2, chartRect.height - 2});
		ArrayEx<PackNode> nodes;
		// An empty tree gives no nodes, so an empty chart is drawn instead of calling the layout.
		if (_hierarchyData._root != null) {
			nodes = packNodes((AbstractPackLayout<?>)packLayout, dataSet);
		} else {
			nodes = new ArrayEx<PackNode>();
		}
		// Each packed node is wrapped in a HierarchyBundleDatum; the packNodeAccessor and both
		// accessor helpers unwrap it again.
		ArrayEx<HierarchyBundleDatum<PackNode>> mappedNodes = nodes.map(new ArrayEx.ArrayValueFunction<PackNode, HierarchyBundleDatum<PackNode>>() {
			public HierarchyBundleDatum<PackNode> getValue(PackNode currentValue, int index, ArrayEx<PackNode> array) {
				HierarchyBundleDatum<PackNode> d = new HierarchyBundleDatum<PackNode>();
				d._hierarchyNode = currentValue;
				return d;
			}}
		);
		DataSlotEntry labelEntry = dataSet.slot(DATASLOT_LABEL).entry();
		_clip.clipRect(chartRect).applyTo(chart.select(".content")).run((Selection) context.node.select("defs"));

		_legends.rectangle(_layoutComponent.legendRect());

		ArrayEx<HierarchyBundleDatum<PackNode>> data = mappedNodes;
		// For tabular data only nodes at depth 1 and below are drawn; the depth-0 root is dropped.
		if (tabular) {
			// Filter out root
			data = data.filter(new ArrayEx.ArrayValueFunction<HierarchyBundleDatum<PackNode>, Boolean>() {
				public Boolean getValue(HierarchyBundleDatum<PackNode> currentValue, int index, ArrayEx<HierarchyBundleDatum<PackNode>> array) {
					return currentValue._hierarchyNode.depth > 0;
				}
			});
		}

		((PackedBubbleComponentImpl)((PackedBubbleComponentImpl)((PackedBubbleComponentImpl)_packedBubbleComponent
		.data(data)
		.colorPalette(colorPalette)
		.duration(_duration)
		.bounds(chartRect)
		.sizeAccessor(originalDatumAccessor(accessorOf(dataSet.slot(DATASLOT_SIZE).entry())))
		.labelAccessor(labelAccessor((SingleValueFunction<Object, Object>)labelEntry))
		.labelFont(ObjectConverter.asString(context.getPropertyValue(LABEL_FONTSTYLE)))
		.labelFontBackgroundContrast(getBackgroundConstrastLabelStyle(true, ObjectConverter.asString(context.getPropertyValue(LABEL_FONTSTYLE))))
		.labelFormatter(context.getCustomFormatterForElementLabels(labelEntry))
		.labelContrast(getBooleanProperty("contrast.label.color"))
		.labelShadow(getBooleanProperty("label.shadow"))
		.key(originalDatumAccessor(accessorOf(dataSet.slot(DATASLOT_KEY).entry()))))
		.packNodeAccessor(new SingleValueFunction<PackNode, Object>() { public PackNode getValue (Object data) { return (PackNode)((HierarchyBundleDatum<PackNode>)data)._hierarchyNode; }})
		.setPreExecute(context.getPreExecute()))
		.setRenderCallback(context.getRenderCallback()))
		.itemLabel(getBooleanProperty(LABEL_DISPLAY))
		.clipItemLabels(true)
		.borderWidth(context.convertCSSSizeToPixels(context.getPropertyValue("symbol.borderWidth")))
		.borderColor(ObjectConverter.asString(context.getPropertyValue("symbol.borderColor")));

		_backgroundComponent
		.setPreExecute(context.getPreExecute())
		.rect(chartRect)
		.backgroundColor((String)context.getPropertyValue("background.elements.color"));

		Selection<?> backgroundElements = (Selection<?>) context.node.selectAll("rect.background.elements");
		Selection<?> chartElements = (Selection<?>) chart.selectAll("g.elements");

		// Transitions are used only when the incoming duration is positive; the elements then use
		// the effect-adjusted duration.
		if (duration > 0) {
			backgroundElements = (Selection<?>) backgroundElements.transition().duration(duration);
			chartElements = (Selection<?>) chartElements.transition().duration(_duration);
		}

		backgroundElements.call(_backgroundComponent);
		chartElements.call(_packedBubbleComponent);
		_legends.draw();
		
		// Zoom is reconfigured with no scales and mode "none"; its callback only returns the
		// chart.
		ComponentConfiguration.configureZoom((Selection) chart, null, null, null, null, null, null, chartRect, _zoomP, _zoomS, "none", new RunFunction<SceneNode>() {
			public Object run(SceneNode context, Object... params) {
				return chart;
			}
		});
	}
	
	/**
	 * Returns the packed layout of a filtered copy of _hierarchyData, leaving the stored tree
	 * unchanged for later updates.
	 */
	private ArrayEx<PackNode> packNodes(final AbstractPackLayout<?> pack, final DataSet dataSet) {
		// Negative values are dropped unless they are to be displayed,
		// values are clamped to the size domain and zero values get a small substitute size
		final boolean showNegatives = getBooleanProperty(PACKED_BUBBLE_NEGATIVE_VALUE_DISPLAY);

		// The clamp bounds stay NaN, and clamping is skipped, unless the size slot has a domain of
		// exactly two values.
		double domainMin = Double.NaN;
		double domainMax = Double.NaN;
		List<Object> domain = null;
		DataSlotEntry sizeEntry = dataSet.slot(DATASLOT_SIZE).entry();
			if (sizeEntry != null) {
			domain = sizeEntry.domain();
		}
		if (domain != null) {
			if(domain.size() == 2){
				domainMin = ObjectConverter.toDouble(domain.get(0));
				domainMax = ObjectConverter.toDouble(domain.get(1));
			}
		}

		final ArrayEx<PackNode> zeroValuedNodes = new ArrayEx<PackNode>();
		PackNode clonedRoot = cloneNode(null, (PackNode)_hierarchyData._root, showNegatives, zeroValuedNodes, null, domainMin, domainMax);
		// A one-element array lets recursive calls update the smallest non-zero size found.
		double[] lowestValue = new double[1];
		lowestValue[0] = Double.MAX_VALUE;

		// The root clone is made with a null lowestValue, so only descendants set the smallest
		// size.
		processTree((PackNode)_hierarchyData._root, clonedRoot, showNegatives, zeroValuedNodes, lowestValue, domainMin, domainMax);

		if (zeroValuedNodes.size() > 0) {
			// Substitutes are assigned after the full walk, because the smallest size is known
			// only then. Lowest 8 gives min(2, 2) = 2.
			final double low = Math.min((lowestValue[0] / ZERO_SUB_REDUCTION_FACTOR), ZERO_SUB_MAX_VALUE);
			for (PackNode zeroNode : zeroValuedNodes) {
				zeroNode.value = low;
			}
		}
		ArrayEx<PackNode> nodes = pack.create(clonedRoot);
		return nodes;
	}
	
	private void processTree(PackNode node, PackNode clonedNode, boolean showNegatives, ArrayEx<PackNode> zeroValuedNodes, double[] lowestValue, double domainMin, double domainMax) {
		// Leaves end the recursion. Clones get a children array only when at least one child
		// survives, so surviving leaves keep children null, which the label and colour accessors
		// use to tell leaves from parents.
		if (node.children == null) {
			return;
		}
		for (PackNode child : node.children) {
			PackNode clonedChild = cloneNode(clonedNode, child, showNegatives, zeroValuedNodes, lowestValue, domainMin, domainMax);
			// A child dropped by cloneNode is skipped along with its whole subtree.
			if (clonedChild == null)
				continue;
			if (clonedNode.children == null) {
				clonedNode.children = new ArrayEx<PackNode>();
			}
			clonedNode.children.add(clonedChild);
			processTree(child, clonedChild, showNegatives, zeroValuedNodes, lowestValue, domainMin, domainMax);
		}
	}

	private PackNode cloneNode(PackNode clonedParentNode, PackNode node, boolean showNegatives, ArrayEx<PackNode> zeroValuedNodes, double[] lowestValue, double domainMin, double domainMax) {
		// When negatives are hidden, a negative node and its subtree are dropped by returning
		// null.
		if (!showNegatives && node.value < 0) {
			return null;
		}
		PackNode clone = new PackNode();
		clone.data = node.data;
		clone.depth = node.depth;
		clone.parent = clonedParentNode;
		// The size is the absolute value, but clamping compares the signed value. With domain [0,
		// 100], -30 becomes 0 and then gets the substitute size, and 150 becomes 100.
		clone.value = Math.abs(node.value);
		// clamp the value to the size domain
		if(!Double.isNaN(domainMin)){
			if(node.value < domainMin) clone.value = Math.abs(domainMin);
			}
		if(!Double.isNaN(domainMax)){
			if(node.value > domainMax) clone.value = Math.abs(domainMax);
			}
		// Zero-sized clones are collected for the substitute size; others may lower the smallest
		// non-zero size.
		if (clone.value == 0) {
			zeroValuedNodes.add(clone);
		} else if ((lowestValue != null) && (clone.value < lowestValue[0])) {
			lowestValue[0] = clone.value;
		}
		return clone;
	}

	@Override
	protected int requireUpdate(String property) {
		// Tabular models map only the item colour property to 4. Other models map the listed size,
		// transpose, symbol, axis, gridline and zoom properties to 4; all other properties fall
		// through to the superclass.
		DataModel dataModel = context.dataModel();
		String dataModelId = dataModel.getDescriptor().id();
		if (DATAMODEL_TABULAR.equals(dataModelId)) {
			if (property.equals(ITEM_COLOR_ID)) {
				return 4;
			}
		}
		else { 
			if (property.equals("sizeScale.first") ||
					property.equals("sizeScale.second")) {
				return 4;
			}
			if (property.equals("transpose") || property.equals(SYMBOL_SHAPE)) {
				return 4;
			}

			if (property.equals("axis.x.title.text") || property.equals("axis.x.title.display")) {
				return 4;
			}
			if (property.equals("axis.y.title.text") || property.equals("axis.y.title.display")) {
				return 4;
			}

			if ( 
					property.equals("axis.x.title.style.fill") ||
					property.equals("axis.x.line.style.stroke") ||
					property.equals("axis.x.labels.style.fill") ||
					property.equals("axis.y.title.style.fill") ||
					property.equals("axis.y.line.style.stroke") ||
					property.equals("axis.y.labels.style.fill")) {
				return 4;
			}

			if ( property.equals("axis.y.gridlines.style.stroke") ||
					property.equals("axis.x.gridlines.style.stroke") ||
					property.equals("axis.y.gridlines.display") ||
					property.equals("axis.x.gridlines.display") ||
					property.equals("axis.y.gridlines.style.stroke-dasharray") ||
					property.equals("axis.x.gridlines.style.stroke-dasharray")) {
				return 4;
			}
			if (property.equals("zoom")) {
				return 4;
			}
		}

		return super.requireUpdate(property);
	}

	/**
	 * Accessor that returns null for any datum.
	 */
	private static final SingleValueFunction<Object, Object> NOACCESSOR = new SingleValueFunction<Object, Object>() {
		public Object getValue(Object data) {
			return null;
		}
	};

	/**
	 * Labels only leaves that carry data; parents and empty nodes return null, so they get no
	 * label text.
	 */
	private ValueFunction<Object, Object> labelAccessor(final SingleValueFunction<Object, Object> labelAccessor) {
		if (labelAccessor == null) return null;
		return new ValueFunction<Object, Object>() {
			public Object getValue(Object context, Object data, int index, int gindex) {
				PackNode d = (PackNode)((HierarchyBundleDatum<PackNode>)data)._hierarchyNode;
				if (d.data == null || d.children != null) {
					return null;
				}
				return ObjectConverter.asString(labelAccessor.getValue(d.data));
			}
		};
	}

	/**
	 * Wraps the colour slot accessor for packed data: it unwraps the node, returns null for
	 * parents and reads the ancestor at colorLevel.
	 */
	private SingleValueFunction<Object, Object> colorAccessor(final int colorLevel, final SingleValueFunction<Object, Object> colorAccessor) {
		if (colorAccessor == null) return null;
		return new SingleValueFunction<Object, Object>() {
			public Object getValue(Object data) {
				PackNode d = (PackNode)((HierarchyBundleDatum<PackNode>)data)._hierarchyNode;
				if (d.children != null) return null;
				// walk up to the ancestor at the color level
				int steps = d.depth - colorLevel;
				for(int i = 0; i < steps && d.parent != null;i++,d = (PackNode)d.parent) {
				}
				return d.data == null?null:colorAccessor.getValue(d.data);
			}
		};
	}

	/**
	 * Nested group layout of the view: each "(" … ")" pair holds the groups under the entry before
	 * it, such as g.element-group inside g.elements. Draw code selects these by class.
	 */
	protected String[] getGroupStructure() {

		return new String[] { "defs",
				"g.vizlibrary vizlibrary-bubble", "(",
				"rect.background chart",
				"g.chart", "(",
				"g.content", "(",
				"rect.background elements",
				"g.gridlines", "(",
				"g.grid left",
				"g.grid bottom",
				")",
				"g.elements", "(", "g.element-group", "g.element-label-group", ")",
				")",
				"g.axes", "(",
				"g.axes-layout",
				"g.axisTransform left",
				"g.axisTransform bottom",
				")",
				")",
				"g.legends", "(",
				"g.legends-layout",
				"g.legendColor",
				"g.legendSize",
				")",
				")" };
	}

}
