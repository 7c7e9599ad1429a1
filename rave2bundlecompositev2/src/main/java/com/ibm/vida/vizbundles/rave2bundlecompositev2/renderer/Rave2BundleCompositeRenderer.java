/*
 * Drives a combined column-and-line chart: data from a "column" data set and a "line" data set is
 * bound into two tables of a bundle data model, sharing one categorical x domain so both series
 * line up on the same categories. _init reads the property group and builds the axis, palette and
 * decoration helpers; setData maps the slots and computes the value-axis domains; setProperty only
 * toggles which dependent properties are active and sets the stacked flag. render records size,
 * then processProperties pushes dirty properties, size tuning, axes, data handling and palettes to
 * the bundle before it draws. postProcessSceneTree then lays line and marker decorations over the
 * drawn chart. The mode flags, singleItemSeries and chartDimensions are shared state written by
 * one of these steps and read by later ones.
 */
package com.ibm.vida.vizbundles.rave2bundlecompositev2.renderer;

import com.ibm.vida.rave.bundles.components.IntervalDataUtilities;
import com.ibm.vida.rave.bundles.data.PointDataUtilities;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.library.framework.CustomFormatInfo;
import com.ibm.vida.rave.library.framework.CustomFormatter;
import com.ibm.vida.vizbundles.common.AxisRole;
import com.ibm.vida.vizbundles.common.AxisUtil;
import com.ibm.vida.vizbundles.common.Orientation;
import com.ibm.vida.vizbundles.common.SizeCategory;
import com.ibm.vida.vizbundles.common.decoration.Decoration;
import com.ibm.vida.vizbundles.common.groupproperties.AxisScaleProperty;
import com.ibm.vida.vizbundles.common.rave2.Rave2Common;
import com.ibm.vida.vizbundles.common.rave2.VidaRaveBundleRenderingServiceBase;
import com.ibm.vida.vizbundles.common.rave2bundle.Rave2BundleCustomFormatterTarget;
import com.ibm.vida.vizbundles.common.rave2bundle.Rave2BundleDataModel;
import com.ibm.vida.vizbundles.common.rendering.decorations.DataItemImpl;
import com.ibm.vida.vizbundles.common.rendering.decorations.LineDecorationsController;
import com.ibm.vida.vizbundles.common.rendering.decorations.LineRenderersImpl;
import com.ibm.vida.vizbundles.common.rendering.decorations.MarkerDecorationsController;
import com.ibm.vida.vizbundles.common.rendering.decorations.MarkerRenderersImpl;
import com.ibm.vida.vizbundles.common.rendering.decorations.data.CompositeDecorationsData;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.CompositeBaseLineRenderer;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.DataMarkerRenderer;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.FreeMarkerRenderer;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.PolyFitLineRenderer;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.TrendLineRenderer;
import com.ibm.vipr.renderingservice.api.IInteractivity;
import com.ibm.vipr.renderingservice.api.IRSCapability;
import com.ibm.vipr.renderingservice.api.IRSCatEncodingEntry;
import com.ibm.vipr.renderingservice.api.IRSColor;
import com.ibm.vipr.renderingservice.api.IRSColorStop;
import com.ibm.vipr.renderingservice.api.IRSEncoding;
import com.ibm.vipr.renderingservice.api.IRSHostAPI;
import com.ibm.vipr.renderingservice.api.IRSInitializationParameters;
import com.ibm.vipr.renderingservice.api.IRSNls;
import com.ibm.vipr.renderingservice.api.IRSRenderInvalidation;
import com.ibm.vipr.renderingservice.api.IRSRenderNotification;
import com.ibm.vipr.renderingservice.data.IRSCatDataItem;
import com.ibm.vipr.renderingservice.data.IRSContDataItem;
import com.ibm.vipr.renderingservice.data.IRSContDomain;
import com.ibm.vipr.renderingservice.data.IRSDataItem;
import com.ibm.vipr.renderingservice.data.IRSDataPoint;
import com.ibm.vipr.renderingservice.data.IRSDataSet;
import com.ibm.vipr.renderingservice.data.IRSDatum;
import com.ibm.vipr.renderingservice.data.IRSSlot;
import com.ibm.vipr.renderingservice.data.IRSTuple;
import com.ibm.vipr.renderingservice.data.IRSValue;
import com.ibm.vipr.renderingservice.data.IRenderingServiceData;
import com.ibm.vipr.renderingservice.data.RSDataItemType;
import com.ibm.vipr.renderingservice.data.RSFormatKind;
import com.ibm.vipr.renderingservice.data.RSValueType;
import com.ibm.vipr.renderingservice.property.Font;
import com.ibm.vipr.renderingservice.property.IRSBooleanProperty;
import com.ibm.vipr.renderingservice.property.IRSCatPaletteProperty;
import com.ibm.vipr.renderingservice.property.IRSColorProperty;
import com.ibm.vipr.renderingservice.property.IRSContPaletteProperty;
import com.ibm.vipr.renderingservice.property.IRSEnumProperty;
import com.ibm.vipr.renderingservice.property.IRSFontProperty;
import com.ibm.vipr.renderingservice.property.IRSNumberProperty;
import com.ibm.vipr.renderingservice.property.IRSValueProperty;
import com.ibm.vipr.renderingservice.property.Length;
import com.ibm.vipr.renderingservice.util.AggregationCapability;
import com.ibm.vipr.renderingservice.util.Bounds;
import com.ibm.vipr.renderingservice.util.Capability;
import com.ibm.vipr.renderingservice.util.CatEncoding;
import com.ibm.vipr.renderingservice.util.CatEncodingEntry;
import com.ibm.vipr.renderingservice.util.ContEncoding;
import com.ibm.vipr.renderingservice.util.NegativeHandlingCapability;
import com.ibm.vipr.renderingservice.util.RSContDomain;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

public class Rave2BundleCompositeRenderer extends VidaRaveBundleRenderingServiceBase
{
	/**
	 * Names of the two data sets fetched from the rendering-service data in setData; setData
	 * expects both to be present.
	 */
	private static final String COLUMN_DATASET = "column";
	private static final String LINE_DATASET = "line";
	/**
	 * Slot names, also passed as keys to getValue and createTupleKey inside the bundle slot
	 * accessors, so they must match the data set definitions.
	 */
	private static final String CATEGORIES_SLOT = "categories";
	private static final String COLUMNVALUE_SLOT     = "columnValue";
	private static final String LINEVALUE_SLOT = "lineValue";
	private static final String COLUMNCOLOR_SLOT = "columnColor";
	private static final String LINECOLOR_SLOT =  "lineColor";
	
	/**
	 * Table names in the bundle data model; setData also uses the literals "column" and "line"
	 * when handing over the points, so all of them must stay equal.
	 */
	private static final String BUNDLE_COLUMN_DATA_NAME = "column";
	private static final String BUNDLE_LINE_DATA_NAME = "line";
    /**
     * Slot names inside each bundle table: key identifies a point, x holds the category key, y the
     * numeric value, and color the optional color encoding.
     */
    private static final String BUNDLE_SLOT_KEY = "key";
    private static final String BUNDLE_SLOT_X = "x";
    private static final String BUNDLE_SLOT_Y   = "y";
    private static final String COLOR = "color";
	private final static String SLOT_TYPE_STRING = "string";

