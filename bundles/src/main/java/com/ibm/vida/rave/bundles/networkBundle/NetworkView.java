/*
 * Draws a force-directed network chart from a "node" dataset and a "link" dataset, with one node
 * legend, node labels and zoom. The constructor registers the link symbols. setup creates the
 * point and link components, and each draw call then configures and re-renders them. How much work
 * draw redoes depends on updateType. At 0 it re-reads the data and value domains, at 1 or less it
 * reruns the force simulation, at 2 or less it sets up zoom, and the components are configured and
 * redrawn on every pass. The force nodes, their id lookup map, the scales and the domains are
 * fields kept between draw calls, so a partial update reuses the layout from an earlier full one.
 */
package com.ibm.vida.rave.bundles.networkBundle;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.vida.rave.bundles.components.ComponentConfiguration;
import com.ibm.vida.rave.bundles.components.PointComponentImpl;
import com.ibm.vida.rave.bundles.components.network.LinkComponentImpl;
import com.ibm.vida.rave.bundles.data.NetworkLinkDatum;
import com.ibm.vida.rave.bundles.data.NetworkNodeDatum;
import com.ibm.vida.rave.bundles.utilities.FontPropertyParser;
import com.ibm.vida.rave.bundles.views.BundleView;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.behavior.Zoom;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.geom.Dim;
import com.ibm.vida.rave.core.geom.Point;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.internal.nativeImpl.Lang;
import com.ibm.vida.rave.core.layout.force.Force;
import com.ibm.vida.rave.core.layout.force.ForceLink;
import com.ibm.vida.rave.core.layout.force.ForceNode;
import com.ibm.vida.rave.core.nativeImpl.arrays.ES6Map;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scales.AbstractScale;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.core.svg.SymbolCreator;
import com.ibm.vida.rave.library.action.BundleUtils;
import com.ibm.vida.rave.library.datamodel.DataSet;
import com.ibm.vida.rave.library.datamodel.DataSlotEntry;
import com.ibm.vida.rave.library.framework.internal.AsyncDrawOperation;
import com.ibm.vida.rave.library.framework.internal.BundleContext;
import com.ibm.vida.rave.library.framework.internal.CSSConverter;
import com.ibm.vida.rave.library.framework.internal.CoordinateScaleImpl;
import com.ibm.vida.rave.library.framework.internal.LinearCoordinateScale;
import com.ibm.vida.rave.library.framework.internal.ScaleManager;
import com.ibm.vida.rave.library.palette.Palette;

import java.util.List;

/**
 * The viewer class of network.
 */
public class NetworkView extends BundleView
{
	@InlineStringConstant
	private static final String DATAMODEL_TABULAR = "tabular";

	//Dataset names in Datamodel
	private static final String DATASET_NODES = "node";
	private static final String DATASET_LINKS = "link";

	//Symbol names in Symbol Registry
	private static final String LINK_LINE_SYMBOL = "linkLine";
	private static final String LINK_DASHLINE_SYMBOL = "linkDashLine";
	private static final String SYMBOL_SHAPE = "nodeSymbol";
	private static final String SYMBOL_BORDER_WIDTH = "symbol.borderWidth";
	private static final String SYMBOL_BORDER_COLOR = "symbol.borderColor";

	private static final String LINK_MIN_THICKNESS = "linkSize.min";
	private static final String LINK_MAX_THICKNESS = "linkSize.max";

	private static final String NODE_MIN_SIZE = "nodeSize.min";
	private static final String NODE_MAX_SIZE = "nodeSize.max";

	@InlineStringConstant
	private static final String DATASLOT_KEY = "key";

	@InlineStringConstant
	private static final String DATASLOT_ID = "id";
	@InlineStringConstant
	private static final String DATASLOT_SIZE = "size";
	@InlineStringConstant
	private static final String DATASLOT_COLOR_GROUP = "color";

	@InlineStringConstant
	private static final String DATASLOT_SOURCE = "source";
	@InlineStringConstant
	private static final String DATASLOT_TARGET = "target";
	@InlineStringConstant
	private static final String DATASLOT_WEIGHT = "weight";
	@InlineStringConstant
	private static final String DATASLOT_FOCUSED = "focused";

	//define legend
	@InlineStringConstant
	private static final String LEGEND_LINKS_DISPLAY = "legend.links.display";
	@InlineStringConstant
	private static final String LEGEND_LINKS_TITLE = "legend.links.title";
	@InlineStringConstant
	private static final String LEGEND_LINKS_TITLESTYLE_FONT = "legend.links.titlestyle.font";
	@InlineStringConstant
	private static final String LEGEND_LINKS_TITLESTYLE_FILL = "legend.links.titlestyle.fill";
	@InlineStringConstant
	private static final String LEGEND_LINKS_TITLESTYLE_FONTSIZE = "legend.links.titlestyle.fontsize";
	@InlineStringConstant
	private static final String LEGEND_LINKS_TITLESTYLE_FONTFAMILY = "legend.links.titlestyle.fontfamily";

