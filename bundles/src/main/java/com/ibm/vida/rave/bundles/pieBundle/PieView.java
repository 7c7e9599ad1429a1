/*
 * Draws one or more concentric pies, with a legend, from either a flat table or a tree of nodes.
 * Each draw turns the data set into lists of PieSlice objects, one list per hierarchy level, and
 * fills in each slice's index and percentage. It then sorts each level, lays it out and hands it
 * to that level's PieComponentImpl. The slice lists, colour domain and layout rectangles are kept
 * in fields between draws. updateType decides the work: 0 re-reads the data, 0 or 1 redoes the
 * layout, and other values only restyle the existing slices.
 */
package com.ibm.vida.rave.bundles.pieBundle;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.vida.rave.bundles.components.PieComponentImpl;
import com.ibm.vida.rave.bundles.data.SliceBundleDatum;
import com.ibm.vida.rave.bundles.utilities.FontPropertyParser;
import com.ibm.vida.rave.bundles.views.BundleView;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.internal.nativeImpl.Lang;
import com.ibm.vida.rave.core.layout.SliceData;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.core.util.Comparator;
import com.ibm.vida.rave.library.action.BundleUtils;
import com.ibm.vida.rave.library.datamodel.DataSet;
import com.ibm.vida.rave.library.datamodel.DataSlot;
import com.ibm.vida.rave.library.datamodel.DataSlotEntry;
import com.ibm.vida.rave.library.framework.internal.AsyncDrawOperation;
import com.ibm.vida.rave.library.framework.internal.BundleContext;
import com.ibm.vida.rave.library.framework.internal.ScaleManager;
import com.ibm.vida.rave.library.palette.Palette;

import java.util.List;

public class PieView extends BundleView {

	@InlineStringConstant
	private static final String LABEL_FIELD_CATEGORY = "category";
	@InlineStringConstant
	private static final String LABEL_FIELD_VALUE = "value";
	@InlineStringConstant
	private static final String LABEL_FIELD_CATEGORY_AND_VALUE = "category and value";
	@InlineStringConstant
	private static final String LABEL_FIELD_VALUE_AS_PERCENTAGE = "value as percentage";
	@InlineStringConstant
	private static final String LABEL_FIELD_CATEGORY_AND_VALUE_AS_PERCENTAGE = "category and value as percentage";
	
	/**
	 * Comparators keyed by the "sort" property value; drawPie looks them up with the raw property
	 * string, so a value other than these three keys gives a null comparator.
	 */
	private static final OMap<Object, Comparator<Object>> SORT_PROPERTY_OPTIONS = initSortOptions();
	
	
	/**
	 * Caps the hierarchy depth: it sets how many pie components are built, how many levels are
	 * filled with placeholder slices and how many element-group containers exist.
	 */
	public static final int MAX_NUMBER_OF_PIES = 8;
	
	/**
	 * One component per hierarchy level; the list index is the level number used by drawPie.
	 */
	private ArrayEx<PieComponentImpl> _pieComponents = null;

	/**
	 * Set only when updateType is 0 or 1; style-only draws reuse the rectangles from the last
	 * layout.
	 */
	private RectStruct _chartRect;
	private RectStruct _legendRect;

	/**
	 * Outer index is the hierarchy level (0 is the first pie); each inner list holds PieSlice
	 * objects typed as Object. Rebuilt only when updateType is 0.
	 */
	private ArrayEx<ArrayEx<Object>> _pieData;
	/**
	 * Kept across draws and replaced only on a full data update, so palette colours stay stable
	 * while styling changes.
	 */
	private List<Object> _colorDomain = null;
	private OMap<String, Object> _labelFontStyle = null;
	
	

