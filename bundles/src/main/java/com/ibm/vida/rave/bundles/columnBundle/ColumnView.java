package com.ibm.vida.rave.bundles.columnBundle;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.vida.rave.bundles.components.ChartLayoutComponentImpl;
import com.ibm.vida.rave.bundles.components.ComponentConfiguration;
import com.ibm.vida.rave.bundles.components.IntervalComponentImpl;
import com.ibm.vida.rave.bundles.components.IntervalDataUtilities;
import com.ibm.vida.rave.bundles.components.TargetMarkerComponentImpl;
import com.ibm.vida.rave.bundles.data.PointDataUtilities;
import com.ibm.vida.rave.bundles.views.AbstractColumnView;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.behavior.Zoom;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.nativeImpl.EventQueue;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scales.AbstractScale;
import com.ibm.vida.rave.core.scales.OrdinalScale;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.library.action.BundleUtils;
import com.ibm.vida.rave.library.datamodel.DataModel;
import com.ibm.vida.rave.library.datamodel.DataSet;
import com.ibm.vida.rave.library.datamodel.DataSlotEntry;
import com.ibm.vida.rave.library.framework.CoordinateScale;
import com.ibm.vida.rave.library.framework.internal.AbstractView;
import com.ibm.vida.rave.library.framework.internal.AsyncDrawOperation;
import com.ibm.vida.rave.library.framework.internal.BundleContext;
import com.ibm.vida.rave.library.framework.internal.CSSConverter;
import com.ibm.vida.rave.library.framework.internal.CoordinateScaleImpl;
import com.ibm.vida.rave.library.framework.internal.LinearCoordinateScale;
import com.ibm.vida.rave.library.framework.internal.LogCoordinateScale;
import com.ibm.vida.rave.library.framework.internal.ScaleManager;
import com.ibm.vida.rave.library.framework.internal.TimeCoordinateScale;
import com.ibm.vida.rave.library.palette.Palette;

import java.util.ArrayList;
import java.util.List;

/**
 * Column chart view that draws intervals as columns, with optional target markers, two legends,
 * axes and zoom. Work done per draw depends on updateType: 0 rebuilds the data, 1 or less rebuilds
 * scales and layout, 2 or less reapplies zoom.
 */
public class ColumnView extends AbstractColumnView {

	@InlineStringConstant
	private final static String DATASLOT_KEY = "key";
	private final static String DATASLOT_TARGET = "target";
	private final static String TARGET_COLOR = "target.marker.color";
	private final static String TARGET_TITLE = "target.marker.title";
	private final static String TARGET_LINE_THICK = "target.marker.thickness";

	/**
	 * Installed on the palette in draw, so it must only ever receive IntervalData objects.
	 */
	SingleValueFunction<Object,Object> _colorAccessor;
	private ArrayEx<Object> _data;
	private ArrayEx<IntervalDataUtilities.IntervalData> intervalData;
	private ArrayEx<PointDataUtilities.PointDatum> targetLineData;

	private CoordinateScaleImpl _independentScale;
	private CoordinateScaleImpl _dependentScale;

	// Previous data handling, used to pick the special transitions
	private boolean _wasClustered;
	private boolean _wasStacked;

	// We read the 'key' field from the data set if it is defined. If it is defined we use it in
	// the call on the enter field.
	private DataSlotEntry userKey = null;

	private AbstractScale<?,?> zoomXScale;
	private AbstractScale<?,?> zoomYScale;

	// An internal Function called to reset autohideState after the zoom pan has finished
	private Object zoomendedTimer;

	private TargetMarkerComponentImpl _targetMarkerComponent;
	/**
	 * These indices must stay below getLegendCount(), which returns 2.
	 */
	private final static int LEGEND_COLUMN_INDEX = 0;
	private final static int LEGEND_TARGET_MARKER_INDEX = 1;

	protected ColumnView (BundleContext context) {
		super (context);
		_intervalComponent = null;
		_colorAccessor = null;
		_data = null;
	}

	@Override
	protected int getLegendCount () { return 2; }

	@Override
	protected boolean isAxesManagerRequired () {
		return true;
	}

	/**
	 *  Sets up the default actions, the color accessor and the target marker component
	 */
	@Override
	public void setup () {
		super.setup ();

		// Default actions for the element shapes
		OMap<String,Object> style = new OMap<String,Object> ();
		style.put ("stroke-width", "0px");
		BundleUtils.setupDefaultActions (context, ".chart .element-shape", style);

		// Creates the color accessor function, which is owned and used by the Palette
		// It allows us to map IntervalData objects to color values for the palette
		_colorAccessor = new SingleValueFunction<Object,Object> () {
			@Override
			public Object getValue (Object data) {
				return ((IntervalDataUtilities.IntervalData)data).color;
			}
		};

		_wasClustered = false;
		_wasStacked = false;

		// create the marker component for target lines
		_targetMarkerComponent = new TargetMarkerComponentImpl (context.instanceId() + "targertline");
	}

