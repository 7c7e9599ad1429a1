/*
 * Draws a hierarchical dataset as a treemap with a legend and a breadcrumb trail, and lets the
 * user drill into nodes and back out. setup runs once and wires the actions: a single click
 * toggles selection after a 300 ms delay that a second click cancels, a double click drills down,
 * and a breadcrumb selection drills back up. draw builds the hierarchy when updateType is 0, lays
 * out the chart, legend and breadcrumb rectangles when updateType is at most 1, and turns the
 * treemap layout into _mappedNodes. It then hands those nodes, plus a filtered label subset, to
 * the treemap component. Drilling rescales every mapped node's coordinates in place so that the
 * target fills chartRect. currentDrillLevel holds the target's depth and _breadcrumbData holds the
 * trail text.
 */
package com.ibm.vida.rave.bundles.treemapBundle;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.vida.rave.bundles.components.BreadcrumbComponentImpl;
import com.ibm.vida.rave.bundles.components.ChartLayoutComponentImpl;
import com.ibm.vida.rave.bundles.components.TreemapComponentImpl;
import com.ibm.vida.rave.bundles.data.HierarchyBundleDatum;
import com.ibm.vida.rave.bundles.views.BundleView;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.event.Event;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.layout.hierarchy.HierarchyNode;
import com.ibm.vida.rave.core.layout.treemap.Treemap;
import com.ibm.vida.rave.core.layout.treemap.TreemapNode;
import com.ibm.vida.rave.core.nativeImpl.EventQueue;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.SelectorEventListener;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.library.action.ActionOperation;
import com.ibm.vida.rave.library.action.BundleUtils;
import com.ibm.vida.rave.library.action.internal.ActionImpl;
import com.ibm.vida.rave.library.action.internal.OperationsUtil;
import com.ibm.vida.rave.library.datamodel.DataSet;
import com.ibm.vida.rave.library.datamodel.DataSlotEntry;
import com.ibm.vida.rave.library.framework.internal.AsyncDrawOperation;
import com.ibm.vida.rave.library.framework.internal.BundleContext;
import com.ibm.vida.rave.library.framework.internal.CSSConverter;
import com.ibm.vida.rave.library.framework.internal.HierarchyUtility;
import com.ibm.vida.rave.library.framework.internal.ScaleManager;
import com.ibm.vida.rave.library.palette.Palette;

import java.util.List;

/**
 * Treemap Bundle
 */
public class TreemapView extends BundleView {
	private TreemapComponentImpl _treemapComponent;
	private BreadcrumbComponentImpl _breadcrumbComponent;
	private RectStruct chartRect;
	private RectStruct legendRect;
	private RectStruct breadcrumbRect;
	private HierarchyUtility.HUResult _hierarchyData;
	/**
	 * One datum per treemap layout node, rebuilt when updateType is at most 1 and null when the
	 * root has no children; drilling overwrites the x, y, dx and dy of their nodes in place.
	 */
	private ArrayEx<HierarchyBundleDatum<TreemapNode>> _mappedNodes;
	/**
	 * Subset of _mappedNodes that gets labels, chosen by getLabelData.
	 */
	private ArrayEx<Object> _labelNodes;
	/**
	 * Label level used by the previous draw; a different level on the next draw forces the label
	 * subset to be rebuilt.
	 */
	private int _previousLabelLevel;
	/**
	 * Running counter for setIndex, reset to 0 before each numbering pass.
	 */
	private int _index;
	/**
	 * Greatest node depth among the mapped nodes; stroke width is (_maxLevel - depth) * 2 +
	 * _borderWidth, so shallower rectangles get thicker borders.
	 */
	private int _maxLevel;
	/**
	 * Depth of drillTargetNode, or 0 at the top; breadcrumbSelect and drillIntoChildren rely on it
	 * matching that depth.
	 */
	private int currentDrillLevel;
	private TreemapNode drillTargetNode;
	/**
	 * True while a single-click timer is pending; handle holds that timer so that a second click
	 * can cancel it.
	 */
	private boolean clicked = false;
	private Object handle;
	/**
	 * Breadcrumb entries: one label, then pairs of ">" and a label, so the entry at index i
	 * belongs to drill level i / 2.
	 */
	private ArrayEx<String> _breadcrumbData;
	private int _borderWidth;
	private static String SHOW_BREADCRUMB = "breadcrumbDisplay";

	/**
	 * Constructor
	 * 
	 * @param context
	 */
	public TreemapView(BundleContext context) {
		super(context);	
		// The layout component must exist before draw, which calls prepareLayoutComponent and
		// layout on it.
		_layoutComponent = new ChartLayoutComponentImpl();
	}