	/**
	 * Helper method to return dataproperty sort options
	 * @return OMap<Object, Comparator<Object>>
	 */
	private static OMap<Object, Comparator<Object>> initSortOptions(){
		OMap<Object, Comparator<Object>> map  = new OMap<Object, Comparator<Object>>();
		// Keeps the order in which slices were read, using the index stored in draw; this is
		// needed because sorting happens in place on the stored lists and a previous ascending or
		// descending sort would otherwise persist.
		map.put("none", new Comparator<Object>( ){
			public int compare(Object one, Object two) {
				
				PieSlice a = (PieSlice)one;
				PieSlice b = (PieSlice)two;
				
				// Compare slice INDEXES
				return compareSlicesByIndex(a, b);
				
			}
			
		});
		
		map.put("ascending", new Comparator<Object>( ){
			public int compare(Object one, Object two) {
				
				PieSlice a = (PieSlice)one;
				PieSlice b = (PieSlice)two;
				
				// Compare a , b 
				return compareSlices(a, b, true);
				
			}
			
		});
		
		map.put("descending", new Comparator<Object>( ){
			public int compare(Object one, Object two) {
				PieSlice a = (PieSlice)one;
				PieSlice b = (PieSlice)two;
				
				// Compare a , b in descending order
				return compareSlices(a, b, false);
				
			}
			
		});
				
		return map;
	}



	public PieView( BundleContext context){
		super(context);
	}


	@Override
	protected boolean isZoomSupported() {
		return false;
	}



	/**
	 * First time instantiation of context objects
	 */
	@Override
	public void	setup () {
		super.setup();

		// Every level gets its component up front, even if the data has fewer levels, so drawPie
		// can index by level without checks; the value accessor reads PieSlice.value directly for
		// the layout.
		_pieComponents = new ArrayEx<PieComponentImpl>();
		for(int  i = 0; i < MAX_NUMBER_OF_PIES ; i++){	
			PieComponentImpl pie = new PieComponentImpl(context.instanceId() + i);
			pie.valueAccessor(PieView.pieSliceValueAccessor );
			_pieComponents.add(pie);
		}
		
		// override the default actions for hover and selection
		OMap<String, Object> style = new OMap<String, Object>();
		// White 1px stroke passed as the style that the default hover and selection actions use on
		// slice shapes.
		style.put("stroke", "white");
		style.put("stroke-width", "1px");
		BundleUtils.setupDefaultActions(context, ".chart .element-shape", style);
	}
	
	
	/**
	 * Initial draw method and subsequent draw calls after
	 * there are user interactions that require redraw
	 */
	
