/*
 * Turns a tabular data model into interval records for an interval chart component and configures
 * that component's labels. setup creates the component and points its key, independent and
 * dependent accessors at IntervalData fields, so the data it is given must come from makeData.
 * dataValid rejects slot combinations that the stacked or start-value layouts can't handle.
 * makeData chooses a clustered, stacked or simple layout from the "data.handling" property.
 * configureDataLabels and getDependent1Accessor both use the component and scale built earlier, so
 * they need setup to have run first.
 */
package com.ibm.vida.rave.bundles.views;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.vida.rave.bundles.components.IntervalComponentImpl;
import com.ibm.vida.rave.bundles.components.IntervalDataUtilities;
import com.ibm.vida.rave.bundles.components.IntervalDataUtilities.IntervalData;
import com.ibm.vida.rave.bundles.utilities.FontPropertyParser;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.internal.collections.OSet;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.library.Library;
import com.ibm.vida.rave.library.datamodel.DataModel;
import com.ibm.vida.rave.library.datamodel.DataSet;
import com.ibm.vida.rave.library.datamodel.DataSlot;
import com.ibm.vida.rave.library.datamodel.DataSlotEntry;
import com.ibm.vida.rave.library.framework.internal.BundleContext;
import com.ibm.vida.rave.library.framework.internal.CoordinateScaleImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Subclasses supply the rest of the view; this class holds the shared column data path and label
 * settings.
 */
public abstract class AbstractColumnView extends BundleView
{
    /**
     * Name of the data model kind these views work with.
     */
    @InlineStringConstant  protected static final String DATAMODEL_TABULAR = "tabular";

    // Default dataset identifier
    @InlineStringConstant protected static final String DATASET_DATA = "data";
    
    /**
     * Slot names looked up in the dataset selected by datasetId; yStart and label may be unbound,
     * and their entries are then null.
     */
    @InlineStringConstant  protected static final String DATASLOT_X = "x";
    @InlineStringConstant protected static final String DATASLOT_Y = "y";
    @InlineStringConstant protected static final String DATASLOT_Y_START = "yStart";
    @InlineStringConstant protected static final String DATASLOT_COLOR = "color";
    @InlineStringConstant protected static final String DATASLOT_LABEL = "label";
    /**
     * Property keys for data labels; they are read through getStringProperty and
     * getBooleanProperty.
     */
    @InlineStringConstant private static final String COLUMN_LABEL_DISPLAY = "column.label.display";
    @InlineStringConstant private static final String COLUMN_LABEL_LOCATION = "column.label.location";
    @InlineStringConstant private static final String COLUMN_LABEL_CONTRAST_COLOR = "column.label.contrastColor";
    @InlineStringConstant private static final String COLUMN_LABEL_SHADOW = "column.label.shadow";
    @InlineStringConstant private static final String COLUMN_LABEL_FONT = "column.label.font";
    @InlineStringConstant private static final String COLUMN_LABEL_ROTATE = "column.label.rotate90";
    /**
     * Accepted values of the label location property; any other value leaves labels at the outside
     * end.
     */
    @InlineStringConstant private static final String COLUMN_LABEL_LOCATION_CENTER = "center";
    @InlineStringConstant private static final String COLUMN_LABEL_LOCATION_INSIDE_END = "insideEnd";
    @InlineStringConstant private static final String COLUMN_LABEL_LOCATION_INSIDE_BASE = "insideBase";
    @InlineStringConstant private static final String COLUMN_LABEL_TYPE = "column.label.type";
    
    /**
     * Dataset read by both dataValid and makeData; subclasses may point it at another dataset
     * before those run.
     */
    protected String datasetId = DATASET_DATA;
    /**
    *  reference to interval chart we create/own
    */
    protected IntervalComponentImpl _intervalComponent;
    
    /**
    * Constructor.
    */
    protected AbstractColumnView(BundleContext context)
    {
        super(context);
    }
        