	@Override
	protected boolean isZoomSupported() {
		return false;
	}
	/**
	 * Override setup, called one time to create things
	 */
	public void setup() {
		// The base setup runs first, so the default actions configured below find the context
		// ready.
		super.setup();
		this._treemapComponent = new TreemapComponentImpl(context.instanceId() + "treemap");
		this._breadcrumbComponent = new BreadcrumbComponentImpl(context.instanceId() + "breadcrumb");
		this._breadcrumbData = new ArrayEx<String>();
		this.currentDrillLevel = 0;

		// Registers the default actions against the ".rect" element shapes; several of them are
		// overridden below.
		BundleUtils.setupDefaultActions(this.context, ".rect", null);

		// set the default operation for toggleSelect, but we'll override bindFn
		this.context.actions.action("toggleSelect").setOperation(OperationsUtil.toggleSelection(null));

		// Captured so that the anonymous listeners can reach private members of this view.
		final TreemapView self = this;
		final ActionImpl toggleSelectionAction = this.context.actions.action("toggleSelect");
		
		// This is the event listener for toggleSelect action
		final SelectorEventListener<Event> toggleSelectionListener = new SelectorEventListener<Event>() {
			
			// Builds the stroke style for the clicked node and adds opacity 1; the delayed toggle
			// applies this style.
			public void onEvent(final SceneNode context, Object data, int index, int groupIndex, Event event) {
				HierarchyBundleDatum<TreemapNode> _data = (HierarchyBundleDatum)data;
				OMap<String, Object> primaryStyle = self.getNodeStyle(_data);
				primaryStyle.put("opacity", 1.0);
				final SceneNode selected = context;
				// Click debounce: the first click starts a 300 ms timer that performs the toggle,
				// and a second click inside that window clears the timer. A double click therefore
				// toggles nothing and leaves only the dblclick drill handler to act.
				if (self.clicked) {
					self.clicked = false;
					EventQueue.clearTimeout(self.handle);
				} else {
					self.clicked = true;
					self.handle = EventQueue.setTimeout(new com.ibm.vida.rave.core.util.Runnable() {
						public void run() {
							self.clicked = false;
							// Arguments are the clicked node, all rectangles, and the style to
							// give them; the trailing slot is passed as null.
							toggleSelectionAction.call(new Object[] { Rave.select(selected), self.context.node.selectAll(".rect"), primaryStyle, null });
						}
					}, 300);
				}
			}
		};
		// Replaces the default binding so that both click and touchstart go through the debounce
		// listener; the ".default" namespace keeps these listeners separate from others on the
		// same events.
		toggleSelectionAction.setBindFn(new BundleUtils.BindingOperation() {
			@Override
			public void call() {
				self.context.node.selectAll(".rect").on("click.default", toggleSelectionListener).on("touchstart.default", toggleSelectionListener);				
			}
		});

		// This is the on(dblclick) event listener for drilling into a treemap node
		final ActionImpl drillDownAction = (ActionImpl)this.context.actions.action("drillDown");
		// The operation receives the double-clicked datum as its first argument.
		drillDownAction.setOperation(new ActionOperation() {
			@Override
			public void call(Object... args) {
					self.drillIntoChildren(args[0]);
			}
		});
		drillDownAction.setBindFn(new BundleUtils.BindingOperation() {
			public void call() {
				// Every ".rect" forwards its bound datum to the drill action on a double click.
				self.context.node.selectAll(".rect").on("dblclick.default", new SelectorEventListener<Event>() {
					public void onEvent(final SceneNode context, Object data, int index, int groupIndex, Event event) {
						drillDownAction.call(new Object[] { data });
					}
				});
			}
		});
		drillDownAction.setUnbindFn(new BundleUtils.BindingOperation() {
			public void call() {
				// Passing null as the listener removes the dblclick handler that the bind function
				// added.
				self.context.node.selectAll(".rect").on("dblclick.default", null);
			}
		});

		// Breadcrumb default actions are bound to the ".indicator" elements.
		BundleUtils.setupBreadcrumbDefaultActions(this.context, ".indicator");

		final ActionImpl breadcrumbSelectAction = self.context.actions.action("breadcrumbSelect");
		// The first argument is taken as the clicked breadcrumb title.
		breadcrumbSelectAction.setOperation(new ActionOperation() {
			public void call(Object... args) {
				self.breadcrumbSelect(args[0]);
			}
		});
	}

	
	/**
	 * Maps a clicked breadcrumb title back to a drill level. Because entries alternate label and
	 * ">", index / 2 is the level. Example: in ["Top", ">", "A", ">", "B"], clicking "A" gives
	 * index 2 and level 1. With duplicate titles the first match wins, and a title that is not
	 * found leaves index 0, which means the top level.
	 */
	private void breadcrumbSelect(Object data) {
		String title = ObjectConverter.asString(data);
		int index = 0;
		for (int i = 0; i < this._breadcrumbData.size(); i++) {
			if (title.equals(this._breadcrumbData.get(i))) {
				index = i;
				break;
			}
		}
		// Selecting the current level does nothing, which avoids a redraw that has no effect.
		if (this.currentDrillLevel == (index / 2)) {
			return;
		}
		this.currentDrillLevel = index / 2;
		// Walks up from the current target to the chosen level; the target is deeper than that
		// level, so the walk moves upward.
		this.drillTargetNode = this.getParentAtLevel(this.drillTargetNode, this.currentDrillLevel);
		if (this.drillTargetNode != null) {
			this.drawDrilledTreemap();
			// Cuts the trail back to the selected entry, with a minimum of one. Example: index 2
			// keeps ["Top", ">", "A"].
			this._breadcrumbData.setLength(Math.max(1, index + 1));
			context.node.selectAll("g.breadcrumb").call(this._breadcrumbComponent, new Object[0]);
			// Rebinding is needed so that newly rendered breadcrumb and rect elements get their
			// listeners.
			this.context.actions.applyBindings();
		}

	}