	public AsyncDrawOperation draw(){
		// Nothing changed: only re-run the render callback on the existing slices and skip all
		// drawing.
		if( isUpdateNothing()){
			if (context.getRenderCallback() != null) {
				_chart.selectAll(".slice").call(context.getRenderCallback(), new Object[]{"elements"});
			}
			return null;
		}
		preDraw("g.vizlibrary-pie");
	
		// An invalid data model stops the draw before any data is read.
		if(!validateDataModel("g.elements")){
			return null;
		}
		if( context.getPrerenderCallback() != null){
			_chart.call(context.getPrerenderCallback());
		}
		// update border properties in the group element
		setBorder("border.width", "border.color");

		// get animation duration if it's enabled
		String effect = getStringProperty("effect.name");
		int duration = getEffectDuration( effect);
		// A zero effect duration also turns off legend transitions.
		boolean doTransition = duration == 0 ? false : true;
		
		DataSet	dataSet	= dataModel.dataset("data");

		// Only a full data update clears the selection and rebuilds slices, percentages and the
		// colour domain.
		if( updateType == 0){			
			// Remove any previously selected items
			if( context.actions.action("deselectAll").autoBind()) {
				context.actions.action("deselectAll").call(context.node.selectAll(".chart .element-shape"));
			}			
			// Read the data and prepare intermediate data structure
			this._pieData = new ArrayEx<ArrayEx<Object>>();
			// Tabular data yields a single pie at level 0; hierarchical data yields one list per
			// level read back by key "pieData0", "pieData1" and so on.
			if(DATAMODEL_TABULAR.equals(this.dataModel.getDescriptor().id())){
				this._pieData.set(0, readTableData(dataSet));
			}else{
				OMap<String, ArrayEx<Object>> data = readHierarchyData(dataSet);
				for (int i=0; i<data.keySet().size(); i++){
					this._pieData.set(i,data.get("pieData"+ i));
				}
			}
						
			//setup the index and percentage value in every pie
			for(ArrayEx<Object> data : this._pieData){
				// Percentages divide by the sum of absolute values, so values 30, -10 and 60 give
				// 0.3, -0.1 and 0.6.
				double sum = 0; 
				for(int i = 0; i < data.size(); i++ ){
					//Remember the slices index
					((PieSlice)data.get(i)).index = i;
					((PieSlice)data.get(i)).percent = Double.NaN;
					sum += Math.abs( ((PieSlice)data.get(i)).value.doubleValue());
				}
				// With an all-zero level the percentages stay NaN instead of dividing by zero.
				if( sum != 0){
					for(int i = 0; i < data.size(); i++ ){
						// Calculate percentages in data-object for label formatter
						((PieSlice)data.get(i)).percent= ((PieSlice)data.get(i)).value.doubleValue() / sum;
					}
				}
			}
			
			// prepare the color domains
			DataSlotEntry colorDataSlotEntry = dataSet.slot("color").entry();
			
			// A domain declared on the colour slot wins; otherwise one is built from the slices.
			if (colorDataSlotEntry != null)
			{
				this._colorDomain = colorDataSlotEntry.domain();
			}
			
			if( this._colorDomain == null )
			{
				// The fallback domain is built only from level-0 groups; deeper slices carry the
				// group of their top-level ancestor, so they map into the same colours.
				this._colorDomain = ScaleManager.ordinalDomainWithValueFunction(this._pieData.get(0), "string", new SingleValueFunction<Object,Object>(){
					public Object getValue(Object d) {
						return ((PieSlice)d).group;
					} 
				}, false);
			}
		}
			
		// Setup the palette for this draw-cycle
		Palette colorPalette = getPalette();
		colorPalette.setData(this._colorDomain, dataSet, "color");
		// The palette reads the group from the layout's SliceData, so slices of different levels
		// under one root share a colour.
		colorPalette.setAccessor(sliceDataGroupAccessor);
		
		// setup and draw the legend
		String legendPosition = getLegendPosition();
		_legends
			.visible(isShowLegend())
			.position(legendPosition)
			.transition(doTransition, duration)
			.setPreExecute(context.getPreExecute())
		    .selector(0,context.node.selectAll("g.legend"))
		    .palette(0,colorPalette)
		    .shape(0, "square")
		    .title(0,context.getDataSlotLabel("legend.title", dataSet.slot("color").entry()))
		    .titleFill(0,ObjectConverter.asString(context.getPropertyValue("legend.titlestyle.fill")))
		    .titleFontSize(0,ObjectConverter.asString(context.getPropertyValue("legend.titlestyle.fontsize")))
		    .titleFontFamily(0,ObjectConverter.asString(context.getPropertyValue("legend.titlestyle.fontfamily")))
		    .setDataSlot(0,dataSet.slot("color").entry());

		// Layout is recomputed for update types 0 and 1; the legend is laid out before the chart
		// so the chart gets the remaining space.
		if (updateType <= 1)
		{
			prepareLayoutComponent();
			prepareLayoutSizables(_layoutComponent, false, false, false, false, _legends.anyVisible());
			_legends.preLayout(_layoutComponent);
			_layoutComponent.layout();
			
			legendPosition = _layoutComponent.legendPosition();
			_chartRect = this._layoutComponent.elementRect();
			_legendRect = this._layoutComponent.legendRect();
			
			this._legends
				.position(legendPosition)
				.rectangle(_legendRect);
		}
		
		// Get info needed while drawing pie
		double donutRadius =  ObjectConverter.toDouble(context.getPropertyValue("donutRadius"));
		// Clamps the donut radius into 0..1, so 1.5 becomes 1 and -0.2 becomes 0.
		donutRadius = Math.max(0,donutRadius);
		donutRadius = Math.min(1,donutRadius);

		setBackgroundProperties(_chartRect, duration);
	
		_labelFontStyle = FontPropertyParser.parseCSSFont(getStringProperty("labelstyle.font"));	
		
		// Callout labels use the background-contrast font style, which replaces the parsed label
		// font.
		if(getStringProperty("labelLocation").equals("callout")){
			_labelFontStyle =  getBackgroundConstrastLabelStyle(true, getStringProperty("labelstyle.font"));
		}
		drawPies(_chart, _chartRect, duration, donutRadius, colorPalette);

		_legends.draw();
		// Reset flags
		resetUpdate();
		
		// Add sticky classes right before the post-render
		this._chart.selectAll(".element-shape").classed("bundle-shape", true);
		// Legend shapes get the same marker class as slices before the post-render callback runs.
		this._chart.selectAll(".legendShape").classed("bundle-shape", true);
		
		if( context.getPostrenderCallback() != null) {
			_chart.call(context.getPostrenderCallback()); 
		}
		return null;
	}

	
	private void drawPies(Selector chart, RectStruct chartRect,int duration, double donutRadius, Palette colorPalette) {	
		// draw the pie of each level
		int numPies = this._pieData.size();
		// Level i goes into "g.element-group" + (8 - i): level 0 into group8, level 1 into group7,
		// so deeper levels use earlier groups.
		for (int i = numPies - 1; i >= 0 ; i--)
		{
			drawPie(i, donutRadius, chart.selectAll("g.element-group"+(MAX_NUMBER_OF_PIES-i)), (ArrayEx<Object>)this._pieData.get(i),colorPalette,chartRect,duration);
		}
		
		// clear the groups of the unused levels
		for (int i = numPies; i < MAX_NUMBER_OF_PIES; i++)
		{
			drawPie(i, donutRadius, chart.selectAll("g.element-group"+(MAX_NUMBER_OF_PIES-i)), null,null,null,0);
		}
		
	}
	