	/**
	 * Size thresholds in pixels. getSizeCategory tests them inclusively (a 240-wide chart is
	 * Small), while optimizeSize uses strict comparisons, so at exactly 240 wide the x axis is not
	 * shrunk.
	 */
	private final static int SMALLVISUALIZATIONWIDTH  = 240;
	private final static int SMALLVISUALIZATIONHEIGHT = 180;
	private final static int LARGEVISUALIZATIONWIDTH  = 400;
	private final static int LARGEVISUALIZATIONHEIGHT = 300;
	
	/**
	 * Limits reported by getCapabilities on how many categories, column colors and data rows the
	 * host may supply.
	 */
	private static final Capability CAPABILITYCATSIZE = Capability.limit(Rave2BundleCompositeRenderer.CATEGORIES_SLOT,    2000);
	private static final Capability CAPABILITYCOLORSIZE = Capability.limit(Rave2BundleCompositeRenderer.COLUMNCOLOR_SLOT, 200);
	private static final Capability CAPABILITYDATASIZE = Capability.limit("data",                   200);
	/**
	 * Aggregation that sums column values per column color with negatives summed separately;
	 * getCapabilities requests it only while "stacked" is on, and getColumnDomain reads the
	 * stacked extent through it.
	 */
	private static final Capability CAPABILITYSTACKED = Capability.aggregate(Rave2BundleCompositeRenderer.COLUMNVALUE_SLOT,
			Rave2BundleCompositeRenderer.COLUMNCOLOR_SLOT, AggregationCapability.Sum, NegativeHandlingCapability.Separate);

	/**
	 * Default label fonts merged under the user's label fonts in optimizeSize; the smaller one
	 * applies only when the chart is treated as small.
	 */
	private final static Font DEFAULTFONT = Font.create(null, Length.parse("0.75em"), null, null);
	private final static Font DEFAULTFONTSMALL = Font.create(null, Length.parse("0.65em"), null, null);

	private final static String PROP_NAME_USE_SINGLE_AXIS = "useSingleAxis";
    private static final String PROP_NAME_LINE_WITH_POINTS_SIZE_MIN = "lineWithPoints.size.min";
    private static final String PROP_NAME_LINE_WITH_POINTS_SIZE_MAX = "lineWithPoints.size.max";
    private static final String PROP_NAME_STACKED_PERCENT = "stacked.percent";
    private static final String PROP_NAME_STACKED = "stacked";
	
	private IRSNls                                      nls;
	private IRSDataSet                                  columnDataSet;
	private IRSDataSet                                  lineDataSet;
	private IRSSlot                                     categoriesSlot;
	private IRSSlot                                     columnColorSlot;
	private IRSSlot                                     columnValueSlot;
	private IRSSlot                                     lineColorSlot;
	private IRSSlot                                     lineValueSlot;
	private IRSCatPaletteProperty                       lineColorPalette;
	private IRSCatPaletteProperty                       columnCatColorPalette;
	private IRSContPaletteProperty                      columnContColorPalette;
	private com.ibm.vida.vizbundles.common.groupproperties.AxisProperty xAxisProperty;
	private com.ibm.vida.vizbundles.common.groupproperties.AxisProperty yAxisProperty;
	private com.ibm.vida.vizbundles.common.groupproperties.AxisProperty y2AxisProperty;
	/**
	 * Set only in render when the size changes; optimizeSize and getSizeCategory read it, so a
	 * size change must have been seen before the first property processing.
	 */
	private Bounds                                      chartDimensions;
	private SizeCategory                                sizeCategory;
	private com.ibm.vida.vizbundles.common.groupproperties.PaddingProperty paddingProperty;
	/**
	 * Raw value of "swapLineColumn", recorded in processProperties and used by
	 * mapAxisPropertiesToBundle to work out which screen side each value axis occupies.
	 */
	private boolean                                     swapYMode;
	/**
	 * True when bars are horizontal ("bar.direction.vertical" false); read by
	 * mapAxisPropertiesToBundle in the same processProperties call that sets it.
	 */
	private boolean                                     transposedMode;
	/**
	 * Set by setProperty from the "stacked" value; read by getColumnDomain, applyDomains and
	 * updateDataHandling.
	 */
	private boolean                                     stackedMode;
	private AxisScaleProperty yAxisScaleProperty;
	private AxisScaleProperty y2AxisScaleProperty;
	private IRSHostAPI _hostApi;
	private LineDecorationsController _lineDecorations;
	private MarkerDecorationsController _markerDecorations;
	
	/**
	 * True when a categorical column color maps at most one non-missing column value to each
	 * category; computed in setData and used by updateDataHandling to avoid clustering.
	 */
	private boolean singleItemSeries;

	public Rave2BundleCompositeRenderer()
	{
		// Hands the bundle identifier, renderer name and stylesheet to the base class, which
		// supplies raveBundle.
		super ("rave-library-composite", null, "Rave2BundleCompositeRenderer", "rave2bundlecomposite.css");
	}

	/**
	 * Fixes bundle defaults that no user property controls, then builds the property helpers; must
	 * run before setData, which relies on the axis properties and palettes created here.
	 */
	@Override
	public void _init(IRSInitializationParameters params, IRSHostAPI hostApi, Map<String, Object> resources)
	{
		_hostApi = hostApi;

		nls = params.getNls();

		// Bundle legends are off because the host legend is built from getEncodings instead.
		raveBundle.setProperty("legend.column.display", false);
		raveBundle.setProperty("legend.line.display", false);
		raveBundle.setProperty("sortX", true);
		raveBundle.setProperty("lineWithPoints.showMissingAsGap", false);
		raveBundle.setProperty("effect.name", "none");

		// Interactive actions are disabled in the bundle, matching getInteractivity returning
		// null.
		raveBundle.disableAction("highlight");
		raveBundle.disableAction("unhighlight");
		raveBundle.disableAction("toggleSelect");
		raveBundle.disableAction("zoom");
		
		raveBundle.setProperty("alignAxes", true);
		// _properties has to be assigned before the palette lookups and group property objects
		// below, which read from it.
		_properties  =  params.getProperties();

		lineColorPalette = (IRSCatPaletteProperty) _properties.getCatPalette("color.line");				     			     
		columnCatColorPalette = (IRSCatPaletteProperty) _properties.getCatPalette("color.column.cat");	     
		columnContColorPalette = (IRSContPaletteProperty) _properties.getContPalette("color.column.cont");
		_dataContext = params.getDataContext();
		xAxisProperty                               = 
				new com.ibm.vida.vizbundles.common.groupproperties.AxisProperty  ("itemAxis", _properties);
		yAxisProperty  = 
				new com.ibm.vida.vizbundles.common.groupproperties.AxisProperty("valueAxis.column", _properties);
		y2AxisProperty = 
				new com.ibm.vida.vizbundles.common.groupproperties.AxisProperty("valueAxis.line", _properties);
		yAxisScaleProperty = new AxisScaleProperty("valueAxis.column", _properties);
		y2AxisScaleProperty = new AxisScaleProperty("valueAxis.line", _properties);
		paddingProperty                             =
				new com.ibm.vida.vizbundles.common.groupproperties.PaddingProperty(_properties);
		// Runs last because the decoration controllers take _hostApi, assigned at the top of this
		// method.
		_initDecorations();
	}
	