	/**
	 * The new target is the clicked node's ancestor one level below the current drill level.
	 * Example: with currentDrillLevel 0, double-clicking a depth-3 leaf targets its depth-1
	 * ancestor.
	 */
	private void drillIntoChildren(Object data) {
		this.drillTargetNode = this.getParentAtLevel((TreemapNode)((HierarchyBundleDatum<TreemapNode>)data)._hierarchyNode, this.currentDrillLevel + 1);
		// A click on a node no deeper than the current level gives null, and a target without
		// children is a leaf; neither case drills, so the view never zooms onto a leaf.
		if (this.drillTargetNode == null || this.drillTargetNode.children == null) {
			return;
		}
		this.currentDrillLevel++;
		this.drawDrilledTreemap();
		// The separator is appended before the label to keep the alternating layout that
		// breadcrumbSelect relies on.
		this._breadcrumbData.add(">");
		this._breadcrumbData.add(this.getBreadscrumLabel(this.drillTargetNode));
		this.context.node.selectAll("g.breadcrumb").call(this._breadcrumbComponent, new Object[0]);
		this.context.actions.applyBindings();
	}
	/**
	 * Scales and translates all mapped nodes so that the drill target fills the chart area.
	 */
	private void drawDrilledTreemap() {
		// Because node coordinates were already rewritten by earlier drills, the scale and offset
		// come from the target's current box, so successive drills compound. Example: chartRect
		// width 400 and target dx 100 give a scale of 4; with target x 100, a node at x 150 moves
		// to (150 - 100) * 4 = 200.
		double[] drillScales = new double[2];
		double[] drillTranslate = new double[2];

		// if user drills down
		drillScales[0] = chartRect.width / this.drillTargetNode.dx;
		drillScales[1] = chartRect.height / this.drillTargetNode.dy;

		drillTranslate[0] = this.drillTargetNode.x;
		drillTranslate[1] = this.drillTargetNode.y;

		for (Object o : this._mappedNodes) {
			TreemapNode d = (TreemapNode) ((HierarchyBundleDatum<TreemapNode>) o)._hierarchyNode;

			d.x = (d.x - drillTranslate[0]) * drillScales[0];
			d.y = (d.y - drillTranslate[1]) * drillScales[1];
			d.dx *= drillScales[0];
			d.dy *= drillScales[1];
		}
		// The label level is raised to at least one below the target, so the target's children get
		// labels even when the configured level is shallower.
		int labelLevel = this.getIntProperty(TreemapView.ITEM_LABEL_PROPERTY_ID);
		this._labelNodes = this.getLabelData(Math.max(labelLevel, this.currentDrillLevel+1));
		this._treemapComponent.labelData(_labelNodes);

		String effect = this.getStringProperty("effect.name");
		int duration = this.getEffectDuration(effect);

		// The animation uses the duration of the configured effect.
		this.context.node.selectAll("g.elements").transition().duration(Integer.valueOf(duration)).call(this._treemapComponent);
	}
	
	/**
	 * @param node
	 * @return the node's label, or "Level" followed by its level number
	 */
	private String getBreadscrumLabel(TreemapNode node) {
		// Reads the label slot from the node's raw data; when there is no label accessor or no
		// value, falls back to "Level" plus depth + 1, so a depth-2 node gives "Level3".
		DataSet dataSet = this.dataModel.dataset(DATASET_DATA);
		SingleValueFunction<Object, Object> labelAccessor = this.accessorOf(dataSet.slot(TreemapView.DATASLOT_LABEL).entry());
		String result = labelAccessor == null? null : ObjectConverter.asString(labelAccessor.getValue(node.data));
		
		return result != null ? result : "Level" + (node.depth + 1);
	}
	
	/**
	 * @param node
	 * @param level
	 * @return - the node itself or its ancestor at the given depth, null if the node is shallower
	 */
	private TreemapNode getParentAtLevel(TreemapNode node, int level) {
		// Recursive walk up the parent chain. Example: a depth-3 node asked for level 1 recurses
		// twice. A node shallower than the requested level yields null.
		if (node.depth == level) {
			return node;
		} 
		else if (node.depth < level) {
			return null;
		} 
		else {
			return getParentAtLevel((TreemapNode)node.parent, level);
		}
	}