    @Override
    public void setup ()
    {
        super.setup();

        // The component id is derived from the instance id, which keeps it distinct per view
        // instance; _intervalComponent stays null until this runs.
        _intervalComponent = new IntervalComponentImpl (context.instanceId () + "interval");
        _intervalComponent.keyAccessor(new SingleValueFunction<Object, Object>() {
           public Object getValue(Object d) { 
              // Each accessor casts to IntervalData, so any datum handed to the component that is
              // not built by IntervalDataUtilities would throw ClassCastException.
              return ((IntervalData)d).key;
           }
        }).independent1Accessor(new SingleValueFunction<Object, Object>() {
           public Object getValue(Object d) { 
              return ((IntervalData)d).ind1;
           }
        }).independent2Accessor(new SingleValueFunction<Object, Object>() {
           public Object getValue(Object d) { 
              return ((IntervalData)d).ind2;
           }
        }).dependent1Accessor(new SingleValueFunction<Object, Object>() {
           public Object getValue(Object d) { 
              return ((IntervalData)d).dep1;
           }
        }).dependent2Accessor(new SingleValueFunction<Object, Object>() {
           public Object getValue(Object d) { 
              return ((IntervalData)d).dep2;
           }
        });
    }
    
    
    @Override
    protected boolean dataValid ()
    {
        // Model-level validation runs first; the column-specific slot checks below assume the
        // model passed it.
        if( ! dataModel.validate() ){
        	return false;
        }

        String dataHandling = getStringProperty("data.handling");

        DataSet dataSet = dataModel.dataset(datasetId);
        DataSlotEntry yAccessor = dataSet.slot(DATASLOT_Y).entry();
        DataSlot yStart = dataSet.slot(DATASLOT_Y_START);
        DataSlotEntry yStartAccessor = (yStart != null) ? yStart.entry() : null;

        // Stacking needs plain y values to add up, so a bound yStart or a date-typed y makes
        // stacking invalid.
        if (   (dataHandling.equals("Stacked") || dataHandling.equals("Stacked100"))
            && (yStartAccessor != null || yAccessor.type().equals("date"))) {
            Library.logError(408, 
                             "Column chart isn't stackable when ystart " + 
                              "is defined or y is date");

            return false;
        } else if ((yStartAccessor != null) && !yStartAccessor.type().equals(yAccessor.type())){
            Library.logError(409, 
                             "y and ystart slot must have the same data type in Column data");
            return false;
        }else {
            return true;
        }
    }

    /*
    * Generate data in simple format from the data model
    */
    protected ArrayEx<IntervalData> makeData (DataModel dataModel, ArrayEx<Object> _data)
    {
        // Null and empty input both give an empty array, so the slots are never looked up for
        // empty data.
        if (_data == null || _data.size() == 0)
        {
           return new ArrayEx<IntervalData>();
        }
        DataSet dataSet = dataModel.dataset(datasetId);

        DataSlotEntry xAccessor = dataSet.slot(DATASLOT_X).entry();
        DataSlotEntry yAccessor = dataSet.slot(DATASLOT_Y).entry();
        DataSlotEntry colorAccessor = dataSet.slot(DATASLOT_COLOR).entry();
        DataSlotEntry labelAccessor = dataSet.slot(DATASLOT_LABEL).entry();

        DataSlot yStart = dataSet.slot(DATASLOT_Y_START);
        DataSlotEntry yStartAccessor = (yStart != null) ? yStart.entry() : null;

        String dataHandling = getStringProperty("data.handling");

        // Clustered column data
        if (colorAccessor != null && ("Clustered".equals(dataHandling) || "ClusteredSkipMissing".equals(dataHandling))) {

            // Keys are the x and color accessors, and each gets its own domain checker built from
            // the same data.
            return IntervalDataUtilities.clusteredBars(
                            _data, 
                            new ArrayEx<SingleValueFunction<Object, Object>>(xAccessor, colorAccessor),
                            new ArrayEx<>
                                    (domainCheckerOf(_data, xAccessor), domainCheckerOf(_data, colorAccessor)),
                            yAccessor, yStartAccessor, colorAccessor, labelAccessor);            

        // Stacked column - normal or 100 Percent
        } else if ("Stacked".equals(dataHandling) || "Stacked100".equals(dataHandling)) {

            // A null domain is passed on when color is unbound or not a string.
            List<Object> colorDomain = null;
            if (colorAccessor != null && colorAccessor.type().equals("string")) {
                colorDomain = colorAccessor.domain();
                // Without a declared domain, the color order is taken from the data in first-seen
                // order, skipping nulls and repeats; for colors "b", "a", null, "b" the domain
                // becomes ["b", "a"].
                if (colorDomain == null) {
                    OSet<Object> set = new OSet<Object>();
                    colorDomain = new ArrayList<Object>();
                    for (Object o : _data) {
                        Object v = colorAccessor.getValue(o);
                        if (v != null && !set.contains(v)) {
                            set.add(v);
                            colorDomain.add(v);
                        }
                    }
                }
            }
            // The last argument switches between absolute stacking and stacking scaled to 100
            // percent.
            return IntervalDataUtilities.stackedBars(
                            _data, xAccessor, domainCheckerOf(_data,xAccessor), yAccessor, 
                            colorAccessor,
                            colorDomain, labelAccessor,
                            "Stacked100".equals(dataHandling));
        
        // Simple column
        } else {
            return IntervalDataUtilities.simpleBars(
                            _data, xAccessor, domainCheckerOf(_data,xAccessor), 
                            yAccessor, yStartAccessor, colorAccessor, labelAccessor);
        }
    }