	public AsyncDrawOperation draw() {

		// Nothing changed, so only the render callbacks are replayed on the existing shapes and no
		// layout or data work is done.
		if (isUpdateNothing ()) {
			if (context.getRenderCallback() != null) {
				_chart.selectAll (".element-column .element-shape").call (context.getRenderCallback(), "elements");
				_chart.selectAll (".element-marker .element-shape").call (context.getRenderCallback(), "markers");
				_axes.executeRenderCallbacks ();
			}
			return null;
		}
		preDraw ("g.vizlibrary-column");

		if (context.getPrerenderCallback() != null) {
			_chart.call (context.getPrerenderCallback(), new Object[] { });
		}

		// Setup the border of the root svg element
		setBorder ("column.borderWidth", "column.borderColor");

		// When the data model is not usable, the chart stays empty and nothing below runs.
		if (!validateDataModel ("g.element-group", "g.grid", "g.axis")) {
			return null;
		}

		// Get variour settings which are needed in multiple places
		String effect = getStringProperty ("effect.name");
		int duration = getEffectDuration (effect);

		String entryEffect = getStringProperty ("effect.entry.bar.type");
		int entryDelay = getIntProperty ("effect.entry.bar.delay");
		boolean entryStagger = getBooleanProperty ("effect.entry.bar.stagger");
		int entryDuration = getIntProperty ("effect.entry.bar.duration");

		// Get the data set and transpose all at one time
		DataSet dataSet = dataModel.dataset ("data");
		boolean transpose = getBooleanProperty ("transpose");

		// Only a full update rebuilds the data arrays and the key slot. Higher update types reuse
		// the ones from the previous full update.
		if (updateType == 0) {
			_data = ObjectConverter.listToArray ((List<?>)dataSet.data ());
			// Any of the special data handling needs to be treated here
			intervalData = makeData (dataModel, _data);
			targetLineData = makeTargetLineData (dataModel, _data);
			userKey = dataSet.slot (DATASLOT_KEY).entry ();
			if (context.actions.action("deselectAll").autoBind()) {
				context.actions.action("deselectAll").call (context.node.selectAll(".chart .element-shape"));
			}
		}

		// Get the DataSlotEntries
		// Both "x" and "y" must be defined for the data to be non-null
		DataSlotEntry xDataSlotEntry = dataSet.slot ("x").entry ();
		DataSlotEntry yDataSlotEntry = dataSet.slot ("y").entry ();
		DataSlotEntry targetDataSlotTarget = dataSet.slot(DATASLOT_TARGET).entry();
		DataSlotEntry colorDataSlotEntry = dataSet.slot ("color").entry ();
		// Without a color slot, the palette and legend take the y slot's label for their title.
		if ((colorDataSlotEntry == null) && (yDataSlotEntry != null)) {
			dataSet.slot ("color").overrideLabel (yDataSlotEntry.label ());
		}

		Palette colorPalette = getPalette ();
		if (colorPalette != null) {
			colorPalette.setData (dataSet, "color");
			colorPalette.setAccessor (_colorAccessor);
			colorPalette.setNullColor (getStringProperty ("color.null"));
		}

		boolean showColumnLegend = isShowLegend ();
		// The target legend needs both the legend switch and a bound target slot.
		boolean showTargetLineLegend = isShowLegend () && targetDataSlotTarget != null;
		// A legend appearing or disappearing changes the space left for the plot, so scales and
		// layout must be rebuilt.
		boolean legendVisibilityChanged = _legends.anyVisible () != showColumnLegend;
		if (legendVisibilityChanged) {
			updateType = 1;
		}
		// create colorScale for target lines marker
		ArrayEx<Object> colorDomain = new ArrayEx<Object> (new Object[] {getStringProperty(TARGET_TITLE)});
		ArrayEx<Object> colorRange = new ArrayEx<Object> (new Object[] {getStringProperty(TARGET_COLOR)});
		OrdinalScale colorScale = Rave.scale.ordinal()
				.domain (colorDomain)
				.range (colorRange);
		// configure legends
		String legendPosition = getLegendPosition ();
		configureLegends (effect, duration, showColumnLegend, showTargetLineLegend, legendPosition, colorDataSlotEntry, colorPalette, colorScale);

		boolean stacked100 = "Stacked100".equals (getStringProperty ("data.handling"));

		// Scales, axes, layout and zoom base scales are rebuilt only for update types 0 and 1.
		if (updateType <= 1) {

			_independentScale = makeIndependentScale (dataSet);

			_dependentScale = makeDependentScale (dataSet, intervalData);

			if (_independentScale != null) {
				// Configure the size of the columns
				double csize = getCSSSizeToPixelNumber ("column.size");
				_independentScale.setWidth (csize);
				_independentScale.applyWidth (getBooleanProperty ("column.applysize"));

				// In special cases the zero value with geometric scale can make bars appear too wide
				_independentScale.expandZeroExtent (false);

				// Expand the horizontal scale by 1px (more than 1/2 the column size) if the user has selected the case
				// where they want the column size reduced. This prevents the column from running off the plot area.
				_independentScale.expandPixels (csize / 2 + 1, false);

				if (getBooleanProperty ("axis.x.scale.nice")) {
					_independentScale.nice ();
				}
				if (getBooleanProperty ("axis.x.scale.includeZero")) {
					_independentScale.includeZero ();
				}
			}

			if (_dependentScale != null) {
				if (getBooleanProperty ("axis.y.scale.includeZero")) {
					_dependentScale.includeZero ();
				}
				// The dependent scale may grow to include zero, unlike the independent scale,
				// whose zero extent is switched off above.
				_dependentScale.expandZeroExtent (true);
				if (getBooleanProperty ("axis.y.scale.nice")) {
					_dependentScale.nice ();
				}
				// The user's min and max are applied after nice(), so explicit bounds win over
				// rounded ones.
				_dependentScale.setMinValue (getProperty ("axis.y.scale.min"));
				_dependentScale.setMaxValue (getProperty ("axis.y.scale.max"));
			}

			_axes.visible (true)
			.pixAlign (true)
			.duration (duration)
			.transpose (transpose)
			.scale (0, _independentScale)
			.scale (2, _dependentScale)
			.setDataSlot (0, xDataSlotEntry)
			.setDataSlot (2, yDataSlotEntry)

			.useDefaultSelectors ()
			.useDefaultX1Properties (true)
			.useDefaultY1Properties (true)

			.setTickFormatter (0, xDataSlotEntry)
			.setTickFormatterList (2, new ArrayEx<DataSlotEntry> (new DataSlotEntry[] { yDataSlotEntry }),
					stacked100 ? "percent" : "none",
							stacked100 ? percentFormat (0) : null);

			// Do the layout. At this layout time, we make the initial guess which should work in most cases
			// (horizontalAxisNeeded is true except in special cases where the legend is above the plot)
			prepareLayoutComponent ();
			prepareLayoutSizables (_layoutComponent,
					false, true,    // hPad, hAxisNeeded
					true, false,    // vPad, vAxisNeeded
					_legends.anyVisible ());

			// Layout request
			boolean isLegendLeftOrRight = "left".equals (legendPosition) || "right".equals (legendPosition);
			// With the legend at the side, legends reserve space before the axes. Otherwise the
			// axes go first.
			if (isLegendLeftOrRight) {
				_legends.preLayout (_layoutComponent, false);
				_axes.preLayout (_layoutComponent, false,
						0.1, 0.05, 0,
						0.1, 0.05, 0);
			}
			else {
				_axes.preLayout (_layoutComponent, true,
						0.1, 0.05, 0,
						0.1, 0.05, 0);
				_legends.preLayout (_layoutComponent, true);
			}
			_layoutComponent.layout ();
			// The layout may move the legend, so the position it chose is read back and passed on.
			legendPosition = _layoutComponent.legendPosition ();
			_legends.position (legendPosition);

			// Now we possibly need to update the padding after we have a layout
			Boolean hasCustomPadding = ObjectConverter.toBoolean (context.getPropertyValue ("column.customPadding"));
			// Inner padding defaults to 0.1, and outer padding is always half the inner. For
			// example, 0.1 gives 0.05.
			double innerPadding = hasCustomPadding ? ObjectConverter.toDouble (context.getPropertyValue ("column.relativePadding")) : .1; // Default column 10% spacing
			double outerPadding = innerPadding / 2;
			_axes.useBoundsFromLayout (_layoutComponent).setScaleRanges (innerPadding, outerPadding, 0);

			// configure zoom
			if (_dependentScale != null) {
				// Take care of the tiniest slightest special case of the 'nice' of the dependent axis if
				// the tickInterval is NOT specified. We have to calculate the correct number of ticks
				// given how tall the axes is.
				if (getBooleanProperty ("axis.y.scale.nice") &&
						context.getPropertyValue ("axis.y.scale.tickInterval") == null)
				{
					// Tick count comes from the axis pixel length divided by LINEAR_TICK_GAP,
					// rounded and capped at 10. For example, an axis 4 gaps long asks for 4 ticks,
					// and one 12 gaps long asks for 10.
					List<?> range = _dependentScale.scale ().range ();
					double extent = Math.abs (ObjectConverter.toDouble (range.get (range.size ()-1)) - ObjectConverter.toDouble (range.get (0)));
					_dependentScale.nice (Long.valueOf (Math.min (10, Math.round (extent / AbstractView.LINEAR_TICK_GAP.doubleValue ()))));
					// nice() can widen the domain again, so the user bounds are reapplied and the
					// axes get the updated scale.
					_dependentScale.setMinValue (getProperty ("axis.y.scale.min"));
					_dependentScale.setMaxValue (getProperty ("axis.y.scale.max"));
					_axes.scale (2, _dependentScale);
				}
				// All sorts of zoom stuff here...
				if (transpose) {
					zoomXScale = _dependentScale.scale ().copy ();
				}
				else {
					zoomYScale = _dependentScale.scale ().copy ();
				}
			}
			if (_independentScale != null) {
				if (transpose) {
					zoomYScale = _independentScale.scale ().copy ();
				}
				else {
					zoomXScale = _independentScale.scale ().copy ();
				}
			}
			// Rebuilt scales invalidate any previous zoom state.
			resetZoom ();
		}

		RectStruct chartRect = _layoutComponent.elementRect ();
		_legends.rectangle (_layoutComponent.legendRect ());

		// Copies the stored zoom domains back onto the live scales, since rebuilding scales or
		// data restores the full domain.
		if (updateType <= 2) {
			handleZoom (_layoutComponent.elementRect(), transpose);
		}

		// Setup clip. We make the clipping rectangle a bit larger to handle the width of the lines at the far edges
		RectStruct clipRect = ChartLayoutComponentImpl.outsetRect (chartRect,
				0.0,                 // left
				transpose ? 0.0 : 1.0, // top
				transpose ? 1.0 : 0.0, // right
				1.0);                //bottom
		// The outset adds one pixel on the bottom and on the far end of the value axis: the top
		// when upright, the right when transposed.
		_clip.clipRect (clipRect).applyTo (_chart.select (".content")).run (context.node.select ("defs").transition ().duration (duration));

		// Setup background.. This is used for both the content and any selections, so we put it outside the
		// content which will clip it.
		_chart.select ("rect.background.elements")
		.attr ("x", chartRect.x)
		.attr ("y", chartRect.y)
		.attr ("width", chartRect.width)
		.attr ("height", chartRect.height);
		setBackgroundProperties (chartRect, duration);

		// Set some properties as selectors for the text labels
		configureDataLabels (dataSet, colorDataSlotEntry);

		((IntervalComponentImpl)((IntervalComponentImpl)_intervalComponent
				.data (intervalData.toArray ())
				.key (originalDatumAccessor (userKey != null ? userKey.accessor () : null))
				.independentScale (_independentScale)
				.dependent1Accessor (getDependent1Accessor (_dependentScale))
				.dependentScale (_dependentScale)
				.transpose (transpose)
				.colorPalette (colorPalette)
				.entryOptions (entryEffect, entryDelay, entryStagger, entryDuration)
				.specialTransition (getSpecialTransition (transpose, colorDataSlotEntry))
				.delay (getDelay (duration, _independentScale, _intervalComponent.type ()))
				.setPreExecute (context.getPreExecute ()))
				.setRenderCallback (context.getRenderCallback ()))
				.borderWidth (context.convertCSSSizeToPixels (context.getPropertyValue ("column.borderWidth")))
				.borderColor (ObjectConverter.asString (context.getPropertyValue ("column.borderColor")))
				.bounds (_layoutComponent.elementRect ())
				;
		// hook up Target Markers
		final String title = getStringProperty(TARGET_TITLE);

		_targetMarkerComponent
		.data (targetLineData.toArray())
		.independentScale (_independentScale)
		.independentAccessor (new SingleValueFunction<Object, Object>() {
			@Override
			public Object getValue(Object data) {
				return ((PointDataUtilities.PointDatum) data)._x;
			}
		})
		.dependentScale (_dependentScale)
		.dependentAccessor(new SingleValueFunction<Object, Object>() {
			@Override
			public Object getValue(Object data) {
				return ((PointDataUtilities.PointDatum) data)._y;
			}
		})
		.colorScale (colorScale)
		.colorAccessor (new SingleValueFunction<Object, Object>() {
			@Override
			public Object getValue(Object data) {
				return title;
			}
		})
		.transpose (transpose);


		((TargetMarkerComponentImpl)_targetMarkerComponent
				.key (originalDatumAccessor (userKey != null ? userKey.accessor () : null))
				.thickness(CSSConverter.convertCSSSizeToPixelNumber(getStringProperty(TARGET_LINE_THICK), 100, 10l))
				.entryOptions (entryEffect, entryDelay, entryStagger, entryDuration)
				.specialTransition(getSpecialTransition (transpose, colorDataSlotEntry))
				.delay(getDelay(duration, _independentScale, _targetMarkerComponent.type()))
				.setPreExecute (context.getPreExecute ()))
				.setRenderCallback (context.getRenderCallback ());

		// Labels that spill past the plot enlarge the dependent scale. The zoom copy is refreshed
		// too, so a zoom reset keeps the room for labels.
		Selection<?> intervalUpdate = (Selection<?>)_chart.selectAll ("g.element-column");
		double labelSpillOver = _intervalComponent.calculateLabelSpillOver (_chart.selectAll ("g.element-label-group"));
		if (labelSpillOver > 0) {
			_dependentScale.expandPixels (labelSpillOver, true);
			if (transpose) {
				zoomXScale = _dependentScale.scale ().copy ();
			}
			else {
				zoomYScale = _dependentScale.scale ().copy ();
			}
			_intervalComponent.dependentScale (_dependentScale);
			_axes.scale (2, _dependentScale);
		}
		Selection<?> markerUpdate = (Selection<?>)_chart.selectAll ("g.element-marker");

		// Transitions are only used when scales or layout were rebuilt. Smaller updates apply
		// immediately.
		if (updateType <= 1) {
			if (duration > 0) {
				intervalUpdate = (Selection<?>)intervalUpdate.transition ().duration (duration);
				markerUpdate = (Selection<?>)markerUpdate.transition ().duration (duration);
			}
		}
		intervalUpdate.call (_intervalComponent);
		markerUpdate.call (_targetMarkerComponent);

		_axes.useDefaultX1Properties (true);
		_axes.useDefaultY1Properties (true);
		_axes.setTickFormatter (0, xDataSlotEntry);
		_axes.setTickFormatterList (2, new ArrayEx<DataSlotEntry> (new DataSlotEntry[] { yDataSlotEntry }),
				stacked100 ? "percent" : "none",
						stacked100 ? percentFormat (0) : null);

		_axes.draw ();
		_legends.draw ();
		// Must follow the axes and legend draws, which still rely on the current update type.
		resetUpdate ();

		_chart.selectAll (".element-shape").classed ("bundle-shape", true);
		_chart.selectAll (".legendShape").classed ("bundle-shape", true);

		if (context.getPostrenderCallback() != null) {
			_chart.call (context.getPostrenderCallback(), new Object[] { });
		}
		return null;
	}