	/**
	 * Concrete implementation of rendering
	 */
	@Override
	public AsyncDrawOperation draw() {
		// When nothing needs updating, only the render callback is rerun on the existing shapes.
		if (isUpdateNothing()) {
			if (context.getRenderCallback() != null) {
				_chart.selectAll(".element-shape rect").call(context.getRenderCallback(), new Object[] { "elements" });
			}
			return null;
		}

		//Establish the chart if it doesn't exist
		preDraw("g.vizlibrary-treemap");

		//validate the data model
		if (!validateDataModel("g.element-group")) {
			// An invalid data model stops drawing before any state is touched.
			return null;
		}
		
		if (context.getPrerenderCallback() != null) {
			_chart.call(context.getPrerenderCallback(), new Object[0]);
		}
		
		String effect = this.getStringProperty("effect.name");
		int duration = this.getEffectDuration(effect);
		boolean doTransition = duration != 0;

		String legendPosition = this.getLegendPosition();
		boolean showLegend = this.isShowLegend();

		Palette colorPalette = this.getDynamicPalette();
		DataSet dataSet = this.dataModel.dataset(TreemapView.DATASET_DATA);
		DataSlotEntry sizeDataSlotEntry = dataSet.slot(TreemapView.DATASLOT_SIZE).entry();

		// updateType 0 is a full rebuild: selection is cleared, the hierarchy is rebuilt, node
		// indices are renumbered, and the drill state and breadcrumb trail are reset.
		if( updateType == 0 ){

			if (context.actions.action("deselectAll").autoBind()) {
				context.actions.action("deselectAll").call(new Object[] { context.node.selectAll(".rect") });
			}

			// create hierarchy data from model
			HierarchyUtility<TreemapNode> builder = new HierarchyUtility<TreemapNode>(
					new HierarchyUtility.HUFactory<TreemapNode>() {
						public TreemapNode make() {
							// The factory produces IndexedTreemapNode objects, which setIndex
							// depends on when it casts every child.
							return new IndexedTreemapNode();
						}
					});
			// The hierarchy is built from the dataset rows with the children and size slot
			// accessors.
			this._hierarchyData = builder.buildHierarchy(
					dataSet.data(),
					accessorOf(dataSet.slot(TreemapView.DATASLOT_CHILDREN)
							.entry()), accessorOf(sizeDataSlotEntry), 0);

			this._index = 0;
			this.setIndex(((TreemapNode) this._hierarchyData._root).children);
			this.currentDrillLevel = 0;
			this.drillTargetNode = null;
			this._breadcrumbData.clear();
			// The trail is seeded with the label of the first built node, but only when the root
			// has children; an empty hierarchy leaves the trail empty.
			if (((TreemapNode) this._hierarchyData._root).children != null) {
				this._breadcrumbData.add(this.getBreadscrumLabel((TreemapNode) this._hierarchyData._nodes.get(0)));
			}

		}

		// legend configuration
		String colorField = this.getStringProperty(ITEM_COLOR_ID);
		// The legend and palette use the color slot when itemColor equals "color" and the label
		// slot otherwise. In that other case colorAccessor parses the integer after the first five
		// characters of itemColor as the depth to color by.
		String colorSlot = COLOR.equals(colorField) ? COLOR : TreemapView.DATASLOT_LABEL;
		DataSlotEntry colorDataAccessor = dataSet.slot(colorSlot).entry();

		colorPalette.setNullColor(ObjectConverter.asString(this.context.getPropertyValue("color.null")));
		
		// Showing or hiding the legend changes the layout, so updateType is lowered to at most 1
		// to force the layout step.
		boolean legendVisibilityChanged = _legends.anyVisible() != showLegend;
		if( legendVisibilityChanged ){
			updateType = Math.min(updateType, 1);
		}
		
		_legends.visible(showLegend).position(legendPosition).transition(doTransition, duration).
		setPreExecute(context.getPreExecute()).selector(0, context.node.selectAll("g.legend")).palette(0, colorPalette).shape(0, "square").
		title(0, context.getDataSlotLabel("legend.title", colorDataAccessor)).titleFill(0,  
				ObjectConverter.asString(context.getPropertyValue("legend.titlestyle.fill"))).
				titleFontSize(0,  ObjectConverter.asString(context.getPropertyValue("legend.titlestyle.fontsize"))).
				titleFontFamily(0,  ObjectConverter.asString(context.getPropertyValue("legend.titlestyle.fontfamily"))).
		setDataSlot(0, colorDataAccessor); 
		// An explicit slot domain wins. Otherwise the domain is derived from the raw hierarchy
		// nodes, which is why that accessor is built with sortedData false, and only numeric data
		// is passed true as the last argument.
		List<Object> domain = null;
		if( colorDataAccessor != null ){
			domain = colorDataAccessor.domain();
			if( domain == null ){
			  String dataType = colorDataAccessor.type();
		      if("numeric".equals(dataType) ){//if numeric
					domain = ScaleManager.ordinalDomainWithValueFunction(this._hierarchyData._nodes, "numeric",
							this.colorAccessor(colorField,(SingleValueFunction<Object, Object>)colorDataAccessor, false), true);
		      }
		      else{
		    	  domain = ScaleManager.ordinalDomainWithValueFunction(this._hierarchyData._nodes, "string",
					this.colorAccessor(colorField,(SingleValueFunction<Object, Object>)colorDataAccessor, false), false);
		      }
			}
		}
		colorPalette.setData(domain, dataSet, colorSlot);
		// The palette's own accessor gets sortedData true because rendered elements carry
		// HierarchyBundleDatum wrappers, not bare nodes.
		colorPalette.setAccessor(this.colorAccessor(colorField,(SingleValueFunction<Object, Object>)colorDataAccessor, true));

		if (updateType <= 1) {
			this.prepareLayoutComponent();
			this.prepareLayoutSizables(_layoutComponent, false, false, false,false, _legends.anyVisible());
			_legends.preLayout(_layoutComponent);
			_layoutComponent.layout();
			legendPosition = _layoutComponent.legendPosition();
			_legends.position(legendPosition);
	
			this.chartRect = _layoutComponent.elementRect();
			this.legendRect = _layoutComponent.legendRect();
			
		    // The breadcrumb band is 15 px high at the chart's top; when shown, the chart moves
		    // down and shrinks by 15 + 16 = 31 px. Example: y 0 and height 400 become y 31 and
		    // height 369.
		    boolean showBreadCrumb = ObjectConverter.toBoolean(this.context.getPropertyValue(SHOW_BREADCRUMB));
		    this.breadcrumbRect = new RectStruct(chartRect.x, chartRect.y, chartRect.width, 15);
		    if( showBreadCrumb ){
			    chartRect.y += this.breadcrumbRect.height + 16;
			    chartRect.height -= this.breadcrumbRect.height + 16;
		    }
		    
			// Side legends are stretched to match the chart's vertical extent after the breadcrumb
			// adjustment.
			if( legendPosition.equals("left") || legendPosition.equals("right")){
			    legendRect.y = chartRect.y;
			    legendRect.height = chartRect.height;	
			}

			// update the legendRect
			_legends.rectangle(legendRect);
		}
		// update the clip for _chart
		this._clip.clipRect(
				ChartLayoutComponentImpl.outsetRect(chartRect, 1, 1, 1, 1)).applyTo(
				this._chart.select(".content")).
				run((Selection)context.node.select("defs").transition().duration(Integer.valueOf(duration)));
		
		// border.width is converted from a CSS size to whole pixels; the width feeds the stroke
		// formula in getNodeStyle and deselectAll.
		this._borderWidth = CSSConverter.convertCSSSizeToPixelNumber(this.context.getPropertyValue("border.width"), 100.0, 10.0).intValue();
		final SingleValueFunction<Object, Object> labelAccessor = accessorOf(dataSet.slot(TreemapView.DATASLOT_LABEL).entry());
		// An explicit key slot is preferred; otherwise keyAccessor derives a key from the labels
		// along the node's path.
		final SingleValueFunction<Object, Object> key = originalDatumAccessor(accessorOf(dataSet.slot(TreemapView.DATASLOT_KEY).entry()));
		
		((TreemapComponentImpl) ((TreemapComponentImpl) this._treemapComponent.key(key != null ? key: keyAccessor(labelAccessor)).bounds(chartRect).sort(
				(String) this.getStringProperty("sort"))
				.squareSizeBy(this.getStringProperty("sizeOrCount")).mode(
						(String) this.getStringProperty("mode")).colorPalette(
						colorPalette).labelAccessor(labelAccessor(labelAccessor)).labelFormatter(context.getCustomFormatterForElementLabels(dataSet.slot(TreemapView.DATASLOT_LABEL).entry())).labelContrast(getBooleanProperty("contrast.label.color")).labelShadow(getBooleanProperty("label.shadow")).titleAccessor(
						titleAccessor(labelAccessor, accessorOf(dataSet.slot(TreemapView.DATASLOT_COLOR).entry()))).treemapNodeAccessor(
						new SingleValueFunction<TreemapNode, Object>() {
							@Override
							public TreemapNode getValue(Object data) {
								return (TreemapNode)((HierarchyBundleDatum<TreemapNode>)data)._hierarchyNode;
							}
						}).setPreExecute(context.getPreExecute()))
						.setRenderCallback(context.getRenderCallback()))
						.sizeAccessor(accessorOf(sizeDataSlotEntry))
						.borderWidth(this._borderWidth)
						.borderColor(ObjectConverter.asString(this.context.getPropertyValue("border.color")))
						.itemLabel(this.getBooleanProperty("labelDisplay"))
						.itemLabelLevel(this.getIntProperty("itemLabel"))
						.labelFont(ObjectConverter.asString(this.context.getPropertyValue("labelstyle.font")))
						.leadLabel(this.getBooleanProperty("leadLabel.display"));

		if( updateType <= 1 ){

			// The layout is recomputed only on layout-level updates; a root without children gives
			// null nodes and skips the layout.
			Treemap treemap = _treemapComponent.buildLayout();
			this._mappedNodes = ((TreemapNode) _hierarchyData._root).children == null ? null
					: treemap.create((TreemapNode) this._hierarchyData._root)
							.map(new ArrayEx.ArrayValueFunction<TreemapNode, HierarchyBundleDatum<TreemapNode>>() {
								// Each layout node is wrapped so that rendering, actions and
								// accessors all receive HierarchyBundleDatum values.
								public HierarchyBundleDatum<TreemapNode> getValue(TreemapNode currentValue, int index,
										ArrayEx<TreemapNode> array) {
									HierarchyBundleDatum<TreemapNode> d = new HierarchyBundleDatum<TreemapNode>();
									d._hierarchyNode = currentValue;

									return d;
								}
							});
		}
		
		// _maxLevel stays 0 when there are no mapped nodes.
		int totalLevels = 0;
		if( this._mappedNodes != null ){
			for (Object o:this._mappedNodes) {
				totalLevels = Math.max(totalLevels, ((TreemapNode) ((HierarchyBundleDatum<TreemapNode>) o)._hierarchyNode).depth);
			}
		}
		this._maxLevel = totalLevels;


		final TreemapView self = this;

		// define "unhighlight" to return to normal style
		final ActionImpl unhighlightAction = this.context.actions.action("unhighlight");
		// On mouseout a rectangle gets back its depth-based stroke from getNodeStyle.
		unhighlightAction.setBindFn(new BundleUtils.BindingOperation() {
			public void call() {
				self.context.node.selectAll(".rect")
						.on("mouseout.default", new SelectorEventListener<Event>() {
							public void onEvent(final SceneNode context, Object data, int index, int groupIndex,
									Event event) {
								OMap<String, Object> attributes = self
										.getNodeStyle((HierarchyBundleDatum<TreemapNode>) data);
								unhighlightAction.call(new Object[] { Rave.select(context), attributes });
							}
						});
			}
		});

		// define "deselectAll" to unselect all rects, but return to normal style
		final ActionImpl deselectAllAction = this.context.actions.action("deselectAll");
		final SelectorEventListener<Event> deselectAllEventListener = 
			new SelectorEventListener<Event>() {
			// Restores every rectangle to its depth-based stroke width, the border color and full
			// opacity, and clears the selected property. It is bound below to clicks and touches
			// on ".background".
			public void onEvent(final SceneNode context, Object data, int index, int groupIndex, Event event) {
				self.context.node.selectAll(".rect")
					.style("stroke-width", new ValueFunction<Object, Object>() {
						@Override
						public Object getValue(Object context, Object data, int index, int groupIndex) {
							HierarchyBundleDatum<TreemapNode> _data = (HierarchyBundleDatum)data;
							return (self._maxLevel - _data._hierarchyNode.depth) * 2 + self._borderWidth + "px";
						}})
					.style("stroke", ObjectConverter.asString(self.context.getPropertyValue("border.color")))
					.style("opacity", Double.valueOf(1)).property("selected", null);
			}
		};
		deselectAllAction.setBindFn(BundleUtils.bindOrUnbindActionFunctionCreater(context, ".background", new String[] {"click.default", "touchstart.default"}, deselectAllEventListener));
		
		// The label level is clamped to the deepest level present. On partial updates while
		// drilled it is raised to at least one below the target, as in drawDrilledTreemap.
		int labelLevel = getIntProperty(TreemapView.ITEM_LABEL_PROPERTY_ID);
		if( labelLevel > _maxLevel ){
			labelLevel = _maxLevel;
		}
		if( updateType >= 1 ){
			if( this.drillTargetNode != null ){
				labelLevel = Math.max(labelLevel, this.currentDrillLevel+1);
			}
		}
		// The label subset is rebuilt only on a full rebuild or a level change; otherwise the
		// previous subset is reused.
		if( updateType == 0 || labelLevel != this._previousLabelLevel){
			this._labelNodes = this.getLabelData(labelLevel);
		}
		this._previousLabelLevel = labelLevel;
		this._treemapComponent.data(this._mappedNodes).labelData(_labelNodes);
		this._treemapComponent.itemLabelLevel(labelLevel);

		((BreadcrumbComponentImpl) this._breadcrumbComponent.setPreExecute(context.getPreExecute())).data(this._breadcrumbData).bounds(breadcrumbRect);
		
		setBackgroundProperties(chartRect, duration);
		
		// A layout update rebuilt the node boxes, so while drilled the drill transform is applied
		// again; in every other case the treemap is drawn as it stands.
		if( this.updateType == 1 && this.drillTargetNode != null ){
			//update the drilleddown treemap here
			this.drawDrilledTreemap();
		} else {
			this._chart.selectAll("g.elements").transition().duration(Integer.valueOf(duration)).call(
					_treemapComponent);
		}

		context.node.selectAll("g.breadcrumb").transition().duration(Integer.valueOf(duration)).call(_breadcrumbComponent);

		if( updateType <= 1 ){
		    // The indicator's visibility follows the breadcrumb display property, but only on
		    // updates that ran layout.
		    this.context.node.select(".indicator").attr("visibility", ObjectConverter.toBoolean(context.getPropertyValue(SHOW_BREADCRUMB)) ? "visible": "hidden");		
		}

		_legends.draw();
		
		// Update flags are reset only after every part has been drawn.
		this.resetUpdate();

		this._chart.selectAll(".element-shape").classed("bundle-shape", true);
		this._chart.selectAll(".legendShape").classed("bundle-shape", true);

		if (context.getPostrenderCallback() != null) {
			_chart.call(context.getPostrenderCallback(), new Object[0]);
		}

		return null;
	}
	/**
	 * Numbers nodes in depth-first preorder, with each node numbered before its children. Example:
	 * children A (with A1, A2) and B get A 0, A1 1, A2 2, B 3.
	 */
	private void setIndex(ArrayEx<TreemapNode>nodes ){
		if( nodes != null ){
			for(TreemapNode n:nodes){
				IndexedTreemapNode o = (IndexedTreemapNode)n; 
				o._index = this._index++;
				this.setIndex(o.children);
			}
		}
	}
	/**
	 * @param labelAccessor
	 * @param colorAccessor
	 * @return
	 */
	private final ValueFunction<Object, Object> titleAccessor(
			final SingleValueFunction<Object, Object> labelAccessor, final SingleValueFunction<Object, Object> colorAccessor) {
		// Without a label accessor no tooltip is produced.
		if (labelAccessor == null) {
			return null;
		}
		// Tooltip text has the ancestor labels from the top down, then size, then color when
		// present. The loop stops at the node whose parent is null, so the root's label is never
		// added. Example: B under A under the root with value 10 gives "A\nB\nsize : 10".
		return new ValueFunction<Object, Object>() {
			public Object getValue(Object context, Object data, int index, int groupIndex) {
				TreemapNode d = (TreemapNode) ((HierarchyBundleDatum<TreemapNode>) data)._hierarchyNode;
				String title = "size : " + d.value;
				String color = colorAccessor == null ? null : ObjectConverter.asString(colorAccessor.getValue(d.data));
				if( color != null ){
					title += "\ncolor : " + color;
				}
				while (d.parent != null) {
					String label = ObjectConverter.asString(labelAccessor.getValue(d.data)); 
					if( label == null ){
						label = "(no label)";
					}
					title = label + "\n" + title;
					d = (TreemapNode) d.parent;
				}
				return title;
			}
		};
	}
	