    /**
     * Builds the line decoration controller (base, trend and polynomial-fit lines) and the marker
     * controller, all sharing one CompositeDecorationsData.
     */
    protected void _initDecorations()
    {
    	// The data holder takes suppliers rather than values, so renderers see the bundle and
    	// properties current at drawing time; the bounding box of ".background.elements" is
    	// measured only when asked for, which is meaningful only after the scene exists.
    	final CompositeDecorationsData decorationsData = new CompositeDecorationsData(
    			() -> null,
    			() -> raveBundle,
    			() -> _properties,
    			() -> Rave.util.getBBox(raveBundle.getItemsByCssSelector(".background.elements").node()),
    			DEFAULTFONT
    		);
    	final LineRenderersImpl lineRenderers = new LineRenderersImpl(
    			new CompositeBaseLineRenderer(decorationsData),
    			new TrendLineRenderer(decorationsData),
    			new PolyFitLineRenderer(decorationsData)
    		);
    	_lineDecorations = new LineDecorationsController(lineRenderers, _hostApi);
    	// Base and trend lines are allowed on the category and both value slots, the same slots
    	// that createDecorationData describes.
    	_lineDecorations.registerSlots(Decoration.baseLines, Arrays.asList("categories", "columnValue", "lineValue"));
    	_lineDecorations.registerSlots(Decoration.trendLines, Arrays.asList("categories", "columnValue", "lineValue"));

    	final MarkerRenderersImpl markerRenderers = new MarkerRenderersImpl(
    			new DataMarkerRenderer(decorationsData),
    			new FreeMarkerRenderer(decorationsData)
    		);
    	_markerDecorations = new MarkerDecorationsController(markerRenderers, _hostApi);
    }

	/**
	 * Binds a new data snapshot: maps slots into bundle tables, picks color encodings, recomputes
	 * singleItemSeries and the y domains, then supplies the points. A null argument leaves all
	 * previous state untouched.
	 */
	@Override
	public void setData(IRenderingServiceData data)
	{
		if (data == null) 
		{
			return;
		}
		
		columnDataSet  = data.getDataSet(COLUMN_DATASET);
		lineDataSet    = data.getDataSet(LINE_DATASET);
		
		categoriesSlot = columnDataSet.getSlot(CATEGORIES_SLOT);
		columnValueSlot     = columnDataSet.getSlot(COLUMNVALUE_SLOT);
		columnColorSlot = columnDataSet.getSlot(COLUMNCOLOR_SLOT);
		
		lineValueSlot    = lineDataSet.getSlot(LINEVALUE_SLOT);
		lineColorSlot   = lineDataSet.getSlot(LINECOLOR_SLOT);

		Rave2BundleDataModel dataModel = this.raveBundle.getDataModel();

		// The category tuple keys, in tuple order, form one x domain given to both tables, so
		// columns and line points share category positions even when a category has no line value.
		IRSCatDataItem catDataItem = (IRSCatDataItem)categoriesSlot.getDataItem();
		// create domain
		List<Object> catDomain = catDataItem.getTuples().stream()
				.map(tuple -> tuple.getKey())
				.collect(Collectors.<Object>toList());

		dataModel.setDataSlot(BUNDLE_COLUMN_DATA_NAME, BUNDLE_SLOT_KEY, SLOT_TYPE_STRING, d -> ((IRSDataPoint)d).getKey());
		// categorical domain
		dataModel.setDataSlot(BUNDLE_COLUMN_DATA_NAME, BUNDLE_SLOT_X, SLOT_TYPE_STRING, d -> createTupleKey((IRSDataPoint)d, CATEGORIES_SLOT))
			.setCategoricalDomain(catDomain);
		// cont domain
		dataModel.setDataSlot(BUNDLE_COLUMN_DATA_NAME, BUNDLE_SLOT_Y, "numeric",     d -> getValue  ((IRSDataPoint)d, COLUMNVALUE_SLOT));

		// Reset on every call; only the categorical column color branch below can set it back to
		// true.
		singleItemSeries = false;
		if(columnColorSlot.isMapped()) 
		{
			IRSDataItem columnColorDataItem = columnColorSlot.getDataItem();
			// A continuous color keeps the data item's own numeric domain; a categorical one uses
			// its tuple keys in order.
			if(columnColorDataItem.getType() == RSDataItemType.Cont) 
			{
				dataModel.setDataSlot(BUNDLE_COLUMN_DATA_NAME, COLOR, "numeric",     d -> getValue  ((IRSDataPoint)d, COLUMNCOLOR_SLOT))
					.setDomain(((IRSContDataItem)columnColorDataItem).getDomain(null));
			}
			else 
			{
				List<Object> catColumnColorDomain = 
					((IRSCatDataItem)columnColorDataItem).getTuples().stream()
					.map(tuple -> tuple.getKey())
					.collect(Collectors.<Object>toList());

				// categorical domain
				dataModel.setDataSlot(BUNDLE_COLUMN_DATA_NAME, COLOR, SLOT_TYPE_STRING, 
						d -> createTupleKey((IRSDataPoint)d, COLUMNCOLOR_SLOT)).setCategoricalDomain(catColumnColorDomain);
				
				// Scans column points until a category repeats. Example: (A, red, 5), (A, blue,
				// missing), (B, red, 3) gives true, since missing values are skipped; if the
				// A/blue point held 2, A repeats and the result is false, so the columns cluster.
				boolean oneDataPointPerCategory = true;
				HashSet<IRSDatum> categorySet = new HashSet<IRSDatum>();
				final List<IRSDataPoint> columnDataPoints = columnDataSet.getDataPoints();
				final int len = columnDataPoints.size();
				for(int i=0; i<len && oneDataPointPerCategory; i++)
				{
					IRSDataPoint point = columnDataPoints.get(i);
					final boolean isMissingSize = ((IRSValue)point.get(COLUMNVALUE_SLOT)).getValueType() == RSValueType.Missing;
					if (!isMissingSize) {
						IRSDatum category = point.get(categoriesSlot);
						// Depends on IRSDatum equality to recognise the same category on different
						// points.
						if(categorySet.contains(category)) {
							oneDataPointPerCategory = false;
						} else {
							categorySet.add(category);
						}
					}
				}
				singleItemSeries = oneDataPointPerCategory;
			}
		} 
		else 
		{
			// Clearing matters when a previous data set mapped a column color; otherwise the old
			// color slot would remain.
			dataModel.clearDataSlot(BUNDLE_COLUMN_DATA_NAME, COLOR);
		}
		
		dataModel.setDataSlot(BUNDLE_LINE_DATA_NAME, BUNDLE_SLOT_KEY, SLOT_TYPE_STRING, d -> ((IRSDataPoint)d).getKey());
		// categorical domain
		dataModel.setDataSlot(BUNDLE_LINE_DATA_NAME, BUNDLE_SLOT_X, SLOT_TYPE_STRING, 
				d -> createTupleKey((IRSDataPoint)d, CATEGORIES_SLOT)).setCategoricalDomain(catDomain); 
		// cont domain
		dataModel.setDataSlot(BUNDLE_LINE_DATA_NAME, BUNDLE_SLOT_Y, "numeric", d -> getValue((IRSDataPoint)d, LINEVALUE_SLOT));
		// The line color item is cast to categorical here and again in setPalette, so a continuous
		// line color is not supported by this path.
		if(lineColorSlot.isMapped()) 
		{
			IRSCatDataItem catLineColorDataItem = (IRSCatDataItem)lineColorSlot.getDataItem();
			List<Object> catLineColorDomain = 
					catLineColorDataItem.getTuples().stream()
					.map(tuple -> tuple.getKey())
					.collect(Collectors.<Object>toList());
			
			// categorical domain
			dataModel.setDataSlot(BUNDLE_LINE_DATA_NAME, COLOR, SLOT_TYPE_STRING, 
					d -> createTupleKey((IRSDataPoint)d, LINECOLOR_SLOT)).setCategoricalDomain(catLineColorDomain);
		} 
		else 
		{
			dataModel.clearDataSlot(BUNDLE_LINE_DATA_NAME, COLOR);
		}

		// Axis properties are bound to the new slots before the domains below are derived.
		xAxisProperty.setSlot(categoriesSlot);
		yAxisProperty.setSlot(columnValueSlot);
		y2AxisProperty.setSlot(lineValueSlot); 
		
		// Palette activity is settled before domains so the property state matches the new color
		// mapping.
		updatePaletteActive(); 
		// update line and column domain according to custom domain properties
		applyDomains();
		
		raveBundle.setCustomFormatter(Rave2BundleCustomFormatterTarget.label, _createFormattedLabelValue());
		
		// Points are supplied last, after every slot accessor and domain has been configured for
		// them.
		dataModel.setData("column", columnDataSet.getDataPoints());
		dataModel.setData("line", lineDataSet.getDataPoints());
	}