	private boolean drawPie(int i, double _donutRadius, Selector g, ArrayEx<Object> data, Palette colorPalette,RectStruct chartRect,int duration) {
		// Empty or missing data removes everything in the group and reports that nothing was
		// drawn.
		if (data == null || data.size() == 0 ) {
			g.selectAll("*").remove();
			return false;
		}
		
		PieComponentImpl pie =this._pieComponents.get(i);
		// Sorting and layout run only when data or layout changed; otherwise the component keeps
		// its previous slice data.
		if (updateType <= 1)
		{
			// setup the accessors for the generator
			pie.colorAccessor(PieView.sliceDataGroupAccessor);
			
			// Sort data by the "sort" property ("none" keeps the original index order)
			Comparator<Object> sort = SORT_PROPERTY_OPTIONS.get(this.getStringProperty("sort"));
			
			// Sorts the stored list in place, so the order persists in _pieData across draws.
			data.sort(sort);
			
			// Layout runs on all slices, placeholders included, so a leaf from a shallower level
			// still takes its angle in the outer rings.
			SliceData[] pieData = pie.buildLayout().pie(data);  	
			ArrayEx<SliceBundleDatum> mappedNodes = Lang.toArray(pieData).
					filter(new ArrayEx.ArrayValueFunction<SliceData, Boolean>() {
						public Boolean getValue(SliceData currentValue, int index, ArrayEx<SliceData> array) {
							// Placeholder slices have no original datum and are dropped here,
							// leaving a gap where they were laid out.
							return !(((PieSlice)currentValue.data)._originalData == null);
						} 
						
					}).map(new ArrayEx.ArrayValueFunction<SliceData, SliceBundleDatum>(){
						public SliceBundleDatum getValue(SliceData currentValue, int index, ArrayEx<SliceData> array) {
							SliceBundleDatum d = new SliceBundleDatum();
							d._sliceData = currentValue;
							return d;
						} 
					});
		
			pie.data(mappedNodes);
		}

	
		// Key accessor function
		DataSlot keyDataSlot = dataModel.dataset("data").slot("key");
		// The key slot accessor reads the original datum behind each slice; when it is null no key
		// function is given to the component.
		final SingleValueFunction<Object,Object> keyAccessor = this.accessorOf(keyDataSlot.entry());
		
		SingleValueFunction<Object,Object> keyFunc = new SingleValueFunction<Object, Object>() {
			public Object getValue(Object data) {
				return keyAccessor.getValue(((SliceBundleDatum)data).originalData());
			} 
		};	
		
		String labelField = getStringProperty("labelField");
		
		// Only the exact "category" choice reads its formatter from the colour slot; every other
		// choice uses the value slot.
		boolean useCategory = LABEL_FIELD_CATEGORY.equals(labelField);
		boolean containsCategory = (LABEL_FIELD_CATEGORY.equals(labelField) || LABEL_FIELD_CATEGORY_AND_VALUE.equals(labelField) || LABEL_FIELD_CATEGORY_AND_VALUE_AS_PERCENTAGE.equals(labelField)) ;
		boolean useValue = LABEL_FIELD_VALUE.equals(labelField) || LABEL_FIELD_CATEGORY_AND_VALUE.equals(labelField);
		boolean displayAsPercent = LABEL_FIELD_VALUE_AS_PERCENTAGE.equals(labelField) || LABEL_FIELD_CATEGORY_AND_VALUE_AS_PERCENTAGE.equals(labelField);
		
		String labelLocation = getStringProperty("labelLocation");
		boolean hideTruncatedLabels = true;
		
		// Truncated labels are hidden only for inside labels that show no category.
		if(labelLocation.equals("callout") || labelLocation.equals("outside") || containsCategory){
			hideTruncatedLabels = false;
		}
		
		
		// Category text is the default label; "value" and "category and value" show the raw value,
		// the percentage choices show the percent field.
		ValueFunction<Object,Object> labelAccessor = sliceDataLabelAccessor;
		if(useValue){
			labelAccessor = sliceDataValueAccessor;
		}
		else if(displayAsPercent){
			labelAccessor = sliceDataValuePercentAccessor;
		}
		
		
		DataSlotEntry labelEntry = dataModel.dataset("data").slot( useCategory ? "color" : "value").entry();
		
		
		
		ValueFunction<Object,String> labelFormatter = context.getCustomFormatterForElementLabels(labelEntry);
	
		// Percentage labels fall back to a one-decimal percent format when no custom formatter is
		// set.
		if (labelFormatter == null && displayAsPercent){
			labelFormatter = percentFormat(1);
		}
		

		// Set non-data changing properties of the generator in every update 
		pie
			.colorPalette(colorPalette)	
			.bounds(chartRect) 
			.key( keyAccessor != null ? keyFunc : null )
			.labelAccessor(labelAccessor) 
			.labelFormatter(labelFormatter) 
			.labelHideTruncated(hideTruncatedLabels)
			.labelFont(_labelFontStyle) 
			.labelContrast(this.getBooleanProperty("contrast.label.color"))
			.labelShadow(this.getBooleanProperty("label.shadow"))
			.sliceAccessor(new SingleValueFunction<SliceData, Object>(){
									public SliceData getValue(Object data) {
										return ((SliceBundleDatum)data)._sliceData;
									}})
			.donutRadius(_donutRadius)
			.currentLevel(i)
			.maxLevel(this._pieData.size())
			.setPreExecute(context.getPreExecute())
			.setRenderCallback(context.getRenderCallback())
			.labelLocation(labelLocation)
			.borderWidth(context.convertCSSSizeToPixels(context.getPropertyValue("border.width")))
			.borderColor(ObjectConverter.asString(context.getPropertyValue("border.color")));
		// Call the generator to draw the actual pie
		g.transition().duration(Integer.valueOf(updateType == 0 ? duration : 0 )).call(pie);
		return true;
	}

	
	/**
	 * Internal data object. A slice of a pie 
	 */
	public static class PieSlice {
		public String  label;
		public Number  value;
		/**
		 * Fraction of the level's absolute total, or NaN when that total is zero.
		 */
		public double  percent;
		/**
		 * Top-level label shared by all descendants; null marks a placeholder slice.
		 */
		public String  group;
		/**
		 * Totals of the ancestors followed by the slice's own value, used to sort slices under
		 * their parents.
		 */
		public List<Number> parentsValue  = new ArrayEx<Number>(); 
		/**
		 * Position in the level as read; used by the "none" sort.
		 */
		public int     index;
		/**
		 * Null only for placeholder slices, which the drawing step filters out.
		 */
		public Object  _originalData ; 
	}