	@InlineStringConstant
	private static final String LEGEND_NODES_DISPLAY = "legend.nodes.display";
	@InlineStringConstant
	private static final String LEGEND_NODES_TITLE = "legend.nodes.title";
	@InlineStringConstant
	private static final String LEGEND_NODES_TITLESTYLE_FONT = "legend.nodes.titlestyle.font";
	@InlineStringConstant
	private static final String LEGEND_NODES_TITLESTYLE_FILL = "legend.nodes.titlestyle.fill";
	@InlineStringConstant
	private static final String LEGEND_NODES_TITLESTYLE_FONTSIZE = "legend.nodes.titlestyle.fontsize";
	@InlineStringConstant
	private static final String LEGEND_NODES_TITLESTYLE_FONTFAMILY = "legend.nodes.titlestyle.fontfamily";
	@InlineStringConstant
	private static final String LEGEND_NODES_ENTRYSTYLE_FONT = "legend.nodes.entrystyle.font";

	//data variables
	private Palette colorPalette;

	/**
	 * Created in setup and configured again on every draw; draw must not run before setup, or
	 * these are still null.
	 */
	private LinkComponentImpl _linkComponentImpl = null;
	private PointComponentImpl _pointComponentImpl = null;

	/**
	 * Raw data rows, rebuilt only when updateType is 0; later updates map these same rows into
	 * force nodes and links.
	 */
	private ArrayEx<Object> _linkArray = null;
	private ArrayEx<Object> _nodeArray = null;

	/**
	 * Maps a node id string to its ForceNode. createForceNodes rebuilds it and createForceLinks
	 * reads it to bind links, so nodes must be created first. With duplicate ids the last row
	 * wins.
	 */
	private ES6Map<String,ForceNode> _forceNodeMap = ES6Map.create();
	private ArrayEx<ForceNode> _forceNodes;
	private ArrayEx<ForceLink> _forceLinks;
	/**
	 * Coordinate scales whose domain and range are both the chart rect, so layout positions are
	 * already in pixels until zoom changes the domain.
	 */
	private CoordinateScaleImpl _xScale;
	private CoordinateScaleImpl _yScale;
	/**
	 * Copies of the coordinate scales taken right after they are rebuilt; the zoom set-up in draw
	 * restores the live domains from these.
	 */
	private AbstractScale<?, ?> zoomXScale;
	private AbstractScale<?, ?> zoomYScale;

	/**
	 * Value domains for node size and link weight, computed only when updateType is 0 and reused
	 * on later partial updates.
	 */
	private List<Object> _nodeSizeDomain;
	private List<Object> _linkWidthDomain;
	
	/**
	 * Construct, with bundle context object.
	 */
	public NetworkView(BundleContext context)
	{
		super(context);

		// Symbols are registered by name, so registering again from each new view just supplies
		// the same creators under the same names.
		registerNetowkrBundleSymbols();
	}

	/**
	 * Get the number of legends allowed for the view.
	 */
	@Override
	protected int getLegendCount()
	{
		// Matches the two legend groups in getGroupStructure, although buildChartLayout only
		// configures legend 0, the nodes legend.
		return 2;
	}