	/**
	 * @param labelAccessor
	 * @return
	 */
	private final SingleValueFunction<Object, Object> keyAccessor(
			final SingleValueFunction<Object, Object> labelAccessor) {
		// Without a label accessor no fallback key exists.
		if (labelAccessor == null) {
			return null;
		}
		// Concatenates labels from the node upward, excluding the root, skipping null labels; B
		// under A gives "BA", and the root itself gives the empty string.
		return new SingleValueFunction<Object, Object>() {
			public Object getValue(Object data) {
				TreemapNode d = (TreemapNode) ((HierarchyBundleDatum)data)._hierarchyNode;
				String key = "";
				while (d.parent != null) {
					String label = ObjectConverter.asString(labelAccessor.getValue(d.data)); 
					if( label != null ){
						key += label;
					}
					d =  (TreemapNode) d.parent;
				}
				return key;
			}
		};
	}
	
	/**
	 * @param labelAccessor
	 * @return
	 */
	private ValueFunction<Object, Object> labelAccessor(
			final SingleValueFunction<Object, Object> labelAccessor) {
		// Adapts a data accessor to rendered datums by unwrapping to the node's raw data.
		if (labelAccessor == null) {
			return null;
		}
		return new ValueFunction<Object, Object>() {
			public Object getValue(Object ctxt, Object data, int index, int groupIndex) {
				TreemapNode d = (TreemapNode) ((HierarchyBundleDatum<TreemapNode>) data)._hierarchyNode;
				return labelAccessor.getValue(d.data);
			}
		};
	}