	/**
	 * Builds the value-label formatter. The Y1 role is treated as a column label and read from
	 * interval data; any other role as a line label read from point data. Both return the Label
	 * caption of the original value, so labels show the service's formatted text.
	 */
	private static CustomFormatter _createFormattedLabelValue()
	{
		return new CustomFormatter()
		{
			@Override
			public String getValue(Object _context, Object _value, int _index,
					int _groupIndex, CustomFormatInfo _info,
					boolean _simplified )
			{
				if ( "ROLE_Y1".equals( _info.role() ) )
				{
					final IntervalDataUtilities.IntervalData data = (IntervalDataUtilities.IntervalData) Rave.select( (com.ibm.vida.rave.core.scene.SceneNode) _context ).datum();
					final IRSDataPoint dataPoint = (IRSDataPoint) data.originalData();
					return ((IRSValue)dataPoint.get(COLUMNVALUE_SLOT)).getCaption( RSFormatKind.Label );
				}
				else
				{
					final PointDataUtilities.PointDatum data = (PointDataUtilities.PointDatum) Rave.select( (com.ibm.vida.rave.core.scene.SceneNode) _context ).datum();
					final IRSDataPoint dataPoint = (IRSDataPoint) data.originalData();
					return ((IRSValue)dataPoint.get(LINEVALUE_SLOT)).getCaption( RSFormatKind.Label );
				}
			}
		};
	}
	
	/**
	 * Exactly one of the two column palettes is active at a time; with no color mapped the
	 * categorical palette stays active because its default color is used by setPalette and
	 * getEncodings.
	 */
	private void updatePaletteActive() 
	{
		if(columnColorSlot.isMapped()) 
		{
			IRSDataItem columnColorDataItem = columnColorSlot.getDataItem();
			columnCatColorPalette.setActive(columnColorDataItem.getType() != RSDataItemType.Cont);
			columnContColorPalette.setActive(columnColorDataItem.getType() == RSDataItemType.Cont);
		}
		else 
		{
			columnContColorPalette.setActive(false);
			columnCatColorPalette.setActive(true);
		}
	}

	/**
	 * Chooses the y domains of both tables. Outside stacked-percent mode each axis gets its own
	 * domain, or, when syncAxes is on and active and neither domain is explicit, both get their
	 * union. In stacked-percent mode the column domain is cleared for the bundle to derive, and
	 * the line keeps its own.
	 */
	private void applyDomains()
	{
		Rave2BundleDataModel dataModel = this.raveBundle.getDataModel();

		IRSContDomain lineDomain   = getLineDomain();
		IRSContDomain columnDomain = getColumnDomain();

		IRSBooleanProperty stackedPercentProp = (IRSBooleanProperty) _properties.getBoolean(PROP_NAME_STACKED_PERCENT);
		// Both the value and the active flag must be true; an inactive true value counts as off.
		boolean isStackedPercent = ((Boolean) stackedPercentProp.getValue()).booleanValue() && stackedPercentProp.isActive();

		IRSContDomain domain = null;
		if(!stackedMode || !isStackedPercent) 
		{
			yAxisScaleProperty.adjustPropertyState(true, columnDomain, lineDomain);
			dataModel.getDataSlot(BUNDLE_COLUMN_DATA_NAME, BUNDLE_SLOT_Y).setDomain(columnDomain);

			IRSBooleanProperty syncAxesProp = (IRSBooleanProperty) _properties.getBoolean("syncAxes");
			// Example: column 0..50 and line -10..30, neither explicit, syncAxes on gives -10..50
			// on both tables; if either domain is explicit each keeps its own.
			Boolean useCombinedDomain = ((Boolean) syncAxesProp.getValue()).booleanValue() && syncAxesProp.isActive() && !lineDomain.isExplicit()
					&& !columnDomain.isExplicit();
			if (useCombinedDomain) {
				domain = getCombinedDomain(columnDomain, lineDomain);
				dataModel.getDataSlot(BUNDLE_COLUMN_DATA_NAME, BUNDLE_SLOT_Y).setDomain(domain);
				dataModel.getDataSlot(BUNDLE_LINE_DATA_NAME, BUNDLE_SLOT_Y).setDomain(domain);
			} else {
				dataModel.getDataSlot(BUNDLE_COLUMN_DATA_NAME, BUNDLE_SLOT_Y).setDomain(columnDomain);
				dataModel.getDataSlot(BUNDLE_LINE_DATA_NAME, BUNDLE_SLOT_Y).setDomain(lineDomain);
			}
		}
		else
		{
			dataModel.getDataSlot(BUNDLE_COLUMN_DATA_NAME, BUNDLE_SLOT_Y).clearDomain();
			dataModel.getDataSlot(BUNDLE_LINE_DATA_NAME, BUNDLE_SLOT_Y).setDomain(lineDomain);
		}
		
		// The line scale is adjusted in every branch, with the column domain as its second
		// argument.
		y2AxisScaleProperty.adjustPropertyState(true, lineDomain, columnDomain);
		
		// Pushes the scale properties only after both have been adjusted above.
		mapAxisScalePropertiesToBundle();
	}
	