	/**
	 * Setup view by create components and register their event functions.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public void setup()
	{
		// Default actions are set up on the node shapes before super.setup runs; the style map is
		// passed empty.
		OMap<String, Object> style = new OMap<String, Object>();
		BundleUtils.setupDefaultActions(context, ".chart .element-group-nodes .element-shape", style);

		super.setup();
		// The link component gets the instance id with "force" appended, which keeps its id apart
		// from the point component's, which uses the bare instance id.
		_linkComponentImpl = new LinkComponentImpl(context.instanceId() + "force"); //$NON-NLS-1$

		_pointComponentImpl = new PointComponentImpl(context.instanceId());
		// node label position: below the node when all neighbours lie above it, otherwise 0
		_pointComponentImpl.itemLabelPosition(new ValueFunction<Object, Integer>()
		{
			@Override
			public Integer getValue(Object context, Object data, int index, int groupIndex)
			{
				// Relies on connectedNodes, which draw fills only when it rebuilds the layout
				// (updateType 1 or less).
				NetworkNodeDatum networkNode = (NetworkNodeDatum)data;
				List<NetworkNodeDatum> connectedNodes = networkNode.connectedNodes;
				boolean top = true;
				boolean bottom = true;
				for (int i = 0; i < connectedNodes.size(); i++)
				{
					// Angle in degrees from this node to the neighbour. Example: node at (0,0),
					// neighbour at (10,-10) gives atan2(-10,10) = -45, so top becomes false. With
					// no positive angles, bottom stays true.
					double angle = 180 * Math.atan2(connectedNodes.get(i).y() - networkNode.y(), connectedNodes.get(i).x()
							- networkNode.x()) / Math.PI;
					if (top && angle < 0)
					{
						top = false;
					}

					if (bottom && angle > 0)
					{
						bottom = false;
					}

					if (!top && !bottom)
					{
						break;
					}
				}

				// Returns 2 only if some neighbour has a negative angle and none has a positive
				// one. Angles of exactly 0 or 180 clear neither flag, and a node with no
				// neighbours returns 0.
				if (!top && bottom)
					return 2;
				else
					return 0;
			}
		}).wrapLabel(true).itemOverlap(true);
	}

	/**
	 * Main drawing function
	 * Draw the view, by create legend, clip rect, chart rect and elements(links and nodes).
	 */
	public AsyncDrawOperation draw()
	{
		// With nothing to update, only the render callback is re-dispatched on the existing link
		// and node shapes; no layout or data work happens.
		if (isUpdateNothing())
		{
			if (context.getRenderCallback() != null)
			{
				_chart.selectAll("g.element-group-links").selectAll(".element-shape").call(context.getRenderCallback(),	"linkElements");
				_chart.selectAll("g.element-group-nodes").selectAll(".element-shape").call(context.getRenderCallback(),	"nodeElements");
			}

			return null;
		}
		if (context.getPrerenderCallback() != null)
		{
			// dispatch prerender recallback
			_chart.call(context.getPrerenderCallback());
		}

		// Validation runs after preDraw; an invalid model or a zero-width or zero-height area ends
		// the draw before any data is read.
		preDraw("g.vizlibrary-network");

		// validate dataModel
		if (!validateDataModel() || context.size.w == 0 || context.size.h == 0)
			return null;

		setBorder(SYMBOL_BORDER_WIDTH, SYMBOL_BORDER_COLOR);

		final DataSet nodesDataSet = dataModel.dataset(DATASET_NODES);
		final DataSet linksDataSet = dataModel.dataset(DATASET_LINKS);

		// create a dataslot accessor for each dataslot used in sample data model, 
		// including id/size/color... of each node and source/target/weight of each link
		final DataSlotEntry nodeSlotKey = nodesDataSet.slot("key").entry();
		final DataSlotEntry nodeSlotID = nodesDataSet.slot(DATASLOT_ID).entry();
		final DataSlotEntry nodeSlotSize = nodesDataSet.slot(DATASLOT_SIZE).entry();
		final DataSlotEntry nodeSlotFocused = nodesDataSet.slot(DATASLOT_FOCUSED).entry();

		final DataSlotEntry linkSlotSource = linksDataSet.slot(DATASLOT_SOURCE).entry();
		final DataSlotEntry linkSlotTarget = linksDataSet.slot(DATASLOT_TARGET).entry();
		final DataSlotEntry linkSlotWeight = linksDataSet.slot(DATASLOT_WEIGHT).entry();
		final DataSlotEntry linkSlotKey = linksDataSet.slot("key").entry();

		// A full update (0) re-reads both datasets, accepting either a List or an Object array,
		// and recomputes the two domains.
		if (updateType == 0)
		{
			// recompute _linkArray and _nodeArray
			_linkArray = ObjectConverter.listToArray(linksDataSet.data() instanceof List ? (List<Object>)linksDataSet.data() : Lang.<Object> toList((Object[])linksDataSet.data()));
			_nodeArray = ObjectConverter.listToArray(nodesDataSet.data() instanceof List ? (List<Object>)nodesDataSet.data() : Lang.<Object> toList((Object[])nodesDataSet.data()));

			// When the slot supplies no domain, one is computed from absolute values. For example,
			// sizes -8, 2 and 5 are read as 8, 2 and 5.
			_nodeSizeDomain = nodeSlotSize.domain();
			if (_nodeSizeDomain == null)
			{
				_nodeSizeDomain = ScaleManager.numericDomainWithValueFunction(_nodeArray, new SingleValueFunction<Object, Object>()
				{
					public Object getValue(Object data)
					{
						return Math.abs(ObjectConverter.toDouble(nodeSlotSize.getValue(data)));
					}
				});
			}

			_linkWidthDomain = linkSlotWeight.domain();
			if (_linkWidthDomain == null)
			{
				_linkWidthDomain = ScaleManager.numericDomainWithValueFunction(_linkArray, new SingleValueFunction<Object, Object>()
				{
					public Object getValue(Object data)
					{
						return Math.abs(ObjectConverter.toDouble(linkSlotWeight.getValue(data)));
					}
				});
			}
		}

		// compute nodeSize range
		double nodeSizeMin = Math.abs(ObjectConverter.toDouble(context.getPropertyValue(NODE_MIN_SIZE)));
		double nodeSizeMax = Math.abs(ObjectConverter.toDouble(context.getPropertyValue(NODE_MAX_SIZE)));
		// Absolute node-size property values form the range. Example: domain [2,8] with min 10 and
		// max 40 maps size 5 to 25. A null domain leaves the scale null.
		final AbstractScale<?, ?> nodeSizeScale = _nodeSizeDomain != null ? Rave.scale.linear().domain(_nodeSizeDomain).range(
				new ArrayEx<Object>(nodeSizeMin, nodeSizeMax)) : null;

		// compute link width range in pixels
		double linkSizeMin = CSSConverter.convertCSSSizeToPixelNumber(context.getPropertyValue(LINK_MIN_THICKNESS), 100D, 10D);
		double linkSizeMax = CSSConverter.convertCSSSizeToPixelNumber(context.getPropertyValue(LINK_MAX_THICKNESS), 100D, 10D);
		final AbstractScale<?, ?> linkWidthScale = _linkWidthDomain != null ? Rave.scale.linear().domain(_linkWidthDomain).range(
				new ArrayEx<Object>(linkSizeMin, linkSizeMax)) : null;

		// build layout
		buildChartLayout(nodesDataSet);

		// create forces data only when needed
		if (updateType <= 1)
		{
			// set nodes and links for forces

			RectStruct chartRect = _layoutComponent.elementRect();

			// Nodes must be built before links, because createForceLinks looks up endpoints in the
			// map that createForceNodes fills.
			_forceNodes = createForceNodes(nodeSlotID, nodeSlotFocused);
			_forceLinks = createForceLinks(linkSlotSource, linkSlotTarget);

			// calc forces data
			doForceLayout();

			// create networks nodes components datum
			ES6Map<String,NetworkNodeDatum> networkNodes = ES6Map.create();
			// Wraps each laid-out node in a datum keyed by its id string. Duplicate ids collapse
			// to one datum, so the point component gets one entry per distinct id.
			for (ForceNode forceNode : _forceNodes)
			{
				NetworkNodeDatum networkNode = new NetworkNodeDatum(forceNode);
				String id = ObjectConverter.toString(nodeSlotID.getValue(forceNode.data));
				networkNodes.set(id, networkNode);
			}

			// create links components datum
			ArrayEx<NetworkLinkDatum> networkLinkData = new ArrayEx<NetworkLinkDatum>();
			for (ForceLink forceLink : _forceLinks)
			{
				NetworkLinkDatum n = new NetworkLinkDatum();
				n.source = forceLink.source;
				n.target = forceLink.target;
				n._forceLink = forceLink;

				// Ids are looked up again from the original rows so the datums and links match the
				// keys used in the force node map.
				String sourceId = ObjectConverter.toString(nodeSlotID.getValue(forceLink.source.data));
				String targetId = ObjectConverter.toString(nodeSlotID.getValue(forceLink.target.data));

				// update NetworkNodeDatum connectedNodes
				List<NetworkNodeDatum> connectedNodesOfSource = networkNodes.get(sourceId).connectedNodes;
				// Each link adds each end to the other's neighbour list. A self-link adds the node
				// to its own list twice, and repeated links add repeated entries.
				connectedNodesOfSource.add(networkNodes.get(targetId));

				List<NetworkNodeDatum> connectedNodesOfTarget = networkNodes.get(targetId).connectedNodes;
				connectedNodesOfTarget.add(networkNodes.get(sourceId));

				networkLinkData.add(n);
			}

			// The component data is replaced only when the layout is rebuilt; otherwise the
			// earlier datums and their positions are reused.
			_pointComponentImpl.data(networkNodes.values().toArray());
			_linkComponentImpl.data(networkLinkData.toArray());

			// rebuild scale, since zoom may modify the domain of scale
			_xScale = LinearCoordinateScale.create(new ArrayEx<Object>(chartRect.x, chartRect.x + chartRect.width)).range(
					chartRect.x, chartRect.x + chartRect.width, 0D, 0D);
			_yScale = LinearCoordinateScale.create(new ArrayEx<Object>(chartRect.y, chartRect.y + chartRect.height)).range(
					chartRect.y, chartRect.y + chartRect.height, 0D, 0D);

			// The copies are taken before any zoom can change the live domains.
			zoomXScale = _xScale.scale().copy();
			zoomYScale = _yScale.scale().copy();

		}

		// configure effect and decide its duration 
		final String effect = getStringProperty("effect.name");
		final int duration = getEffectDuration(effect);

		// link key: the key slot if present, otherwise target + source
		ValueFunction<Object, Object> linkKeyAccessor = null;
		if (linkSlotKey != null)
		{
			linkKeyAccessor = new ValueFunction<Object, Object>()
			{
				public Object getValue(Object context, Object data, int index, int groupIndex)
				{
					return originalDatumAccessor((SingleValueFunction<Object, Object>)linkSlotKey).getValue(data);
				}
			};
		}
		else
		{
			linkKeyAccessor = new ValueFunction<Object, Object>()
			{
				public Object getValue(Object context, Object data, int index, int groupIndex)
				{
					// Without a key slot, the link key is the target id followed by the source id,
					// so target "B" and source "A" give "BA".
					if (data == null)
						return null;
					return ObjectConverter.toString(originalDatumAccessor((SingleValueFunction<Object, Object>)linkSlotTarget)
							.getValue(data))
							+ ObjectConverter.toString(originalDatumAccessor((SingleValueFunction<Object, Object>)linkSlotSource)
									.getValue(data));
				}
			};
		}

		// define NodeComponent key
		final SingleValueFunction<Object, Object> nodeKeyAccessor =  nodeSlotKey != null ? originalDatumAccessor((SingleValueFunction<Object, Object>)nodeSlotKey) : originalDatumAccessor((SingleValueFunction<Object, Object>)nodeSlotID);

		// Captured for the anonymous render callback below, whose parameter named context hides
		// the field.
		final BundleContext bundleContext = context;
		// set circle data
		_pointComponentImpl.independentAccessor(new SingleValueFunction<Object, Object>()
		{
			public Object getValue(Object data)
			{
				NetworkNodeDatum networkNode = (NetworkNodeDatum)data;
				return networkNode.x();
			}
		}).dependentAccessor(new SingleValueFunction<Object, Object>()
		{
			public Object getValue(Object data)
			{
				NetworkNodeDatum networkNode = (NetworkNodeDatum)data;
				return networkNode.y();
			}
		}).sizeAccessor(new SingleValueFunction<Object, Object>()
		{
			public Object getValue(Object data)
			{
				NetworkNodeDatum networkNode = (NetworkNodeDatum)data;
				// Size is read from the node's original row as an absolute value, so a negative
				// size still gets a positive radius; the sign only drives the dash style below.
				return Math.abs(ObjectConverter.toDouble(nodeSlotSize.getValue(networkNode.originalData())));
			}
		}).labelAccessor(originalDatumAccessor(accessorOf(nodeSlotID))).key(
		nodeKeyAccessor).sizeScale(nodeSizeScale)// update scale 
		.dependentScale(_yScale).independentScale(_xScale).colorPalette(colorPalette).strokeDashStyle(
				new ValueFunction<Object, Object>()
				{
					public Object getValue(Object context, Object data, int index, int groupIndex)
					{
						// A negative size value, for example -4, gives the dash pattern "3, 5";
						// zero or positive gives null.
						double size = ObjectConverter.toDouble(originalDatumAccessor(accessorOf(nodeSlotSize)).getValue(data));
						return size < 0 ? "3, 5" : null;
					}
				}).labelFormatter(context.getCustomFormatterForElementLabels(nodesDataSet.slot(DATASLOT_ID).entry())).effect(
				effect).labelFont(FontPropertyParser.parseCSSFont(getStringProperty("labelstyle.font"))).setRenderCallback(
				new RunFunction<Selection<?>>()
				{
					public Object run(Selection<?> context, Object... args)
					{
						return bundleContext.getRenderCallback() != null ? context.call(bundleContext.getRenderCallback(), "nodeElements") : context;
					}
				});

		_pointComponentImpl.itemLabel(
				ObjectConverter.toBoolean(context.getPropertyValue("nodeLabel.show"))).symbol(getStringProperty(SYMBOL_SHAPE))
				.borderWidth(
						context.convertCSSSizeToPixels(context.getPropertyValue(SYMBOL_BORDER_WIDTH))).borderColor(
						ObjectConverter.asString(context.getPropertyValue(SYMBOL_BORDER_COLOR)));

		Selection<?> nodeElements = _chart.<Object> selectAll("g.element-group-nodes");
		// With a positive effect duration the components draw through a transition; otherwise they
		// update the selection at once.
		if (duration > 0)
		{
			nodeElements = nodeElements.transition().duration(duration);
		}
		nodeElements.call(_pointComponentImpl);

		// draw line
		_linkComponentImpl
				.key(linkKeyAccessor)
				.independentScale(_xScale)
				.dependentScale(_yScale)
				.linkX1Accessor(new SingleValueFunction<Object, Object>()
				{
					public Object getValue(Object data)
					{
						NetworkLinkDatum link = (NetworkLinkDatum)data;
						// Link ends read the same ForceNode objects as the node datums, so links
						// follow the node positions that the layout set.
						return link.source.x;
					}
				})
				.linkX2Accessor(new SingleValueFunction<Object, Object>()
				{
					public Object getValue(Object data)
					{
						NetworkLinkDatum link = (NetworkLinkDatum)data;
						return link.target.x;
					}
				})
				.linkY1Accessor(new SingleValueFunction<Object, Object>()
				{
					public Object getValue(Object data)
					{
						NetworkLinkDatum link = (NetworkLinkDatum)data;
						return link.source.y;
					}
				})
				.linkY2Accessor(new SingleValueFunction<Object, Object>()
				{
					public Object getValue(Object data)
					{
						NetworkLinkDatum link = (NetworkLinkDatum)data;
						return link.target.y;
					}
				})
				.linkWidthScale(linkWidthScale)
				.linkWeightAccessor(originalDatumAccessor(accessorOf(linkSlotWeight)))
				.linkType(ObjectConverter.toString(context.getPropertyValue("linkType")))
				.linkStyleStroke(getStringProperty("color.networkLinkColor")).setRenderCallback(context.getRenderCallback());

		Selection<?> linkElements = _chart.<Object> selectAll("g.element-group-links");
		if (duration > 0)
		{
			linkElements = linkElements.transition().duration(duration);
		}

		linkElements.call(_linkComponentImpl);

		// configure zoom
		if (updateType <= 2)
		{
			// Each zoom set-up restores the live domains from the saved copies before handing the
			// scales to the zoom behaviour.
			_xScale.scale().domain(zoomXScale.domain());
			_yScale.scale().domain(zoomYScale.domain());

			final NetworkView self = this;
			Zoom zoom = ((Zoom)context.actions.action("zoom").get("zoom"));
			ComponentConfiguration.configureZoom((Selection<?>)_chart, zoom, _xScale, _yScale, null, null, null, _layoutComponent.chartRect(), _zoomP, _zoomS, "all",
					new RunFunction<SceneNode>()
					{
						public Object run(SceneNode context, Object... args)
						{
							// On each zoom event the node size range is rebuilt from the current
							// properties times _zoomS[0]. Example: min 10, max 40 at zoom 2 gives
							// a range of 20 to 80. Nodes and links are then redrawn without a
							// transition.
							double nodeSizeMin = Math.abs(ObjectConverter.toDouble(self.context.getPropertyValue(NODE_MIN_SIZE)));
							double nodeSizeMax = Math.abs(ObjectConverter.toDouble(self.context.getPropertyValue(NODE_MAX_SIZE)));
							final AbstractScale<?, ?> nodeSizeScale = self._nodeSizeDomain != null ? Rave.scale
									.linear()
									.domain(self._nodeSizeDomain)
									.range(
											new ArrayEx<Object>(nodeSizeMin * self._zoomS[0], nodeSizeMax * self._zoomS[0]))
									: null;
							self._pointComponentImpl.sizeScale(nodeSizeScale);
							self._chart.<Object> selectAll("g.element-group-nodes").call(self._pointComponentImpl);

							self._chart.<Object> selectAll("g.element-group-links").call(self._linkComponentImpl);
							return self._chart;
						}
					});
		}

		// The class is added after both components and the legends have drawn, so shapes created
		// in this pass get it too.
		_chart.selectAll(".element-shape").classed("bundle-shape", true);
		_chart.selectAll(".legendShape").classed("bundle-shape", true);

		// resetUpdate runs after all drawing, before the post-render callback fires.
		resetUpdate();

		if (context.getPostrenderCallback() != null)
		{
			// dispatch postrender callback
			_chart.call(context.getPostrenderCallback());
		}
		return null;
	}