	/**
	 * @param labelLevel
	 * @return
	 */
	private ArrayEx<Object> getLabelData(final int labelLevel) {
		// Returns null when there is no layout. A node with data is labeled when it sits at
		// labelLevel, or is a leaf above it, or, with lead labels on, sits at depth 1 or one level
		// above labelLevel (for labelLevel > 1). Nodes outside the chart are excluded. Example:
		// labelLevel 2 with lead labels gives depth-2 nodes, depth-1 leaves and all depth-1 nodes.
		if (_mappedNodes != null) {
			ArrayEx<Object> result = new ArrayEx<Object>();
			for (Object o : this._mappedNodes) {
				TreemapNode d = (TreemapNode) ((HierarchyBundleDatum<TreemapNode>) o)._hierarchyNode;
				if (d.data != null 
					&& (d.depth == labelLevel || (d.depth < labelLevel && d.children == null)
						|| (this.getBooleanProperty("leadLabel.display") && (d.depth==1 || (d.depth == labelLevel - 1 && labelLevel > 1))))
					&& !this.outsideBounds(d)) {
					result.add(o);
				}
			}
			return result;
		} else {
			return null;
		}
	}

	/**
	 * @param node
	 * @return <boolean>
	 */
	private boolean outsideBounds(TreemapNode node) {
		// The first test checks the top-left corner and the second the bottom-right corner, each
		// with a 1 px tolerance against the chart box. After a drill, nodes pushed away from the
		// target fail these tests and lose their labels.
		double precision = 1.0;
		boolean vertex = node.x + chartRect.x < -precision || node.x > chartRect.width + precision 
			|| node.y + chartRect.y < -precision || node.y > chartRect.height + precision;
		if( vertex ){
			return true;
		}
		return node.x + chartRect.x + node.dx < -precision || node.x + node.dx > chartRect.width + precision
			|| node.y + chartRect.y + node.dy < -precision || node.y + node.dy > chartRect.height + precision;
	}
	