	/**
	 * Helper function to read data from a DataModel
	 * @param dataSet
	 * @return array of pie slices
	 */
	private ArrayEx<Object> readTableData( DataSet dataSet ) {
		ArrayEx<Object> result = new  ArrayEx<Object>();
	
		// No data yields an empty list, which drawPie treats as nothing to draw.
		ArrayEx<Object> data = ObjectConverter.listToArray((List<Object>)dataSet.data());
		if( data == null || data.size() == 0 ) {	
			return result;
		}
		
		SingleValueFunction<Object,Object> labelAccessor = accessorOf(dataSet.slot("color").entry());
		SingleValueFunction<Object,Object> valueAccessor = accessorOf(dataSet.slot("value").entry());
		
		
		for(  Object datum : data) {
			if( datum != null ){
				// Rows whose value converts to null are skipped; label and group both come from
				// the colour slot.
				Number v = ObjectConverter.toDouble(valueAccessor.getValue(datum));
				if( v != null ){
					PieSlice r = new PieSlice();
					r.value = v;
					r.label = ObjectConverter.toString(labelAccessor.getValue(datum));
					r.group = r.label;
					r._originalData = datum;
					result.add(r);
				}
			}
		}


		return result;
	}
	
	
	/***
	 * Helper function to parse hierarcichal pie-data into one array of slices per level
	 * 
	 * @param dataSet
	 * @return map of pie-data keyed by level ("pieData0", "pieData1" ...),
	 * each entry holds the pieslice items of that hierarchy level
	 */
	private OMap<String, ArrayEx<Object>> readHierarchyData(DataSet dataSet){	
		
		SingleValueFunction<Object,Object> childrenAccessor = accessorOf(dataSet.slot("children").entry());
	    SingleValueFunction<Object,Object> nameAccessor     = accessorOf(dataSet.slot("color").entry());
	    SingleValueFunction<Object,Object> vAccessor        = accessorOf(dataSet.slot("value").entry());
	    Object data = dataSet.data();

	    // The root is not a slice; its children form level 0.
	    ArrayEx<Object> nodes = ObjectConverter.listToArray((List<Object>)childrenAccessor.getValue(data));
	   
	    OMap<String, ArrayEx<Object>> pieData = new OMap<String, ArrayEx<Object>>();
	    
	    //populate the pies data recursivly
	    getPieData(pieData, nodes, 0, null, null, childrenAccessor, nameAccessor,vAccessor);
	  
	    //removes pies that do not have any slice with a group (active pies)
	    for (int i =1; i<MAX_NUMBER_OF_PIES; i++){
	    	checkLevel(pieData, i);
	    }
	    
		return pieData;
	}
	
	
	