	/**
	 * Reacts to one property change by updating which dependent properties are active and the
	 * stacked flag; values reach the bundle later, in processProperties during render.
	 */
	@Override
	public void setProperty(String name, Object value)
	{
		boolean updateAxisAndScalePropertyState = false;
		
		switch(name)
		{
			case "bar.direction.vertical":
			{
				// on property change, enable/disable label positioning props...
				IRSEnumProperty tickLabelModeProp = (IRSEnumProperty)
					_properties.getEnum("itemAxis.ticks.labels.layoutMode");
				// Tick label layout mode is offered only while bars are vertical.
				tickLabelModeProp.setActive(((Boolean) value).booleanValue());
				break;
			}
			
			case "column.valueLabels.visible":
			{
				IRSEnumProperty columnLabelLocProp = (IRSEnumProperty)
					_properties.getEnum("column.valueLabels.location");
				IRSEnumProperty columnLabelOrientationProp = (IRSEnumProperty)
					_properties.getEnum("column.valueLabels.orientation");

				columnLabelLocProp.setActive(((Boolean) value).booleanValue());
				columnLabelOrientationProp.setActive(((Boolean) value).booleanValue());

				break;
			}

			// Turning stacking on also activates "stacked.percent"; because that active flag was
			// just set from the same value, stackedMode ends up equal to the stacked value.
			case PROP_NAME_STACKED:
			{
				IRSBooleanProperty stackedPercentProp = (IRSBooleanProperty) _properties.getBoolean(PROP_NAME_STACKED_PERCENT);
				stackedPercentProp.setActive(((Boolean)value).booleanValue());

				stackedMode = ((Boolean) value).booleanValue() && stackedPercentProp.isActive();

				break;
			}
			
			case PROP_NAME_STACKED_PERCENT:

				updateAxisAndScalePropertyState = true;
				break;
				
			case "valueAxis.column.minValue":
			case "valueAxis.column.maxValue":
			case "valueAxis.column.logarithmic":
			case "valueAxis.line.minValue":
			case "valueAxis.line.maxValue":
			case "valueAxis.line.logarithmic":
			case PROP_NAME_USE_SINGLE_AXIS:
				updateAxisAndScalePropertyState = true;
				break;
		}
		
		// Recomputes the activity chain: stacked percent turns off single axis, single axis or
		// stacked percent turns off syncAxes, single axis turns off swapLineColumn; then the scale
		// states are refreshed.
		if (updateAxisAndScalePropertyState)
		{
			// "use single axis" is unavailable while stacked percent is on
			IRSBooleanProperty useSingleAxisProp = (IRSBooleanProperty) _properties.getBoolean(PROP_NAME_USE_SINGLE_AXIS);
			IRSBooleanProperty stackedPercentProp = (IRSBooleanProperty) _properties.getBoolean(PROP_NAME_STACKED_PERCENT);
			useSingleAxisProp.setActive(!stackedPercentProp.isActive() || !((Boolean) stackedPercentProp.getValue()).booleanValue());
			
			// The column scale switches to percentage mode only when stacked percent is both on
			// and active.
			yAxisScaleProperty.setPercentageMode(((Boolean) stackedPercentProp.getValue()).booleanValue() && stackedPercentProp.isActive());
			
			// if single axis active, can't sync axes:
			IRSBooleanProperty property = (IRSBooleanProperty) _properties.getBoolean("syncAxes");
			property.setActive(
					(!((Boolean)useSingleAxisProp.getValue()).booleanValue() || !useSingleAxisProp.isActive()) &&
					(!((Boolean)stackedPercentProp.getValue()).booleanValue() || !stackedPercentProp.isActive()));

			// Null guards cover calls made before setData; then the combined domain and
			// useCombinedDomain both stay null or false.
			IRSContDomain lineDomain   = lineDataSet != null ? getLineDomain() : null;
			IRSContDomain columnDomain = columnDataSet != null ? getColumnDomain() : null;
			IRSContDomain combinedDomain = lineDomain != null && columnDomain != null ? getCombinedDomain(columnDomain, lineDomain) : null;
			
			// Same rule as in applyDomains: a union is used only when neither domain was set
			// explicitly.
			Boolean useCombinedDomain = ((Boolean) property.getValue()).booleanValue() && property.isActive()
					&& lineDomain != null && columnDomain != null
					&& !lineDomain.isExplicit() && !columnDomain.isExplicit();
			
			// swap line/column only applies when a second axis is shown
			((IRSBooleanProperty) _properties.getBoolean("swapLineColumn")).setActive(
					!((Boolean)useSingleAxisProp.getValue()).booleanValue() || !useSingleAxisProp.isActive());

			// With a single axis the secondary axis and its scale are disabled and the primary
			// scale is adjusted against the union, which is null before data arrives.
			if(((Boolean)useSingleAxisProp.getValue()).booleanValue() && useSingleAxisProp.isActive())
			{
				y2AxisProperty.disableAll();
				y2AxisScaleProperty.disableAll();
				yAxisScaleProperty.adjustPropertyState(true, combinedDomain);
			}
			else
			{
				y2AxisProperty.enableAll();
				// adjust scale
				if (columnDataSet != null && !useCombinedDomain)
				{
					yAxisScaleProperty.adjustPropertyState(true, columnDomain, lineDomain);
					y2AxisScaleProperty.adjustPropertyState(true, lineDomain, columnDomain);
				}
				else 
				{
					yAxisScaleProperty.adjustPropertyState(true, combinedDomain);
					y2AxisScaleProperty.adjustPropertyState(true, combinedDomain);
				}
			}
		}
	}

	/**
	 * The line value slot must hold continuous data; no capability is passed, so this is the plain
	 * unaggregated domain.
	 */
	private IRSContDomain getLineDomain()
	{
		IRSContDataItem lineDataItem   = lineValueSlot.getDataItem().asCont();
		return lineDataItem.getDomain(null);
	}
	
	/**
	 * Returns the column domain, widened in stacked mode to cover the summed stacks. Example:
	 * unstacked 0..40 and stacked -5..90 give -5..90, keeping the unstacked explicit flag.
	 */
	private IRSContDomain getColumnDomain()
	{
		IRSContDataItem columnDataItem = columnValueSlot.getDataItem().asCont();
		IRSContDomain columnDomain = columnDataItem.getDomain(null);

		RSContDomain columnDomainCopy = new RSContDomain(
				columnDomain.getMin(), columnDomain.getMax(), columnDomain.isExplicit());  
		
		if(stackedMode) 
		{
			IRSContDomain stackedcolumnDomain = columnDataItem.getDomain(CAPABILITYSTACKED);
			columnDomainCopy  = new RSContDomain(Math.min(stackedcolumnDomain.getMin(), columnDomain.getMin()),
					Math.max(stackedcolumnDomain.getMax(), columnDomain.getMax()), columnDomain.isExplicit());
			return columnDomainCopy;
		}
		return columnDomain;
	}