	/**
	 * Applies the stored zoom domains to whichever scales the "zoom" property allows ("all", "x"
	 * or "y"), then wires the zoom behavior. The "zoom" property must be non-null here.
	 */
	private void handleZoom (RectStruct chartRect, boolean transpose) {
		final ColumnView self = this;

		CoordinateScaleImpl xScale = null;
		CoordinateScaleImpl yScale = null;
		if (transpose) {
			xScale = _dependentScale;
			yScale = _independentScale;
		}
		else {
			xScale = _independentScale;
			yScale = _dependentScale;
		}

		String ops = getStringProperty ("zoom");
		if ((xScale != null) && (ops.equals ("all") || ops.equals ("x"))) {
			xScale.scale ().domain (zoomXScale.domain ());
		}
		if ((yScale != null) && (ops.equals ("all") || ops.equals ("y"))) {
			yScale.scale ().domain (zoomYScale.domain ());
		}

		final Zoom zoom = (Zoom)context.actions.action ("zoom").get ("zoom");
		ComponentConfiguration.configureZoom ((Selection<?>)_chart,
				zoom,
				xScale,
				yScale,
				null,
				null,
				null, /*contextTemplate*/
				chartRect, _zoomP, _zoomS, getStringProperty ("zoom"),
				new RunFunction<SceneNode> () {
			// On every zoom step, special transitions are cleared so cluster and stack animations
			// are not replayed. Components are redrawn before the axes so the axes see the zoomed
			// scales.
			public Object run (SceneNode node, Object...args) {
				// Disable specialTransitions
				self._intervalComponent.specialTransition (null);
				self._chart.selectAll ("g.element-column").call (self._intervalComponent);	// Sets the coordinate scales first
				self._targetMarkerComponent.specialTransition (null);
				self._chart.selectAll ("g.element-marker").call (self._targetMarkerComponent);  // Sets the coordinate scales first
				self._axes.redraw (true);
				// Registered under a named zoomend event so that axis labels hidden during pan and
				// zoom are shown again afterwards.
				zoom.on ("zoomend.hideLabels", new RunFunction<SceneNode> () {
					public Object run (SceneNode context, Object... args) {
						if (self._axes.hideAnyPanZoom ()) {
							if (self.zoomendedTimer != null) {
								// Only set one the timer if needed. Otherwise we clear the
								// old timer and get a new one which keeps the labels hidden
								// for longer.
								EventQueue.clearTimeout (self.zoomendedTimer);
							}
							// Labels are redrawn 300 ms after the last zoom end. Each new zoom end
							// restarts the wait.
							self.zoomendedTimer = EventQueue.setTimeout (new com.ibm.vida.rave.core.util.Runnable () {
								@Override
								public void run () {
									self.zoomendedTimer = null;
									self._axes.redraw (false);
								}
							}, 300);
						}
						return null;
					}
				});
				return self._chart;
			}
		});
	}