	private void checkLevel(OMap<String, ArrayEx<Object>> pieData, int level ){
		ArrayEx<Object> data = this.getPieDataForLevel(pieData, level);
		// One slice with a group keeps the level.
		for (Object d : data){
			if (((PieSlice)d).group != null)
			{
				return;
			}
		}
		pieData.remove("pieData" + level);
	}
	
	
	
	private void getPieData(OMap<String, ArrayEx<Object>> pieData, ArrayEx<Object> nodes, int currentLevel, List<Number> parentV, String group, SingleValueFunction<Object, Object> childrenAccessor, SingleValueFunction<Object,Object> nameAccessor, SingleValueFunction<Object,Object> vAccessor ){
		List<Object> data = this.getPieDataForLevel(pieData, currentLevel );

		for(Object node : nodes) {
			// Convert Tree data into array with same data structure
			PieSlice r = new PieSlice();
			r.label = ObjectConverter.toString(nameAccessor.getValue(node));
				
			// Level-0 slices keep their own empty parent list; deeper slices share the list built
			// by their parent.
			if(currentLevel != 0){
				r.parentsValue = parentV;
			}
			// Deeper slices inherit the top-level group, so colours follow the root branch.
			r.group = currentLevel == 0 ? r.label : group;
			ArrayEx<Object>  children = childrenAccessor.getValue(node) == null? null:ObjectConverter.listToArray((List<Object>)childrenAccessor.getValue(node));
			// Copy so each slice appends its own value without changing the list shared by its
			// siblings.
			List<Number> pv = new ArrayEx<Number>(); 
			for(Number n : r.parentsValue ){
				pv.add(n);
			}
			
			if( children == null ) {
				// Get value for leaf node
				r.value = ObjectConverter.toDouble(vAccessor.getValue(node));
				
				// remember the value for the slices below
				pv.add(r.value);
				// Add fake node
				for(int j = currentLevel + 1; j < MAX_NUMBER_OF_PIES; j++){
					addFakeSliceToLevel(pieData, j, ObjectConverter.toDouble(r.value), pv);		
				}
		
			}
			else {
				// Calculate value for non-leaf node
				double sum = 0;
				
				// A parent's value is the sum of all leaves below it, not of its children's own
				// values.
				for( Object child : children ) {
					double v = this.getSliceValue(child,childrenAccessor,vAccessor);	
					sum += v;
				}
				r.value = sum;
				pv.add(r.value);
				//Call recursivly
				getPieData(pieData, children, (currentLevel + 1),pv, r.group, childrenAccessor, nameAccessor, vAccessor);
			}
			// Remember orignal item for later stages
			r._originalData = node;
			// Add slice data to specified array
			data.add(r);
		}
		
	}
	
	
	// add a fake slice to a deeper level so that a leaf slice keeps its space in the outer pies
	