	/**
	 * Union of both domains; the two-argument constructor carries no explicit flag from the
	 * inputs.
	 */
	private IRSContDomain getCombinedDomain(IRSContDomain _columnDomain, IRSContDomain _lineDomain)
	{
		return new RSContDomain(
				Math.min(_lineDomain.getMin(), _columnDomain.getMin()),
				Math.max(_lineDomain.getMax(), _columnDomain.getMax()));
	}
	
	private void mapAxisScalePropertiesToBundle()
	{
		raveBundle.mapAxisScaleProperties(AxisRole.Y1, yAxisScaleProperty);
		raveBundle.mapAxisScaleProperties(AxisRole.Y2, y2AxisScaleProperty);
	}
		
	/**
	 * Pushes axis properties, then attaches the axis tick formatter to the target named after the
	 * axis's screen side, worked out from role, transposedMode and swapYMode. Value axes in
	 * stacked-percent mode get no custom formatter, so their ticks use the bundle's own
	 * formatting.
	 */
	private void mapAxisPropertiesToBundle(AxisRole axisRole, com.ibm.vida.vizbundles.common.groupproperties.AxisProperty axisProperty)
	{
		raveBundle.mapAxisProperties(axisRole, axisProperty);
		
		Orientation axisOrientation = AxisUtil.axisPositionForRole(axisRole, transposedMode, false, swapYMode);
		
		IRSBooleanProperty stackedPercentProp = (IRSBooleanProperty) _properties.getBoolean(PROP_NAME_STACKED_PERCENT);
		boolean isStackedPercent = ((Boolean) stackedPercentProp.getValue()).booleanValue() && stackedPercentProp.isActive();

		if ((axisRole == AxisRole.Y1 || axisRole == AxisRole.Y2) && isStackedPercent)
			raveBundle.removeCustomFormatter(Rave2BundleCustomFormatterTarget.valueOf(axisOrientation.value()));
		else
			raveBundle.setCustomFormatter(Rave2BundleCustomFormatterTarget.valueOf(axisOrientation.value()), axisProperty.tickFormat());
	}
	
	/**
	 * Pushes each dirty property to the bundle, then, on data, size or property changes, reapplies
	 * size tuning, all three axes and the scales; on data changes it also resets data handling and
	 * palettes.
	 */
	private void processProperties(IRSRenderInvalidation invalidation)
	{
		for (@SuppressWarnings("rawtypes") IRSValueProperty property : _properties)
		{
			String  name  = property.getName();
			Object value = property.getValue();

			if (property.isDirty())
			{
				switch (name)
				{
					case PROP_NAME_USE_SINGLE_AXIS:
						// The bundle gets false when the property is inactive, even if its stored
						// value is true.
						raveBundle.setProperty("useSingleAxis", ((Boolean) value).booleanValue() && property.isActive());
						break;
					case "bar.direction.vertical":
						// transposedMode must be set in this loop before the axis mapping below
						// runs in the same call.
						raveBundle.setProperty("transpose", !((Boolean) value).booleanValue());
						transposedMode = !((Boolean) value).booleanValue();
						break;

					case "backgroundColor":
						raveBundle.setProperty("background.chart.color", value.toString());
						break;

					case "backgroundColor.elements":
						raveBundle.setProperty("background.elements.color", value.toString());
						break;

					case "effect.duration":
						raveBundle.setProperty("effect.duration", value);
						break;
					case "column.border.color":
						raveBundle.setProperty("column.borderColor", value.toString());
						break;
					case "column.border.width":
						raveBundle.setProperty("column.borderWidth", value.toString());
						break;
					case "swapLineColumn":
						raveBundle.setProperty("swapLineColumn", ((Boolean) value).booleanValue() && property.isActive());
						// swapYMode keeps the raw value, while the bundle property also requires
						// the property to be active.
						swapYMode = ((Boolean) value).booleanValue();
						break;
					case "lineWithPoints.interpolate": 
						raveBundle.setProperty("lineWithPoints.interpolate", value ); 
						break;
					case "lineWithPoints.display":
						raveBundle.setProperty("lineWithPoints.display", value);
						break;
					case "lineWithPoints.symbol":
						raveBundle.setProperty("lineWithPoints.symbol", value);
						break;
					case PROP_NAME_LINE_WITH_POINTS_SIZE_MIN:
						// Numbers become pixel strings; optimizeSize overwrites both marker sizes
						// whenever data, size or properties changed.
						raveBundle.setProperty("lineWithPoints.size.min", value + "px");
						break;
					case PROP_NAME_LINE_WITH_POINTS_SIZE_MAX:
						raveBundle.setProperty("lineWithPoints.size.max", value + "px");
						break;
					
					case "color.column.cat":
					case "color.column.cont":
					case "color.line":
						setPalette();
						break;

					// Relies on stackedMode, already set when setProperty saw the change.
					case "stacked":
						applyDomains();
						updateDataHandling();
						break;
					case "stacked.percent":
					case "syncAxes":
						applyDomains();
						updateDataHandling();
						break;
					case "column.valueLabels.location":
						raveBundle.setProperty("column.label.location", value);
						break;
					case "column.valueLabels.orientation":
						raveBundle.setProperty("column.label.rotate90", value.toString().equals("vertical"));
						break;
				}
			}
		}
		
		if (invalidation.dataChanged() || invalidation.sizeChanged() || invalidation.propertiesChanged())
		{
			optimizeSize();

			mapAxisPropertiesToBundle(AxisRole.X1, xAxisProperty);
			mapAxisPropertiesToBundle(AxisRole.Y1, yAxisProperty);
			mapAxisPropertiesToBundle(AxisRole.Y2, y2AxisProperty);
			mapAxisScalePropertiesToBundle();
		}

		// updateDataHandling reads singleItemSeries, so it runs only after setData has recomputed
		// it.
		if ( invalidation.dataChanged() )
		{
			updateDataHandling();
			setPalette();
		}
	}
	