	private SingleValueFunction<Object, Object> colorAccessor(String colorSlot, final SingleValueFunction<Object, Object> colorAccessor, final boolean sortedData) {
		// A null accessor yields null; the palette and domain callers pass that on.
		if( colorAccessor == null ){
			return null;
		}
		if( !COLOR.equals(colorSlot) ){
			// In level mode a node at that depth uses its own value, and a deeper node uses its
			// ancestor's value at that depth. A shallower leaf still uses its own value, while a
			// shallower internal node gets null. Example: with level 1, a depth-3 node takes its
			// depth-1 ancestor's value.
			final int level = Integer.parseInt(colorSlot.substring(5));
			return new SingleValueFunction<Object, Object>() {
				public Object getValue(Object data) {
					TreemapNode d = sortedData? (TreemapNode)((HierarchyBundleDatum<TreemapNode>)data)._hierarchyNode : (TreemapNode)data;
					if( d.data == null ){
						return null;
					}
					if( d.depth != level && (d.depth >= level || d.children != null) ){
						if( d.depth > level ){
							TreemapNode p = findParent(d, level);
							return colorAccessor.getValue(p.data);
						}
						return null;
					}
					return colorAccessor.getValue(d.data);
				}
				// Assumes the node is at least as deep as the level; it walks parents until the
				// depths match.
				private TreemapNode findParent(TreemapNode d, int level) {
					if( d.depth == level ){
						return d;
					}
					return findParent((TreemapNode) d.parent, level);
				}
			};
		}
		else{
			// Color mode: only leaves with data get a value, so internal rectangles get null.
			return new SingleValueFunction<Object, Object>() {
				public Object getValue(Object data) {
					TreemapNode d = sortedData? (TreemapNode)((HierarchyBundleDatum<TreemapNode>)data)._hierarchyNode : (TreemapNode)data;
					return d.data != null && d.children == null? colorAccessor.getValue(d.data) : null;
				}
			};
		}
	}
	