	/**
	 * Build chart layout, by create legend, clip rect and chart rect.
	 */
	private void buildChartLayout(DataSet nodesDataSet)
	{
		// The effect and duration are read again here for the background transition and legend
		// transitions.
		String effect = getStringProperty("effect.name");
		int duration = getEffectDuration(effect);
		boolean useLinksLegend = getBooleanProperty(LEGEND_LINKS_DISPLAY);
		boolean useNodesLegend = getBooleanProperty(LEGEND_NODES_DISPLAY);
		String legendPosition = getLegendPosition();

		String nodeTitleString = ObjectConverter.asString(context.getPropertyValue(LEGEND_NODES_TITLESTYLE_FONT));

		// The palette colours nodes by the color slot of the original row, using the "color.null"
		// property when the value is missing; draw passes this palette to the point component
		// afterwards.
		colorPalette = getPalette();
		final DataSlotEntry colorSlotEntry = nodesDataSet.slot(DATASLOT_COLOR_GROUP).entry();
		
		colorPalette.setData(nodesDataSet, DATASLOT_COLOR_GROUP);
		colorPalette.setNullColor(getStringProperty("color.null"));
		colorPalette.setAccessor(originalDatumAccessor((SingleValueFunction<Object, Object>)colorSlotEntry));

		// legend 0 is the nodes legend
		if (nodeTitleString != null)
			_legends.titleFont(0, nodeTitleString);
		String nodeEntryString = ObjectConverter.asString(context.getPropertyValue(LEGEND_NODES_ENTRYSTYLE_FONT));
		if (nodeEntryString != null)
			_legends.entryFont(0, nodeEntryString);

		// The legend block is shown if either the links or the nodes legend is switched on, but
		// only index 0 gets a selector, palette, square shape and title.
		_legends.visible(useLinksLegend || useNodesLegend).position(legendPosition).transition(!"none".equals(effect), duration).setPreExecute(
				context.getPreExecute()).selector(0, context.node.selectAll("g.legend.nodes")).palette(
				0, colorPalette)
				.shape(0, "square").title(0, context.getDataSlotLabel(LEGEND_NODES_TITLE,
						nodesDataSet.slot(DATASLOT_COLOR_GROUP).entry())).titleFill(0,
						ObjectConverter.asString(context.getPropertyValue(LEGEND_NODES_TITLESTYLE_FILL)))
				.titleFontSize(
						0,
						ObjectConverter.asString(context.getPropertyValue(LEGEND_NODES_TITLESTYLE_FONTSIZE))).titleFontFamily(
						0,
						ObjectConverter.asString(context.getPropertyValue(LEGEND_NODES_TITLESTYLE_FONTFAMILY))).setDataSlot(
						0, nodesDataSet.slot(DATASLOT_COLOR_GROUP).entry());

		// The visibility result has to be known before layout, because it decides whether space is
		// set aside for a legend.
		boolean useLegend = _legends.anyVisible();

		// Order matters here: prepare the layout, let the legends state their size, lay out, and
		// only then read the resolved legend position and rects.
		prepareLayoutComponent();
		prepareLayoutSizables(_layoutComponent, false, false, false, false, useLegend);

		_legends.preLayout(_layoutComponent);

		_layoutComponent.layout();

		legendPosition = _layoutComponent.legendPosition();
		RectStruct chartRect = _layoutComponent.elementRect();
		RectStruct legendRect = _layoutComponent.legendRect();

		_legends.position(legendPosition).rectangle(legendRect);

		// The content group is clipped to the chart rect and the background rect is resized to it,
		// so shapes that overflow the rect are cut off.
		_clip.clipRect(chartRect).applyTo(_chart.select(".content")).run((Selection<?>)context.node.select("defs"));
		_chart.select("rect.background.elements").attr("x", chartRect.x).attr("y", chartRect.y).attr("width", chartRect.width)
				.attr("height", chartRect.height);

		setBackgroundProperties(chartRect, duration);

		_legends.draw();
	}