	private  void addFakeSliceToLevel (OMap<String, ArrayEx<Object>> pieData, int level, double v, List<Number> pv  ){
		List<Object> d = this.getPieDataForLevel(pieData,level);
		PieSlice c = new PieSlice();
		c.group = null;
		c.label = null;
		c.value = v;
		c.parentsValue = pv;
		c._originalData = null;
		d.add(c);
	   }
	
	

	private  ArrayEx<Object> getPieDataForLevel( OMap<String, ArrayEx<Object>>  pieData, int currentLevel ){
		// Creates and registers the level list on first access, so callers can append without
		// checks.
		ArrayEx<Object>data = pieData.get("pieData" + currentLevel);
		if( data == null){
			data = new ArrayEx<Object>();
			pieData.put("pieData"+currentLevel, data);
		}
		return data;
	}
	
		
		
	private double getSliceValue( Object node, SingleValueFunction<Object,Object> childrenAccessor, SingleValueFunction<Object,Object> vAccessor ) {
	    // A node without children is a leaf and returns its own value.
	    if( childrenAccessor.getValue(node) == null ) {
	      return ObjectConverter.toDouble(vAccessor.getValue(node));
	    }
	    
	    double result = 0;
	    ArrayEx<Object> children = ObjectConverter.listToArray((List<Object>)childrenAccessor.getValue(node));
	    
	    for( Object child : children ) {
	      result += getSliceValue(child,childrenAccessor,vAccessor);
	    }

	    return result;
	  }

	@Override
	protected int requireUpdate(String property) {
		// When labels are hidden, a label-field change returns 4 instead of what the base class
		// would request.
		if (property.equals("labelField") && getStringProperty("labelLocation").equals("none"))
		{
			return 4;
		}
		
		return super.requireUpdate(property);
	}
	