	// Creates the target line data set
	protected ArrayEx<PointDataUtilities.PointDatum> makeTargetLineData (final DataModel dataModel, final ArrayEx<Object> _data) {
		final ArrayEx<PointDataUtilities.PointDatum> result = new ArrayEx<PointDataUtilities.PointDatum>();
		if ((_data == null) || (_data.size () == 0))
			return result;

		// No target line for stacked or stacked 100
		String dataHandling = getStringProperty ("data.handling");
		if ("Stacked".equals (dataHandling) || "Stacked100".equals (dataHandling)) {
			return result;
		}

		DataSet dataSet = dataModel.dataset (datasetId);
		final DataSlotEntry targetDataSlotEntry = dataSet.slot(DATASLOT_TARGET).entry();
		final SingleValueFunction<Object,Object> targetAccessor = accessorOf (targetDataSlotEntry);
		final DataSlotEntry xAccessor = dataSet.slot("x").entry ();
		final DataSlotEntry colorAccessor = dataSet.slot("color").entry ();

		final SingleValueFunction<Object,Object> xScale = domainCheckerOf (_data, xAccessor);
		final SingleValueFunction<Object,Object> colorScale = domainCheckerOf (_data, colorAccessor);

		// If we don't have target and at least x, we don't have a target line. Notice that we do not check for
		// the display of the line here. That would make changing the show property more complicated.
		if ((targetAccessor == null) || (xScale == null))
			return result;

		// Does the x and color data uniquely identify the target line? If not, we only use x
		final boolean indColorNeeded = (colorAccessor != null) && (colorScale != null)
				&& (dataHandling.equals ("Clustered") || dataHandling.equals ("ClusteredSkipMissing"));

		_data.forEach (new ArrayEx.ArrayValueFunction<Object,Object> () {
			@Override
			public Object getValue (Object d, int ix, ArrayEx<Object> list) {
				Object xv = xAccessor.getValue (d);
				Object tv = targetAccessor.getValue (d);
				if ((xv == null) || (tv == null) ||       // If there is no x or target, skip the entry
						(xScale.getValue (xv) == null))           // If xv is not in scale, skip the entry
				{
					return null;
				}
				List<Object> ind;
				ind = new ArrayList<Object> ();
				ind.add (xv);
				// _x becomes a list of [x] or [x, color], e.g. ["Q1"] or ["Q1", "East"]. The color
				// is added only when it is present and inside the color domain.
				if (indColorNeeded) {
					Object cv = colorAccessor.getValue (d);
					if ((cv != null) && (colorScale.getValue (cv) != null)) {
						ind.add (cv);
					}
				}

				PointDataUtilities.PointDatum r = new PointDataUtilities.PointDatum ();
				r._x = ind;
				r._y = tv;
				r._originalData = d;
				result.add (r);
				return null;
			}
		});
		return result;
	}