	/**
	 * Create forceLinks for further force layout.
	 */
	private ArrayEx<ForceLink> createForceLinks(final DataSlotEntry linkSlotSource, final DataSlotEntry linkSlotTarget)
	{
		// Each raw link row becomes a ForceLink whose ends are looked up by id string in
		// _forceNodeMap. Rows naming an unknown id become null and are removed afterwards.
		final NetworkView self = this;
		ArrayEx<ForceLink> forceLinks = _linkArray.map(new ArrayEx.ArrayValueFunction<Object, ForceLink>()
		{
			public ForceLink getValue(Object currentValue, int index, ArrayEx<Object> array)
			{
				String sourceId = ObjectConverter.toString(linkSlotSource.getValue(currentValue));
				String targetId = ObjectConverter.toString(linkSlotTarget.getValue(currentValue));
				ForceLink d = new ForceLink();
				d.data = currentValue;
				d.source = self._forceNodeMap.get(sourceId);
				d.target = self._forceNodeMap.get(targetId);

				// links to unknown nodes are dropped
				if (d.source == null || d.target == null)
				{
					d = null;
				}

				return d;
			}
		});

		// Removal walks from the end so that deleting an entry does not shift the indices still to
		// be checked.
		for (int i = forceLinks.size() - 1; i >= 0; i--)
		{
			if (forceLinks.get(i) == null)
			{
				forceLinks.remove(i);
			}
		}

		return forceLinks;
	}