	/**
	 * Adjusts layout to the chart size. Small mode applies only when "optimizeSize" is on and the
	 * category is Small. Example: 200x250 is Small; width 200 < 240 shrinks the x axis, height 250
	 * is not < 180, so the y axes stay normal. Small mode hides labels, uses 4px to 20px markers,
	 * zero padding and the smaller default font.
	 */
	private void optimizeSize()
	{
		IRSBooleanProperty optimizeSizeProp = (IRSBooleanProperty) _properties.getBoolean("optimizeSize");
		boolean isSmallViz = ((Boolean)optimizeSizeProp.getValue()).booleanValue() && sizeCategory == SizeCategory.Small;
		boolean isSmallHeight = isSmallViz && chartDimensions.getHeight() < SMALLVISUALIZATIONHEIGHT;
		boolean isSmallWidth  = isSmallViz && chartDimensions.getWidth() < SMALLVISUALIZATIONWIDTH;

		xAxisProperty.setSmall(isSmallWidth, isSmallViz);
		yAxisProperty.setSmall(isSmallHeight, isSmallViz);
		y2AxisProperty.setSmall(isSmallHeight, isSmallViz);
		yAxisScaleProperty.setSmall(isSmallHeight);
		y2AxisScaleProperty.setSmall(isSmallHeight);

		IRSNumberProperty markerSizeMinProp = (IRSNumberProperty) _properties.getNumber(PROP_NAME_LINE_WITH_POINTS_SIZE_MIN);
		IRSNumberProperty markerSizeMaxProp = (IRSNumberProperty) _properties.getNumber(PROP_NAME_LINE_WITH_POINTS_SIZE_MAX);

		IRSBooleanProperty showColumnLabelProp = (IRSBooleanProperty)_properties.getBoolean("column.valueLabels.visible");
		IRSBooleanProperty showLineLabelProp = (IRSBooleanProperty)_properties.getBoolean("lineWithPoints.valueLabels.visible");
		
		IRSFontProperty columnLabelFontProp = (IRSFontProperty) _properties.getFont("column.valueLabels.font");
		IRSColorProperty columnLabelFontColor = (IRSColorProperty) _properties.getColor("column.valueLabels.color");
		
		IRSFontProperty lineLabelFontProp = (IRSFontProperty) _properties.getFont("lineWithPoints.valueLabels.font");
		IRSColorProperty lineLabelFontColor = (IRSColorProperty) _properties.getColor("lineWithPoints.valueLabels.color");
		
		boolean showLabels = true;
		String minMarkerSize = markerSizeMinProp.getValue() + "px";
		String maxMarkerSize = markerSizeMaxProp.getValue() + "px";

		Font defaultFont = DEFAULTFONT;
		
		// adjust ranges for optimize size case
		if(isSmallViz) {
			raveBundle.setProperty("layout.padding", "0");
			showLabels = false;
			minMarkerSize = "4px";
			maxMarkerSize = "20px";
			defaultFont = DEFAULTFONTSMALL;
		} else {
			raveBundle.setProperty("layout.padding", paddingProperty.toCssString());
		}
		
		// The size category is added as a CSS class so the stylesheet can restyle by size.
		raveBundle.setAttribute("class", "Rave2BundleCompositeRenderer " + sizeCategory);
		raveBundle.setProperty("lineWithPoints.size.min", minMarkerSize);
		raveBundle.setProperty("lineWithPoints.size.max", maxMarkerSize);
		raveBundle.setProperty("column.label.display", (Boolean)showColumnLabelProp.getValue() && showLabels);
		raveBundle.setProperty("lineWithPoints.label.display", (Boolean)showLineLabelProp.getValue() && showLabels);
		// The user font is merged over the default, then combined with the label color into one
		// style string.
		raveBundle.setProperty("column.label.font", Rave2Common.composeFontStylePropertyString(
				Font.merge((Font)columnLabelFontProp.getValue(), defaultFont), (IRSColor)columnLabelFontColor.getValue()));
		raveBundle.setProperty("lineWithPoints.label.font", Rave2Common.composeFontStylePropertyString(
				Font.merge((Font)lineLabelFontProp.getValue(), defaultFont), (IRSColor)lineLabelFontColor.getValue()));
	}
	
	/**
	 * Maps the modes to the bundle's data handling: stacked gives "Stacked100" or "Stacked" by the
	 * percent value alone; unstacked with a categorical column color and more than one point per
	 * category gives "Clustered"; everything else gives "None".
	 */
	private void updateDataHandling() 
	{
		String dataHandling = "None";
		IRSBooleanProperty stackedPercentProp = (IRSBooleanProperty)_properties.getBoolean("stacked.percent");
		if(stackedMode) 
		{
			if(((Boolean)stackedPercentProp.getValue()).booleanValue()) 
			{
				dataHandling =  "Stacked100";
			} 
			else 
			{
				dataHandling =  "Stacked";
			}
		} 
		else 
		{
        	if (columnColorSlot.isMapped()) {
        		IRSDataItem colorDataItem = columnColorSlot.getDataItem();
        		dataHandling =  (colorDataItem.getType() == RSDataItemType.Cat && !singleItemSeries) ? "Clustered" : "None";
        	} else {
        		dataHandling =  "None";
        	}
		}
		raveBundle.setProperty("data.handling", dataHandling);
	}
	
	/**
	 * Builds palettes whose ids carry the bundle id, so several charts on one page do not share
	 * palettes. Categorical colors are taken per tuple in tuple order, matching the categorical
	 * domains set in setData; an unmapped color gets a one-color palette from the default.
	 */
	private void setPalette() 
	{
		String uniqueColumnPaletteId = "vida.colorpalette.rave2bundlecomposite.column." + getUniqueBundleId();
		String uniqueLinePaletteId = "vida.colorpalette.rave2bundlecomposite.line." + getUniqueBundleId();
		
		List<IRSColor> lineColorValues = null;
		if(lineColorSlot.isMapped()) 
		{
			IRSCatDataItem lineColorDataItem = (IRSCatDataItem)lineColorSlot.getDataItem();
			lineColorValues = lineColorDataItem.getTuples().stream()
				.map(tuple -> lineColorPalette.getColor(tuple, 0)).collect(Collectors.toList());
		} 
		else 
		{
			lineColorValues = new ArrayList<IRSColor>();
			lineColorValues.add(lineColorPalette.getColor(null));
		}
		raveBundle.createCatPalette(uniqueLinePaletteId, lineColorValues);
		
		if(columnColorSlot.isMapped()) 
		{
			IRSDataItem columnColorDataItem = columnColorSlot.getDataItem();
			if(columnColorDataItem.getType() == RSDataItemType.Cat)
			{
				List<IRSColor> columnColorValues = ((IRSCatDataItem)columnColorDataItem).getTuples().stream()
					.map(columnCatColorPalette::getColor).collect(Collectors.toList());
				raveBundle.createCatPalette(uniqueColumnPaletteId, columnColorValues);
			} 
			else
			{
				// A continuous column color becomes aligned color stops computed against the color
				// data item.
				List<IRSColorStop> columnColorValues = columnContColorPalette.getColorStops((IRSContDataItem)columnColorDataItem, null).getAligned();
				raveBundle.createContPalette(uniqueColumnPaletteId, columnColorValues);
			}
		} 
		else 
		{
			List<IRSColor> columnColorValues = new ArrayList<IRSColor>();
			columnColorValues.add(columnCatColorPalette.getColor(null));
			raveBundle.createCatPalette(uniqueColumnPaletteId, columnColorValues);
		}
		
		// The bundle is pointed at the palettes only after both have been created.
		raveBundle.setProperty("color.palette.column", uniqueColumnPaletteId);
		raveBundle.setProperty("color.palette.line", uniqueLinePaletteId);
	}