	/* (non-Javadoc)
	 * @see com.ibm.vida.rave.bundles.views.BundleView#requireUpdate(java.lang.String)
	 */
	protected int requireUpdate(String property) {
		// While labels are hidden, label-level and lead-label changes return 4; all other
		// properties go to the base class.
		if((property.equals(ITEM_LABEL_PROPERTY_ID) || property.equals(LEAD_LABEL_DISPLAY)) && !this.getBooleanProperty("labelDisplay")){
			return 4;
		}
		return super.requireUpdate(property);
	}

	/**
	 * @param data
	 * @return stroke width and stroke color for the node
	 */
	private OMap<String, Object> getNodeStyle(HierarchyBundleDatum<TreemapNode> data) {
		// Example: _maxLevel 3, depth 1 and border width 1 give (3 - 1) * 2 + 1 = 5px.
		String borderColor = ObjectConverter.asString(this.context.getPropertyValue("border.color"));
		String width = ((this._maxLevel - data._hierarchyNode.depth) * 2 + this._borderWidth) + "px";
		OMap<String, Object> attributes = new OMap<String, Object>();
		attributes.put("stroke-width", width);
		attributes.put("stroke", borderColor);

		return attributes;
	}



	/**
	 * Dataset, slot and property ids used by the lookups above.
	 */
	@InlineStringConstant
	private final static String DATASET_DATA = "data";
	@InlineStringConstant
	private final static String DATASLOT_SIZE = "size";
	@InlineStringConstant
	private final static String DATASLOT_COLOR = "color";
	@InlineStringConstant
	private final static String DATASLOT_LABEL = "label";
	@InlineStringConstant
	private final static String DATASLOT_CHILDREN = "children";
	@InlineStringConstant
	private final static String DATASLOT_KEY = "key";
	@InlineStringConstant
	private static final String ITEM_LABEL_PROPERTY_ID = "itemLabel";
	@InlineStringConstant
	private static final String LEAD_LABEL_DISPLAY = "leadLabel.display";
	@InlineStringConstant
	private static final String LABELSTYLE_FONT = "labelstyle.font";
	@InlineStringConstant
	private static final String SIZE_OR_COUNT_PROPERTY_ID = "sizeOrCount";
	@InlineStringConstant
	private static final String MODE_ID = "mode";
	@InlineStringConstant
	private static final String ITEM_COLOR_ID = "itemColor";
	private static final String COLOR = "color";

	/**
	 * Return the group DOM structure of the chart.
	 * Each String entry in the array has the format:
	 * i.	"tag, groups tagged with this element with ().";
	 * ii.	"tag groups tagged with this element, with only class";
	 * iii.	"tag.className".
	 * 
	 * For example, the following structure:
	 * _chart last:
	 * 		|----.background
	 * 		|----.elements
	 * 					|----.element-group
	 * 					|----.element-group
	 * 					|----.element-group                   
	 * 				|----.axes
	 *   				|-----.x
	 *   				|-----.y
	 *   can be defined as:
	 *   	new String[]{".background", ".elements", "(", ".element-group", ".element-group", ".element-group", ")", ".axes", "(", ".x", ".y", ")"}
	 *   or:
	 *   	new String[]{"rect", "g.elements", "(", "g.element-group", "g.element-group", "g.element-group", ")", "g.axes", "(", "g.x", "g.y", ")"}
	 *   or:
	 *   	new String[]{"rect.background", "g.elements", "(", "g.element-group", "g.element-group", "g.element-group", ")", "g.axes", "(", "g.x", "g.y", ")"}
	 *   
	 * @return The group DOM structure of the chart.
	 */
		@Override
		protected String[] getGroupStructure() {
			// The breadcrumb group sits beside g.chart, so it is not clipped with g.content;
			// element rectangles live under g.elements, and the legends follow in their own group.
			return new String[] {
					"defs",
					"g.vizlibrary vizlibrary-treemap",
					"(",
					"rect.background chart",
					"g.breadcrumb",
					"g.chart",
					"(",
					"g.content",
					"(",
					"rect.background elements",
					"g.elements",
					"(",
					"g.element-group",
						"g.element-group-label",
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