	/**
	 * Configures the column legend and the target marker legend
	 * @param effect
	 * @param duration
	 * @param showColumnLegend
	 * @param showTargetLineLegend
	 * @param legendPosition
	 * @param columnColorDataSlotEntry
	 * @param columnColorPalette
	 * @param lineColorScale
	 */
	private void configureLegends (String effect, int duration, boolean showColumnLegend, boolean showTargetLineLegend, String legendPosition,
			DataSlotEntry columnColorDataSlotEntry, Palette columnColorPalette,
			OrdinalScale lineColorScale) {
		// @formatter:off

		// Configure the two legends
		_legends
		.position (legendPosition)
		.transition (!"none".equals (effect), duration)
		.setPreExecute(context.getPreExecute())

		.visible (LEGEND_TARGET_MARKER_INDEX, showTargetLineLegend)
		.selector (LEGEND_TARGET_MARKER_INDEX, context.node.selectAll ("g.legend.marker"))
				   .scale (LEGEND_TARGET_MARKER_INDEX, lineColorScale)
				   .shape (LEGEND_TARGET_MARKER_INDEX, "square")
				   .swatchSize (LEGEND_TARGET_MARKER_INDEX, new ValueFunction<Object, Object>() {
					   @Override
					   public Object getValue(Object context, Object data, int index, int groupIndex) {
						   return 400;
					   }
				   })
				   .title (0, ObjectConverter.asString (context.getPropertyValue ("legend.title")))
				   .titleFill (LEGEND_TARGET_MARKER_INDEX, ObjectConverter.asString (context.getPropertyValue ("legend.titlestyle.fill")))
				   .titleFontSize (LEGEND_TARGET_MARKER_INDEX, ObjectConverter.asString (context.getPropertyValue ("legend.titlestyle.fontsize")))
				   .titleFontFamily (LEGEND_TARGET_MARKER_INDEX, ObjectConverter.asString (context.getPropertyValue ("legend.titlestyle.fontfamily")))

				   .visible (LEGEND_COLUMN_INDEX, showColumnLegend)
				   .selector (LEGEND_COLUMN_INDEX, context.node.selectAll ("g.legend.column"))
				   .palette (LEGEND_COLUMN_INDEX, columnColorPalette)
				   .shape (LEGEND_COLUMN_INDEX, "square")
				   .setDataSlot (LEGEND_COLUMN_INDEX, columnColorDataSlotEntry)
				   .titleFill (LEGEND_COLUMN_INDEX, ObjectConverter.asString (context.getPropertyValue ("legend.titlestyle.fill")))
				   .titleFontSize (LEGEND_COLUMN_INDEX, ObjectConverter.asString (context.getPropertyValue ("legend.titlestyle.fontsize")))
				   .titleFontFamily (LEGEND_COLUMN_INDEX, ObjectConverter.asString (context.getPropertyValue ("legend.titlestyle.fontfamily")))
				   ;
		// @formatter:on

	}