	/**
	 * Small if either side is at or below the small limits; Large if both sides reach the large
	 * limits; otherwise Medium. Example: 500x170 is Small, 300x250 Medium, 400x300 Large.
	 */
	private SizeCategory getSizeCategory()
	{
		if ( chartDimensions.getWidth() <= SMALLVISUALIZATIONWIDTH ||
			 chartDimensions.getHeight() <= SMALLVISUALIZATIONHEIGHT)
			return SizeCategory.Small;

		if ( chartDimensions.getWidth() >= LARGEVISUALIZATIONWIDTH &&
			 chartDimensions.getHeight() >= LARGEVISUALIZATIONHEIGHT)
			return SizeCategory.Large;

		return SizeCategory.Medium;
	}

	/**
	 * Records size first, since property processing reads it, then stops early with "no data" when
	 * the bundle holds no points. When nothing relevant changed, including decorations, it
	 * completes without redrawing.
	 */
	@Override
	public void render(IRSRenderInvalidation invalidation, IRSRenderNotification notification)
	{
		if ( invalidation.sizeChanged() )
		{
			chartDimensions = raveBundle.getSize();
			sizeCategory = getSizeCategory();
		}
		
		if ( !raveBundle.getDataModel().hasData() )
		{
			notification.complete("no data", null);
			return;
		}
		
		processProperties( invalidation );
		
		if (  !invalidation.dataChanged()       && 
			  !invalidation.sizeChanged()       &&
			  !invalidation.propertiesChanged() &&
			  !invalidation.decorationsChanged() )
			notification.complete();
		else
			raveBundle.render(_properties, notification);
	}

	/**
	 * Runs after the bundle has drawn: line decorations are computed from the three slot
	 * descriptors and markers from the column data set, both placed in the "g.chart" group, before
	 * completion is signalled.
	 */
	@Override
	protected void postProcessSceneTree( com.ibm.vida.rave.library.framework.RenderCompleteCallback _notification ) throws Exception
	{
		Selector chart = raveBundle.getItemsByCssSelector("g.chart");
		_lineDecorations.update(chart, createDecorationData());
		_markerDecorations.update(chart, columnDataSet);

		_notification.renderComplete();
	}

	/*
	 * Return the encodings for use in the legend.
	 */
	@Override
	public List<IRSEncoding> getEncodings()
	{
		// Null checks let this run before setData has assigned the slots.
		List<IRSEncoding> encodings = new ArrayList<>();
		if (columnColorSlot != null)
		{
			if (columnColorSlot.isMapped()) {
				IRSDataItem colorDataItem = columnColorSlot.getDataItem();
				if(colorDataItem.getType() == RSDataItemType.Cont) 
				{
					encodings.add(ContEncoding.fromDataSlot(columnColorSlot, "color", 0, RSFormatKind.Label, null, 
							columnContColorPalette));
				} 
				else 
				{
					encodings.add(CatEncoding.fromDataSlot(columnColorSlot, "color", 0, RSFormatKind.Label, 
							columnCatColorPalette, _dataContext, null));
				}
            } else {
                // With no column color, the legend gets one entry captioned by the value item's
                // combined captions, using the default categorical color and a localized title.
                IRSDataItem dataItem = columnValueSlot.getDataItem();
                List<IRSCatEncodingEntry> entries = new ArrayList<IRSCatEncodingEntry>(); 
                entries.add(
                		new CatEncodingEntry(dataItem.combineCaptions(RSFormatKind.Label), columnCatColorPalette.getColor(null),
                				null, true, false, dataItem));
				encodings.add(
					new CatEncoding(columnValueSlot.getName(), "color", nls.get("legend_column"), null, dataItem, entries));
            }
        }
		if (lineColorSlot != null)
		{
			if (lineColorSlot.isMapped()) {
				encodings.add(CatEncoding.fromDataSlot(lineColorSlot, "color", 0, RSFormatKind.Label, lineColorPalette, _dataContext, null));
            } else {
                List<IRSCatEncodingEntry> entries = new ArrayList<IRSCatEncodingEntry>(); 
                IRSDataItem dataItem = lineValueSlot.getDataItem();
                entries.add(
                		new CatEncodingEntry(dataItem.combineCaptions(RSFormatKind.Label), lineColorPalette.getColor(null),
                				null, true, false, dataItem));
				encodings.add(
					new CatEncoding(lineValueSlot.getName(), "color", nls.get("legend_line"), null, dataItem, entries));
            }
		}
		// add annotations, like trend lines, poly fit lines and markers
		final List<IRSCatEncodingEntry> decorationEntries = _lineDecorations.getEncodingEntries(createDecorationData());
		// Marker entries are gathered from both data sets and appended to the list returned for
		// the line decorations.
		decorationEntries.addAll(_markerDecorations.getEncodingEntries(columnDataSet));
		decorationEntries.addAll(_markerDecorations.getEncodingEntries(lineDataSet));
		// The annotations group is added only when at least one decoration produced an entry.
		if (!decorationEntries.isEmpty())
		{
			final CatEncoding lineDecorationsEncoding = new CatEncoding(null, "annotations", "Annotations", null, null, decorationEntries);
			encodings.add(lineDecorationsEncoding);
		}

		return encodings;
	}
	
	/**
	 * Describes the three decoratable axes, each pairing a slot with the slot on the other axis; a
	 * new array is built on every call.
	 */
	private DataItemImpl[] createDecorationData()
	{
		final DataItemImpl[] decorationData = new DataItemImpl[3];
		decorationData[0] = new DataItemImpl("x", categoriesSlot, columnValueSlot);
		decorationData[1] = new DataItemImpl("y", columnValueSlot, categoriesSlot);
		decorationData[2] = new DataItemImpl("y2", lineValueSlot, categoriesSlot);
		return decorationData;
	}

	@Override
	public List<IRSCapability> getCapabilities()
	{
		List<IRSCapability> capabilities = new ArrayList<IRSCapability>();
		capabilities.add(CAPABILITYCATSIZE);
		capabilities.add(CAPABILITYCOLORSIZE);
		capabilities.add(CAPABILITYDATASIZE);
		// The stacked aggregation is requested only while the stored "stacked" value is true, read
		// through peekValue.
		if ((Boolean) _properties.get(PROP_NAME_STACKED).peekValue()) {
			capabilities.add(CAPABILITYSTACKED);
		}
		return capabilities;
	}
	
	@Override
	public IInteractivity getInteractivity()
	{
		// No interactivity object is supplied.
		return null;
	}
	
	/**
	 * Create a string key for a tuple slot.
	 * @return The tuple key, or null if the slot holds no tuple.
	 */
	String createTupleKey(IRSDataPoint dataPoint, String slotName) 
	{
		// The cast assumes the named slot holds a tuple whenever it holds anything.
		IRSTuple datum = (IRSTuple)dataPoint.get(slotName);
		return datum != null ? datum.getKey() : null;
	}
	
	/**
	 * Return a number for the provided data point and slot.
	 * @return value for datum in the slot.
	 */
	java.lang.Number getValue(IRSDataPoint point, String slotName) 
	{
		// The result is cast to Number, so the slot must hold numeric values or nothing.
		return (java.lang.Number) Rave2Common.getValue(point, slotName);
	}
}