    protected void configureDataLabels (DataSet dataSet, DataSlotEntry colorDataSlotEntry)
    {
        // First we need to check if the dataLabel is visible or not. If it is not visible,
        // clear the label settings and return immediately.
        if (!isShowColumnDataLabels())
        {
            // Every label setting is cleared so that labels configured on an earlier call do not
            // stay visible.
            _intervalComponent.itemLabel(false);
            _intervalComponent.itemLabelPosition(null);
            _intervalComponent.labelFont(null);
            _intervalComponent.labelAccessor(null);
            _intervalComponent.labelFormatter(null);
            _intervalComponent.rotateItemLabel(false);
            return;
        }
        
        boolean isStacked = false;
        String dataHandling = getStringProperty("data.handling");
        if(colorDataSlotEntry != null)
        {
            // A stacked setting counts only when a color slot is bound, because only then are
            // there several segments per column.
            isStacked = "Stacked".equals(dataHandling) ||
                        "Stacked100".equals(dataHandling) ;
        }

        SingleValueFunction<Object, Object> labelAccessor = getlColumnLabelAccessor(dataSet,DATASLOT_LABEL);
        DataSlotEntry labelEntry = getEntryForDataLabelFormatter(dataSet, DATASLOT_LABEL, DATASLOT_Y);
        
        // The default column label location changes depending on whether or not
        // the chart is stacked. That is, the default location for labels is 'Center'
        // on a stacked chart; otherwise, default labels are placed outside the column
        // end.
        _intervalComponent.itemLabel(true);
        String labelLocation = getStringProperty(COLUMN_LABEL_LOCATION);
        // 0 = outside end, 1 = center, 2 = inside end, 3 = inside base
        Integer labelPosition = 0;
        if(isStacked)
        {
            // Stacked charts always centre labels, and the location property is ignored for them.
            labelPosition = 1;
        }
        
        // An unrecognised location keeps the default of 0, outside end.
        if(!isStacked && null != labelLocation)
        {
            if(labelLocation.equals(COLUMN_LABEL_LOCATION_CENTER))
            {
              labelPosition = 1;
            }
            else if(labelLocation.equals(COLUMN_LABEL_LOCATION_INSIDE_BASE))
            {
                labelPosition = 3;
            }
            else if(labelLocation.equals(COLUMN_LABEL_LOCATION_INSIDE_END))
            {
                labelPosition = 2;
            }
        }
        
        
        _intervalComponent.itemLabelPosition(labelPosition);
        
        // Now set the label font style
        String labelFontSpec = getStringProperty(COLUMN_LABEL_FONT);
        // The parsed font is used as is for every position except outside end.
        OMap<String, Object> labelFontStyle = FontPropertyParser.parseCSSFont(labelFontSpec);
        
        // Labels outside the column end use a style that contrasts with the background.
        if(labelPosition == 0)
        {
            // Outside-end labels sit over the background instead of the column, so their style is
            // rebuilt from the contrast flag and the same font spec.
            labelFontStyle = getBackgroundConstrastLabelStyle(getBooleanProperty(COLUMN_LABEL_CONTRAST_COLOR), labelFontSpec);
            
        }
        // The role passed in depends on whether the label slot is bound; with no bound label the
        // labels show y values, so the y role is used.
        ValueFunction<Object, String> labelFormatter = 
                context.getCustomFormatterForElementLabels(labelEntry, 
                                                           dataSet.slot(DATASLOT_LABEL).entry() != null ? "ROLE_NONE" : "ROLE_Y1");

        // If the label type is "PercentOfCategory" or "PercentOfColor" we
        // need to format as percentages
        if (   labelFormatter == null && 
               (isShowColumnLabelsAsPercentageOfCategory() || isShowColumnLabelsAsPercentageOfColor()) )
        {
            // A custom formatter takes precedence; the percentage format is a fallback only when
            // none is registered, and it pairs with the fraction accessors chosen in
            // getlColumnLabelAccessor.
            labelFormatter = percentFormat(1);
        }
        _intervalComponent.labelFont(labelFontStyle);
        _intervalComponent.labelAccessor(labelAccessor);
        // Contrast is applied for every position, not only outside end, whereas the font style
        // above depends on position.
        _intervalComponent.labelContrast(getBooleanProperty(COLUMN_LABEL_CONTRAST_COLOR));
        _intervalComponent.labelFormatter(labelFormatter);
        _intervalComponent.labelShadow(getBooleanProperty(COLUMN_LABEL_SHADOW));
        // All these settings are overwritten on each call, so a call without labels followed by
        // one with labels restores them fully.
        _intervalComponent.rotateItemLabel(getBooleanProperty(COLUMN_LABEL_ROTATE));
        
    }
    