	/**
	 * A typed implementation
	 *
	 * @param role
	 * @return the coordinate scale
	 */
	public CoordinateScale getCoordinateScale (String role) {
		if ("ROLE_X1".equals (role)) {
			return _independentScale;
		}
		else if ("ROLE_Y1".equals (role)) {
			return _dependentScale;
		}
		return null;
	}
	/**
	 * A function to return a delay function for the data binding.
	 *
	 * @param duration
	 * @param independentScale
	 * @param type
	 * @return
	 */
	private ValueFunction<Object,Number> getDelay (int duration, final CoordinateScaleImpl independentScale, String type) {
		// Get the delay, if any, based on a per column/section delay
		if ((duration > 0) && (independentScale != null) && getBooleanProperty ("effect.delay")) {
			final List<Object> range = independentScale.scale ().range ();
			if ((range != null) && (range.size () > 1)) {
				final double rmin = ObjectConverter.toDouble (range.get (0));
				final double rmax = ObjectConverter.toDouble (range.get (range.size ()-1));
				if (rmin != rmax) {
					final double scaling = duration / (rmax - rmin);
					if (type.equals(_intervalComponent.type()))
						return columnDelayFunction (independentScale, rmin, scaling);
					if (type.equals(_targetMarkerComponent.type()))
						return targetLineDelayFunction (independentScale, rmin, scaling);
				}
			}
		}
		return null;
	}
	private ValueFunction<Object,Number> columnDelayFunction (final CoordinateScaleImpl independentScale, final double rmin, final double scaling) {
		return new ValueFunction<Object,Number> () {
			@Override
			public Number getValue (Object context, Object data, int index, int groupIndex) {
				return (ObjectConverter.toDouble (independentScale.center (((IntervalDataUtilities.IntervalData)data).ind1)) - rmin) * scaling;
			}
		};
	}
	private ValueFunction<Object,Number> targetLineDelayFunction (final CoordinateScaleImpl independentScale, final double rmin, final double scaling) {
		return new ValueFunction<Object,Number> () {
			@Override
			public Number getValue (Object context, Object data, int index, int groupIndex) {
				return (ObjectConverter.toDouble (independentScale.center (((PointDataUtilities.PointDatum)data)._x)) - rmin) * scaling;
			}
		};
	}
	// ##########################
	// # Scale creation methods #
	// ##########################