	///////////////////////////////////////////
	// ---- Comparator function for sort ---- 
	///////////////////////////////////////////
	private static int compareSlices(PieSlice a, PieSlice b, boolean ascending) {
	    int sa = a.parentsValue.size();
	    int sb = b.parentsValue.size();
	    
	    // Compares ancestor totals one by one, repeating the last element of the shorter list. For
	    // [50,20] against [50,30] ascending, step 0 differs by 0 and step 1 by -10, so the result
	    // is -1 and siblings stay ordered under their parents.
	    for( int i = 0; i < Math.max(sa,sb); i++ ) {
	      // Compare parents value
	      double v = ObjectConverter.toDouble(a.parentsValue.get(Math.min(i,sa-1))) - ObjectConverter.toDouble(b.parentsValue.get(Math.min(i,sb-1)));
	      if( v < 0 ) {
	        return ascending ? -1 : 1;
	      }
	      if( v > 0 ) {
	        return ascending ? 1 : -1;
	      }  
	    }
	    
	    // Ties between non-root slices fall back to group name order, which is the same for both
	    // directions.
	    if (Math.min(sa, sb) > 0 && a.group != null && b.group != null && a.group.compareTo(b.group) != 0 ){
	    	return a.group.compareTo(b.group);
	    }
	    
	    // Compare value
	    double val = ObjectConverter.toDouble(a.value) - ObjectConverter.toDouble(b.value);
	    
	    if( ascending ) {
	      return val == 0 ? 0 : val < 0 ? -1 : 1;
	    } 
	    
	    return val == 0 ? 0 : val > 0 ? -1 : 1;
	  }
	
	 ///////////////////////////////////////////
	 // ---- Comparator function for Index ---- 
	 ///////////////////////////////////////////
	 private static int compareSlicesByIndex(PieSlice a, PieSlice b) {
		    // Returns -1 when a comes first in read order, otherwise 1.
		    int v = a.index - b.index;
		    return v < 0 ? -1 : 1;
		  }

	
	/**
	 * Reads a PieSlice directly, since the layout receives the raw slices.
	 */
	private static final ValueFunction<Object, Object> pieSliceValueAccessor = new ValueFunction<Object, Object>() {
		public Object getValue(Object context, Object data, int index,
				int groupIndex) {
			
			return ((PieSlice)data).value;
		}
	};

	/**
	 * Reads through the layout's SliceData wrapper.
	 */
	private static final ValueFunction<Object, Object> sliceDataLabelAccessor = new ValueFunction<Object, Object>() {
		public Object getValue(Object context, Object data, int index,
				int groupIndex) {
			return ((PieSlice)((SliceData)data).data).label;
		}
	};

	private static final SingleValueFunction<Object, Object> sliceDataGroupAccessor = new SingleValueFunction<Object, Object>() {
		public Object getValue(Object data) {
			return ((PieSlice)((SliceData)data).data).group;     
		} 
	};

	
	private static final ValueFunction<Object, Object> sliceDataValueAccessor = new ValueFunction<Object, Object>() {
		public Object getValue(Object context, Object data, int index,
				int groupIndex) {
			return ((PieSlice)((SliceData)data).data).value;
		}
	};
	
	private static final ValueFunction<Object, Object> sliceDataValuePercentAccessor = new ValueFunction<Object, Object>() {
		public Object getValue(Object context, Object data, int index,
				int groupIndex) {
			return ((PieSlice)((SliceData)data).data).percent;
		}
	};

	
	// Data model values
	@InlineStringConstant
	private static final String DATAMODEL_TABULAR = "tabular";
	@InlineStringConstant
	private static final String DATASET_DATA = "data";
	@InlineStringConstant
	private static final String DATASLOT_VALUE = "value";
	@InlineStringConstant
	private static final String DATASLOT_LABEL = "color";
	@InlineStringConstant
	private static final String DATASLOT_CHILDREN = "children";
	@InlineStringConstant
	private static final String DATASLOT_KEY = "key";
	
	private static final String LABEL_FIELD = "labelField";
    private static final String LABEL_LOCATION = "labelLocation";
	
	@Override
	protected String[] getGroupStructure() {
		// Parenthesised names nest under the element before them; the eight element groups are
		// siblings in order, so group8 (level 0) is painted last, above the other rings.
		return new String[]{
				"defs",	
				"g.vizlibrary vizlibrary-pie",
					"(",
						"rect.background chart",
						"g.chart",
							"(",
								"g.content",
									"(",
										"rect.background elements",
										"g.elements",
											"(",
												"g.element-group1",
												"g.element-group2",
												"g.element-group3",
												"g.element-group4",
												"g.element-group5",
												"g.element-group6",
												"g.element-group7",
												"g.element-group8",	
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