	/**
	 * Create forceNodes for further force layout.
	 */
	private ArrayEx<ForceNode> createForceNodes(final DataSlotEntry nodeSlotID, final DataSlotEntry nodeSlotFocused)
	{
		final NetworkView self = this;
		final RectStruct chartRect = _layoutComponent.elementRect();

		// The map is replaced, not cleared, so links are only ever bound to the nodes of this
		// pass.
		_forceNodeMap = ES6Map.create();
		ArrayEx<ForceNode> forceNodes = _nodeArray.map(new ArrayEx.ArrayValueFunction<Object, ForceNode>()
		{
			public ForceNode getValue(Object currentValue, int index, ArrayEx<Object> array)
			{
				ForceNode n = new ForceNode();
				n.data = currentValue;
				n.fixed = 0;

				// Start positions lie on a spiral from the centre, turning 45 degrees and moving 5
				// pixels out per index. Example: index 2 gives theta = pi/2, so x = width/2 and y
				// = height/2 + 10.
				double theta = index * Math.PI / 4;

				n.x = chartRect.width / 2 + 5 * index * Math.cos(theta);
				n.y = chartRect.height / 2 + 5 * index * Math.sin(theta);

				if (accessorOf(nodeSlotFocused) != null)
				{
					boolean focused = ObjectConverter.toBoolean(nodeSlotFocused.getValue(currentValue));

					// A focused node is placed at the chart centre, offset by the rect origin, and
					// fixed = 1 is set on it.
					if (focused)
					{
						n.x = chartRect.x + chartRect.width / 2;
						n.y = chartRect.y + chartRect.height / 2;
						n.fixed = 1;
					}
				}

				// The node is registered under its id string as it is created, so the map is
				// complete once map() returns.
				self._forceNodeMap.set(ObjectConverter.toString(nodeSlotID.getValue(currentValue)), n);
				return n;
			}
		});
		return forceNodes;
	}