	// Create a scale for the independent axis
	private CoordinateScaleImpl makeIndependentScale (DataSet dataSet) {

		// We require the independent (x) slot
		DataSlotEntry xAccessor = dataSet.slot ("x").entry ();
		if (xAccessor == null) {
			return null;
		}

		DataSlotEntry colorAccessor = dataSet.slot ("color").entry ();
		if (colorAccessor != null) {
			if ("Clustered".equals (getStringProperty ("data.handling"))) {
				return ScaleManager.makeClusteredScale (_data, new ArrayEx<DataSlotEntry> (
						new DataSlotEntry[] { xAccessor, colorAccessor }));
			}
			else if ("ClusteredSkipMissing".equals (getStringProperty ("data.handling"))) {
				return ScaleManager.makeClusteredSkipMissingScale (_data, xAccessor, colorAccessor);
			}
		}
		CoordinateScaleImpl scale = ScaleManager.makeCoordinateScale (_data, xAccessor);

		return scale;

	}

	// Create a scale for the dependent axis
	private CoordinateScaleImpl makeDependentScale (DataSet dataSet, List<IntervalDataUtilities.IntervalData> data) {

		List<Object> domain = dataSet.slot ("y").entry ().domain ();
		boolean isLogScale = getBooleanProperty ("axis.y.scale.log");
		if (domain != null) {
			return isLogScale ? LogCoordinateScale.create (domain) : LinearCoordinateScale.create (domain);
		}

		// Optional 'yStart' slot
		final DataSlotEntry yStart = dataSet.slot ("yStart").entry (); // NOI18N

		// We need to manually compute the domain
		final Object omax = Rave.max (data, new ValueFunction<List<?>,Number> () {
			@Override
			public Number getValue (List<?> ctxt, Object data, int ix, int gix) {
				double dep1 = ObjectConverter.toDouble (((IntervalDataUtilities.IntervalData)data).dep1);
				double dep2 = ObjectConverter.toDouble (((IntervalDataUtilities.IntervalData)data).dep2);
				// Without a yStart slot, a dep1 of 0 is treated as the implicit baseline and
				// ignored, so zero enters the domain only through includeZero. For example, dep1 0
				// and dep2 5 count as 5, while dep1 2 and dep2 5 count as both.
				return (yStart == null) && (dep1 == 0.0) ? dep2 : Math.max (dep1, dep2);
			}
		});
		// No maximum means no intervals, so there is no dependent scale and the axis is left
		// without one.
		if (omax == null) {
			return null;
		}

		final Object omin = Rave.min (data, new ValueFunction<List<?>,Number> () {
			@Override
			public Number getValue (List<?> ctxt, Object data, int ix, int gix) {
				double dep1 = ObjectConverter.toDouble (((IntervalDataUtilities.IntervalData)data).dep1);
				double dep2 = ObjectConverter.toDouble (((IntervalDataUtilities.IntervalData)data).dep2);
				return (yStart == null) && (dep1 == 0.0) ? dep2 : Math.min (dep1, dep2);
			}
		});
		DataSlotEntry ySlot = dataSet.slot ("y").entry ();
		// A date-typed y slot gets a time scale, whatever the log setting.
		if ("date".equals (ySlot.type ())) { // NOI18N
			return TimeCoordinateScale.create (new ArrayEx<Object> (new Object[] { ObjectConverter.toDate (omin), ObjectConverter.toDate (omax) }));
		}
		else {
			return isLogScale ?
					LogCoordinateScale.create  (new ArrayEx<Object> (new Object[] { omin, omax})) :
						LinearCoordinateScale.create (new ArrayEx<Object> (new Object[] { omin, omax }));
		}

	}