    private boolean isShowColumnDataLabels()
    {
        return getBooleanProperty(COLUMN_LABEL_DISPLAY);
    }
    
    private boolean isShowColumnLabelsAsPercentageOfColor()
    {
        // Both percentage checks read the same single property, so at most one of them is true.
        String dataLabel = getStringProperty(COLUMN_LABEL_TYPE);
        return "PercentOfColor".equals(dataLabel);
    }
    
    private boolean isShowColumnLabelsAsPercentageOfCategory()
    {
        String dataLabel = getStringProperty(COLUMN_LABEL_TYPE);
        return "PercentOfCategory".equals(dataLabel);
    }
    
    private SingleValueFunction<Object, Object> getlColumnLabelAccessor(DataSet dataSet,String slot)
    {
        DataSlotEntry labelEntry = dataSet.slot(slot).entry();
        SingleValueFunction<Object, Object> labelAccessor;
        // With no bound label slot, the label shows a fraction of the category, a fraction of the
        // color, or the column's own value, by label type.
        if(labelEntry == null)
        {
            if(isShowColumnLabelsAsPercentageOfCategory())
            {
                labelAccessor = IntervalDataUtilities.FRACTION_OF_CATEGORY_ACCESSOR;
            }
            else if(isShowColumnLabelsAsPercentageOfColor())
            {
                labelAccessor = IntervalDataUtilities.FRACTION_OF_COLOR_ACCESSOR;
            }
            else
            {
                labelAccessor = IntervalDataUtilities.VALUE_ACCESSOR;
            }
        }
        else
        {
            // A bound label slot is read from the original datum behind each IntervalData, not
            // from the interval record itself.
            labelAccessor = originalDatumAccessor(accessorOf(labelEntry));
        }
        return labelAccessor;
    }

    /**
     * On a log scale, zero values are mapped to the edge of the domain
     * so they are not drawn at zero.
     */

    protected SingleValueFunction<Object, Object> getDependent1Accessor (CoordinateScaleImpl _y1Scale)
    {
        // The domain and the sign of its first element are read when this method runs, not each
        // time the accessor is called.
        if (getBooleanProperty("axis.y.scale.log")) {
            final List<?> domain = _y1Scale.scale().domain();
            // A positive first element marks a positive log domain; otherwise the domain is taken
            // as negative.
            final boolean positive = ObjectConverter.toDouble(domain.get(0)) > 0;

            return new SingleValueFunction<Object, Object>() {
                public Object getValue(Object d) {
                    // Zero has no logarithm, so it is replaced by the domain edge nearest zero;
                    // for domain [1, 1000] zero becomes 1, and for [-1000, -1] it becomes -1, the
                    // last element.
                    return ObjectConverter.toDouble(((IntervalData)d).dep1) == 0 ? 
                        (positive ? domain.get(0) : domain.get(domain.size()-1)) :
                        ((IntervalData)d).dep1; 
                    }
            };
        } else {
            // On a linear scale dep1 is passed through unchanged, zero included.
            return new SingleValueFunction<Object, Object>() {
                public Object getValue(Object d) { return ((IntervalData)d).dep1;}
            };
        }
    }
    
}