	/** 
	 * Run the force layout until the nodes settle, then rescale it into the chart rect.
	 */
	private void doForceLayout()
	{
		// Runs the simulation step by step here instead of letting it run on its own, then fits
		// the result into the chart rect.
		RectStruct chartRect = _layoutComponent.elementRect();

		//force layout to get points
		// control charge, gravity and linkDistance by area and density
		double k = Math.sqrt(_forceNodes.size() / (chartRect.height * chartRect.width));
		// The forces scale with density. Example: 100 nodes in 400x250 give k = sqrt(0.001) ≈
		// 0.0316, so charge ≈ -474 and gravity ≈ 3.16, while link distance stays 50.
		Force force = Rave.layout.force().nodes(_forceNodes).links((ForceLink[])_forceLinks.toArray(new ForceLink[_forceLinks.size()]))
				.size(new Dim(chartRect.width, chartRect.height)).charge(-15 / k).gravity(100 * k).linkDistance(50).friction(0.8)
				.start();

		// loop until stablize

		boolean terminate = false;
		int i = 0;
		// Ticks are capped at the node count squared (100 nodes allow 10000 ticks); with no nodes
		// the loop never runs.
		int l = _forceNodes.size() * _forceNodes.size();
		while (i < l && !terminate)
		{
			force.tick();
			terminate = evalTermination(_forceNodes);
			i++;
		}
		force.stop();
		reScaleLayout(_forceNodes);
	}