	/**
	 * Returns a transition name only when switching between clustered and stacked handling. Each
	 * call records the current handling, so only the first call after a switch returns a name.
	 */
	private String getSpecialTransition (boolean transpose, DataSlotEntry colorAccessor) {
		String result = null;
		String handling = getStringProperty ("data.handling");
		boolean isClustered = (colorAccessor != null) && ("Clustered".equals (handling) || "ClusteredSkipMissing".equals (handling));
		boolean isStacked = "Stacked".equals (handling) || "Stacked100".equals (handling);
		if (_wasClustered && isStacked) {
			result = transpose ? "YX_CTS" : "XY_CTS"; // NOI18N
		}
		else if (_wasStacked && isClustered) {
			result = transpose ? "XY_STC" : "YX_STC"; // NOI18N
		}
		_wasClustered = isClustered;
		_wasStacked = isStacked;

		return result;
	}

	// Over ride this Function to process additional properties when the style1 is updated.
	@Override
	protected int requireUpdate (String property) {
		return super.requireUpdate (property);
	}

	// SceneNode structure for this bundle.
	@Override
	protected String[] getGroupStructure () {
		// Each "(" opens the children of the previous entry and each ")" closes them. The
		// selectors used in draw and configureLegends rely on these class names.
		return new String [] {
				"defs",
				"g.vizlibrary vizlibrary-column",
				"(",
				"rect.background chart",
				"g.chart",
				"(",
				"g.content",
				"(",
				"rect.background elements",
				"g.gridlines",
				"(",
				"g.grid left",
				"g.grid bottom",
				")",
				"g.elements",
				"(",
				"g.element-column",
				"(",
				"g.element-group",
				"g.element-label-group",
				")",
				"g.element-marker",
				")",
				")",
				"g.axes",
				"(",
				"g.axes-layout", //Add the tick placement helper
				"g.axisTransform left",
				"g.axisTransform bottom",
				")",
				"g.axis-callout",
				")",
				"g.legends",
				"(",
				"g.legends-layout", // + layout hierarchy
				"g.legend column", // + column legend
				"g.legend marker", // + target line legend
				")",
				")"
		};
	}

}