	/**
	 * Called by doForceLayout, to check whether the nodes have stopped moving.
	 */
	private boolean evalTermination(List<ForceNode> _forceNodes)
	{
		// Finds the largest move any node made, measured from px,py to x,y. A list with no nodes
		// gives 0 and stops at once.
		double d = 0;
		int l = _forceNodes.size();
		for (int i = 0; i < l; i++)
		{
			ForceNode node = _forceNodes.get(i);

			double dx = node.x - node.px, dy = node.y - node.py;
			d = Math.max(d, Math.sqrt(dx * dx + dy * dy));
		}
		// The layout counts as settled once no node moved 0.5 pixels or more.
		return d < 0.5;
	}

	/** 
	 * Scale the laid out nodes into the chart rect.
	 */
	private void reScaleLayout(List<ForceNode> _nodes)
	{
		RectStruct chartRect = _layoutComponent.elementRect();

		// Every node is padded by a margin equal to the square root of the absolute max node size
		// (100 gives 10).
		double MaxR = Math.sqrt(Math.abs(ObjectConverter.toDouble(context.getPropertyValue(NODE_MAX_SIZE))));

		// Calc bounds first
		Point[] extent =
		{ new Point(Double.MAX_VALUE, Double.MAX_VALUE), new Point(-Double.MAX_VALUE, -Double.MAX_VALUE) };

		int l = _nodes.size();
		for (int i = 0; i < l; i++)
		{
			ForceNode node = _nodes.get(i);
			extent[0].setX(Math.min(extent[0].getX(), node.x - MaxR));
			extent[1].setX(Math.max(extent[1].getX(), node.x + MaxR));
			extent[0].setY(Math.min(extent[0].getY(), node.y - MaxR));
			extent[1].setY(Math.max(extent[1].getY(), node.y + MaxR));
		}

		// Extents are floored at 1 so a single node, or all nodes at one point, never causes
		// division by zero.
		double dx = Math.max(extent[1].getX() - extent[0].getX(), 1);
		double dy = Math.max(extent[1].getY() - extent[0].getY(), 1);

		// Calc center
		double cx = (extent[0].getX() + extent[1].getX()) / 2;
		double cy = (extent[0].getY() + extent[1].getY()) / 2;

		// The padded extent is fitted to 90% of the chart in each axis on its own, so the aspect
		// ratio can change.
		double scalex = 0.9 * chartRect.width / dx;
		double scaley = 0.9 * chartRect.height / dy;

		int l1 = _nodes.size();
		for (int i = 0; i < l1; i++)
		{
			ForceNode node = _nodes.get(i);
			// Positions are centred in the rect, then clamped to stay MaxR inside it. Example:
			// rect x 50, width 400, MaxR 10, cx 90, scalex 1.8 maps a node at 180 to 412, within
			// the 440 limit.
			node.x = Math.max(chartRect.x + MaxR, scalex * (node.x - cx) + chartRect.width / 2 + chartRect.x);
			node.x = Math.min(chartRect.x + chartRect.width - MaxR, node.x);
			node.y = Math.max(chartRect.y + MaxR, scaley * (node.y - cy) + chartRect.height / 2 + chartRect.y);
			node.y = Math.min(chartRect.y + chartRect.height - MaxR, node.y);
		}

	}

	/**
	 * Register two kinds of symbols to symbol registry, one is solid link line, one is dash link line.
	 */
	protected static void registerNetowkrBundleSymbols()
	{

		Rave.svg.symbolCreator(LINK_LINE_SYMBOL, new SymbolCreator()
		{
			public String create(double size)
			{
				// Half length is sqrt(size)/2, so size 64 gives a rectangle from -4 to 4 along x,
				// 3 units tall.
				double len = Math.sqrt(size) / 2;
				return "M" + (-len) + "," + (-1.5) + "L" + len + "," + (-1.5) + " " + len + "," + 1.5 + " " + (-len) + "," + 1.5 + "Z";
			}
		});

		Rave.svg.symbolCreator(LINK_DASHLINE_SYMBOL, new SymbolCreator()
		{
			public String create(double size)
			{
				double len = Math.sqrt(size) / 2;
				// The dashed variant is a single horizontal segment along y = 0 with the same half
				// length.
				return "M" + (-len) + "," + (0) + "L" + len + "," + (0) + "Z";
			}
		});

	}

	/**
	 * Get the group structure of the view.
	 */
	@Override
	protected String[] getGroupStructure()
	{
		// The list contains the selectors that draw and buildChartLayout query, such as defs,
		// g.element-group-links, g.element-group-nodes, rect.background elements and g.legend
		// nodes, with the links group listed before the nodes group.
		return new String[]
		{ "defs", "g.vizlibrary vizlibrary-network", "(", "rect.background chart", "g.chart", "(", "g.content", "(",
				"rect.background elements", "g.elements", "(", "g.element-group-links", "g.element-group-nodes", "(",
				"g.element-group", "g.element-label-group", ")", ")", ")", "g.legends", "(", "g.legends-layout",
				"g.legend nodes", "g.legend links", ")", ")", ")" };
	}
}
