package com.ibm.vida.rave.ext.legend;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.rave.codegenerator.annotations.SwiftMethodOverload;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.geom.Dim;
import com.ibm.vida.rave.core.geom.Insets;
import com.ibm.vida.rave.core.geom.RaveRect;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.nativeImpl.arrays.ES6Map;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scales.AbstractScale;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.core.svg.Symbol;
import com.ibm.vida.rave.ext.text.wrap.TextFlow;

import java.util.List;

/**
 * Common class heirarchy for all legends
 */
public abstract class AbstractLegend<T extends AbstractLegend<T>> implements RunFunction<Object> {

    @InlineStringConstant protected static final String EM_1 = "1em";
    @InlineStringConstant protected static final String EM_07 = ".7em";
    @InlineStringConstant protected static final String EM_035 = ".35em";
    @InlineStringConstant protected static final String EM_0 = "0em";
    @InlineStringConstant protected static final String HORIZONTAL_ORIENT = "horizontal";
    @InlineStringConstant protected static final String VERTICAL_ORIENT = "vertical";
    @InlineStringConstant protected static final String START_ALIGN = "start";
    @InlineStringConstant protected static final String MIDDLE_ALIGN = "middle";
    @InlineStringConstant protected static final String END_ALIGN = "end";
    @InlineStringConstant protected static final String DEFAULT_TRUNCATION_TEXT="...";
    @InlineStringConstant protected static final String DEFAULT_ORIENT="vertical";
    @InlineStringConstant protected static final String DEFAULT_TITLE_ALIGN= "middle";
    @InlineStringConstant protected static final String LEGEND_ENTRY_CLASS_SELECTOR = ".legendEntry";
    @InlineStringConstant protected static final String LEGEND_GROUP_CLASS_SELECTOR = ".legendGroup";
    @InlineStringConstant protected static final String LEGEND_SHAPE_CLASS_SELECTOR = ".legendShape";
    @InlineStringConstant protected static final String LEGEND_TICK_LINE_CLASS_SELECTOR = ".legendTickLine";
    @InlineStringConstant protected static final String LEGEND_LABEL_CLASS_SELECTOR = ".legendLabel";
    @InlineStringConstant protected static final String FONT="font";

    protected static final double DEFAULT_TRUNCATION_SHAPE_SIZE = 400;
    protected static final double DEFAULT_LABEL_PADDING = 3;
    protected static final Object[] DEFAULT_SCALE_ARGS = new Object[]{ 5.0 };
    protected static final Dim DEFAULT_LEGEND_SIZE = new Dim(100, 100);
    protected static final int DEFAULT_INSETS_VALUE = 3;
    protected static final double MIN_TEXT_DIM = 4;
    protected static final double LINE_SPACING_RATIO = 1;
    protected static final Insets DEFAULT_INSETS = createDefaultInsets();
    protected static final ValueFunction<Object, String> _IDENTITY_FN = new ValueFunction<Object, String>() {

        @Override
        public String getValue(Object context, Object data, int index, int groupIndex) {
            return ObjectConverter.toString(data);
        }
    };

    private static final Insets createDefaultInsets() {
        Insets result = new Insets();
        result.top = DEFAULT_INSETS_VALUE;
        result.left = DEFAULT_INSETS_VALUE;
        result.bottom = DEFAULT_INSETS_VALUE;
        result.right = DEFAULT_INSETS_VALUE;
        return result;
    }
    
    protected ES6Map<String, ExtraLegendEntry> _extraLegendEntries;
    
    public ES6Map<String, ExtraLegendEntry> extraLegendEntries(){
        return _extraLegendEntries;
    }
    
    protected AbstractLegend() {
        _extraLegendEntries = Rave.map.createMap();
    }
    
    private boolean _reverse = false;
    private int _minDataLen;
    private AbstractScale _scale;
    private String _orient = DEFAULT_ORIENT;
    private Object _labelPadding = DEFAULT_LABEL_PADDING;
    private Object[] _scaleArguments = AbstractLegend.DEFAULT_SCALE_ARGS;
    private Dim _size = DEFAULT_LEGEND_SIZE;
    private List<?> _dataValues;
    private Object _labelFormat;
    private String _title;
    private String _labelTruncationText = AbstractLegend.DEFAULT_TRUNCATION_TEXT;
    private LegendTruncationIndicator _legendTruncationIndicator;
    protected double _spaceUsed = 0.0;
    private Object _legendBorderColor;
    private Object _legendBackgroundColor;
    private Object _shapeBorderColor;
    private String _titleAlignment = DEFAULT_TITLE_ALIGN;
    /**
     * These three fields start as the same static DEFAULT_INSETS object. Changing the object
     * returned by one getter changes the defaults for all legends.
     */
    private Insets _titleInsets = DEFAULT_INSETS;
    private Insets _entryInsets = DEFAULT_INSETS;
    private Insets _legendInsets = DEFAULT_INSETS;
    private OMap<String, Object> _entryFontStyle;
    private OMap<String, Object> _titleFontStyle = new OMap<String, Object>();
    
    protected int minDataLen(){
        return this._minDataLen;
    }
    
    protected void minDataLen(int minDataLen){
        this._minDataLen = minDataLen;
    }
      
    /**
     * Defines the scale that values will be translated through.
     * @param scale
     */
    public T scale(AbstractScale scale){
        this._scale = scale;
        return (T) this;
    }

    /**
     * Returns scale for the legend
     * @return
     */
    public AbstractScale scale(){
            return this._scale;
    }
    
    /**
     * Defines the orientation of the legend, horizontal or vertical
     * @param orientation Orientation of the legend ("horizontal" or "vertical")
     * @return Legend
     */
    public T orient(String orientation){
        // Anything other than "horizontal" or "vertical", including null, falls back to vertical.
        if( AbstractLegend.HORIZONTAL_ORIENT.equals(orientation) || AbstractLegend.VERTICAL_ORIENT.equals(orientation)){
            this._orient = orientation;
        }else{
            this._orient = AbstractLegend.VERTICAL_ORIENT;
        }
        return (T) this;
    }
    
    /**
     * Returns the orientation of the legend
     * @return Orientation of the legend
     */
    public String orient(){
        return this._orient;
    }
        
    /**
     * Returns the title for the legend
     * @return Legend title
     */
    public String title(){
        return this._title;
    }
    
    /**
     * Defines a title for the legend
     * @param t Legend title
     * @return Legend
     */
    public T title(String t){
        this._title = t;
        return (T) this;
    }
         
    /**
     * Returns the size for the legend
     * @return Legend size
     */
    public Dim size(){
        return this._size;
    }
    
    /**
     * Defines the size of the legend. Required to compute the legend's layout.
     * @param t Legend size
     * @return Legend
     */
    public T size(Dim t){
        this._size = t;
        return (T) this;
    }
    
    /**
     * The scales arguments argument used to calculate the data values for the legend (depending on the scale used)
     * @param scaleArgs the scale's arguments
     * @return Legend
     */
    public T scaleArguments(Object... scaleArgs){
        this._scaleArguments = scaleArgs;
        return (T) this;
    }
    
    /**
     * Returns the scaleArguments for the legend. These arguments are used to obtain the legend's values when scale is supplied and no data values are given.
     * @return Scales arguments for the legend
     */
    public Object[] scaleArguments(){
        return this._scaleArguments;
    }
    
    /**
     * Defines the values that will be translated through the scale (if applicable) to compute the location and format for the legend's labels.
     * When not set, the legend will generate the values from the scale.
     * @param values Data values appearing in the legend
     * @return Legend
     */
    public T dataValues(List<?> values){
        this._dataValues = values;
        return (T) this;
    }
    
    /**
     * Returns the data values appearing in the legend
     * @return Legend values
     */
    public List<?> dataValues(){
        return this._dataValues;
    }
    
    /**
     * Applies a format to the legend's labels.
     * @param format Label format string
     * @return Legend
     */
    public T labelFormat(String format){
        this._labelFormat = format;
        return (T) this;
    }
    
    /**
     * Applies a format to the legend's label. Should be a value function (context, data, datumIndex, groupIndex)
     * @param valueFunction
     * @return
     */
    public T labelFormat(ValueFunction<? super SceneNode, ?> valueFunction){
        // The label format field holds either a format String or a ValueFunction. Readers must
        // handle both.
        this._labelFormat = valueFunction;
        return (T) this;
    }
    
    /**
     * Returns the label format
     * @return Label format string
     */
    public Object labelFormat(){
        return this._labelFormat;
    }
    
    /**
     * Defines the gutter between the legend entries' shapes and labels.
     * @param padding label padding in pixels. Defaults to 3
     * @return Legend
     */
    @SwiftMethodOverload(overloads = {"Double", "String"})
    public T labelPadding(Object padding){
        this._labelPadding = padding;
        return (T) this;
    }
    
    /**
     * Returns the legend label cell padding
     * @return Label cell padding
     */
    public Object labelPadding(){
        return this._labelPadding;
    }
    
    /**
     * Returns the legend border color
     * @return Legend border color
     */
    public Object borderColor(){
        return this._legendBorderColor;
    }
    
    /**
     * Defines legend border color
     * @param borderColor Valid CSS color string
     * @return Legend
     */
    @SwiftMethodOverload(overloads = { "String"})
    public T borderColor(Object borderColor){
        this._legendBorderColor = borderColor;
        return (T) this;
    }
    
    /**
     * Returns the legend shapes' border color
     * @return Legend shape border color
     */
    public Object shapeBorderColor(){
        return this._shapeBorderColor;
    }
    
    /**
     * Defines a borders color for the legend shapes
     * @param shapeBorderColor Valid CSS color
     * @return Legend
     */
    @SwiftMethodOverload(overloads = { "String"})
    public T shapeBorderColor(Object shapeBorderColor){
        this._shapeBorderColor = shapeBorderColor;
        return (T) this;
    }
    
    /**
     * Returns legend's background color
     * @return Legend background color
     */
    public Object backgroundColor(){
        return this._legendBackgroundColor;
    }
            
    /**
     * Defines the background color for the legend
     * @param backgroundColor Valid CSS color
     * @return Legend
     */
    @SwiftMethodOverload(overloads = { "String"})
    public T backgroundColor(Object backgroundColor){
        this._legendBackgroundColor = backgroundColor;
        return (T) this;
    }
    
    /**
     * Describes how title should be aligned (start, middle, end)
     * @return Title alignment string
     */
    public String titleAlignment(){
        return this._titleAlignment;
    }
    
    /**
     * Defines how the title should be aligned (start, middle, end)
     * @param titleAlignment Title alignment string
     * @return Legend
     */
    public T titleAlignment(String titleAlignment){
        // An unrecognised alignment, including null, falls back to "middle".
        if( AbstractLegend.START_ALIGN.equals(titleAlignment) || AbstractLegend.MIDDLE_ALIGN.equals(titleAlignment) || AbstractLegend.END_ALIGN.equals(titleAlignment)){
            this._titleAlignment = titleAlignment;
        }else{
            this._titleAlignment = AbstractLegend.DEFAULT_TITLE_ALIGN;
        }
        return (T) this;
    }
    
    /**
     * Returns the legend title insets
     * @return Legend title insets
     */
    public Insets titleInsets(){
        return this._titleInsets;
    }
    
    /**
     * Defines the legend title insets
     * @param titleInsets Legend title insets
     * @return Legend
     */
    public T titleInsets(Insets titleInsets){
        // A value that converts to false falls back to the shared DEFAULT_INSETS instance. That
        // same instance backs the title, entry and legend insets until they are replaced.
        this._titleInsets = ObjectConverter.toBoolean(titleInsets) ? sanitizeInsets(titleInsets) : AbstractLegend.DEFAULT_INSETS;
        return (T) this;
    }
    
    /**
     * Returns the title font fill color
     * @return Title font fill color
     */
    public String titleFill(){
        // Returns null when no fill entry is present. Otherwise it returns the entry's string
        // form.
        return this._titleFontStyle.get("fill") != null ? this._titleFontStyle.get("fill").toString() : null;
    }
    
    /**
     * Defines the title font fill color
     * @param f Valid CSS color string
     * @return Legend
     */
    public T titleFill(String f){
        _titleFontStyle.put("fill", f);
        return (T) this;
    }
    
    /**
     * Returns the title font size
     * @return Title font size
     */
    public String titleFontSize(){
        return this._titleFontStyle.get("font-size") != null ? this._titleFontStyle.get("font-size").toString() : null;
    }
    
    /**
     * Defines the legend title font size
     * @param s Font size string
     * @return Legend
     */
    public T titleFontSize(String s){
        _titleFontStyle.put("font-size", s);
        return (T) this;
    }
    
    /**
     * Returns the title font family
     * @return Title font family
     */
    public String titleFontFamily(){
        return this._titleFontStyle.get("font-family") != null ? this._titleFontStyle.get("font-family").toString() : null;
    }
    
    /**
     * Defines the legend title font family
     * @param f Font family string
     * @return Legend
     */
    public T titleFontFamily(String f){
        _titleFontStyle.put("font-family", f);
        return (T) this;
    }
    
    /**
     * Defines the legend title font style
     * @param fontStyle Font style map
     * @return Legend
     */
    public T titleFontStyle(OMap<String, Object> fontStyle){
        // Replaces the whole style map. Fill, size and family set earlier through the
        // single-property setters are discarded.
        _titleFontStyle = fontStyle;
        return (T) this;
    }
    
    /**
     * Defines the legend entries font style
     * @param fontStyle Font style map
     * @return Legend
     */
    public T entryFontStyle(OMap<String, Object> fontStyle){
        _entryFontStyle = fontStyle;
        return (T) this;
    }
    
    /**
     * Returns the legend entries font style
     * @return Font style map
     */
    public OMap<String, Object> entryFontStyle(){
        return _entryFontStyle;
    }
    /**
     * Returns the legend entry insets
     * @return Legend entry insets
     */
    public Insets entryInsets(){
        return this._entryInsets;
    }
    
    /**
     * Defines the legend entry insets
     * @param entryInsets Legend entry insets
     * @return Legend
     */
    public T entryInsets(Insets entryInsets){
        this._entryInsets = ObjectConverter.toBoolean(entryInsets) ? sanitizeInsets(entryInsets) : AbstractLegend.DEFAULT_INSETS;
        return (T) this;
    }
    
    /**
     * Returns the legend's insets
     * @return Legend insets
     */
    public Insets insets(){
        return this._legendInsets;
    }
    
    /**
     * Defines the legend's insets
     * @param legendInsets Legend insets
     * @return Legend
     */
    public T insets(Insets legendInsets){
        this._legendInsets = ObjectConverter.toBoolean(legendInsets) ? sanitizeInsets(legendInsets) : AbstractLegend.DEFAULT_INSETS;
        return (T) this;
    }
    
    /**
     * Mutates and returns the given Insets. Any side that is not a Number is replaced by the
     * default value for that side.
     */
    private Insets sanitizeInsets(Insets legendInsets){
        
        legendInsets.top = legendInsets.top instanceof Number ? legendInsets.top : AbstractLegend.DEFAULT_INSETS.top;
        legendInsets.bottom = legendInsets.bottom instanceof Number ? legendInsets.bottom : AbstractLegend.DEFAULT_INSETS.bottom;
        legendInsets.left = legendInsets.left instanceof Number ? legendInsets.left : AbstractLegend.DEFAULT_INSETS.left;
        legendInsets.right = legendInsets.right instanceof Number ? legendInsets.right : AbstractLegend.DEFAULT_INSETS.right;
        
        return legendInsets;
    }
    
    /**
     * Returns true if applicable to traverse entries in reverse order
     * @return Reverse entry traversal
     */
    public boolean reverse(){
        return this._reverse;
    }
    
    /**
     * Returns the text used by the text flow to indicate truncated text. Defaults to '...'
     * @return Global label truncation text
     */
    public String labelTruncationText(){
        return this._labelTruncationText;
    }
    
    /**
     * Defines the text used by the text flow to indicate truncated text
     * @param labelTruncationText Global label truncation text
     * @return Legend
     */
    public T labelTruncationText(String labelTruncationText){
        this._labelTruncationText = labelTruncationText;
        return (T) this;
    }
    
    /**
     * Returns the legend's truncation indicator shape
     * @return Object containing the truncation indicator's configuration
     */
    public LegendTruncationIndicator truncationIndicator(){
        return _legendTruncationIndicator;
    }
    
    /**
     * Defines the legend's truncation indicator shape
     * @param legendTruncationIndicator Object containing the truncation indicator's configuration
     * @return Legend
     */
    public T truncationIndicator(LegendTruncationIndicator legendTruncationIndicator){
        this._legendTruncationIndicator = legendTruncationIndicator;
        return (T) this;
    }
    
    /**
     * reverse scale entry order
     * @param reverse True to reverse entry order
     * @return Legend
     */
    public T reverse(boolean reverse){
        this._reverse = reverse;
        return (T) this;
    }
    
    @Override
    public Object run(Object context, Object... args){
        // args[0] must be the composite Selector. An empty args array or another type throws
        // before anything is drawn.
        Selector compositeSelect = (Selector) args[0];
        this.legend(compositeSelect);
        return null;
    }
    
    /**
     * draws and adds a truncation indicator text at the horizontal middle point passed
     * in the gElement and can default to a set of dots ( ... ),
     * @param gSelection item to append truncation indicator to
     * @param titleVerticalShift title vertical shift
     * @param availableWidth available width witout the indicator size
     * @param availableHeight available height
     * @param textFlow textflow to Accommodate the text
     * @return
     */
    protected Selector addTruncationIndicator(Selector gSelection, double titleVerticalShift, double availableWidth, double availableHeight, TextFlow textFlow){
        
        // Horizontal centre of the area inside the legend insets. For example, width 100 with left
        // and right insets of 3 gives (100 - 6) / 2 + 3 = 50.
        double midHorizontalPoint = (this.size().getWidth() - ( insets().left.intValue() + insets().right.intValue())) / 2 + insets().left.intValue();
        Selector truncationSelector = gSelection.append("g").attr("class", "legendTruncationEntry");
        
        // The available box is widened by the entry insets on each axis before being passed to the
        // drawing overload.
        return this.addTruncationIndicator(truncationSelector, midHorizontalPoint, titleVerticalShift - insets().bottom.intValue() + 3, availableWidth + entryInsets().left.intValue() + entryInsets().right.intValue() , availableHeight + entryInsets().top.intValue() + entryInsets().bottom.intValue() - 3, textFlow, true);
    }
    
    /**
     * draws and adds a truncation indicator text at the horizontal middle point passed
     * in the gElement and can default to a set of dots ( ... ),
     * @param truncationSelector Selection to append the truncation indicator to
     * @param midHorizontalPoint the passed horizontal middle point
     * @param y the position in the y axis within the supplied selector
     * @param availableWidth available space without the indicator size
     * @param availableHeight available space without the indicator size
     * @param textFlow text flow instance used for wrapping
     */
    protected Selector addTruncationIndicator(Selector truncationSelector, double midHorizontalPoint, double y, double availableWidth, double availableHeight, TextFlow textFlow, boolean transform){
        Symbol truncationSymbol = this.getLegendTruncationIndicatorShapeSymbol();
        String truncationText = this.getLegendTruncationIndicatorText();
        double shapeWidth = 0;

        if (truncationSymbol != null) {
            Selector shape = truncationSelector.append("path").attr("class", "legendTruncationShape").attr("d", (ValueFunction)truncationSymbol);
            String shapeColor = this.getLegendTruncationIndicatorShapeColor();
            // Without a shape colour the fill is made fully transparent. A border colour, if set,
            // still draws the outline.
            if(ObjectConverter.toBoolean(shapeColor)){
                shape.style("fill", shapeColor);
            }else{
                shape.style("fill-opacity", 0);
            }
            String borderColor = this.getLegendTruncationIndicatorShapeBorderColor();
            if(ObjectConverter.toBoolean(borderColor)){
                shape.attr("stroke", borderColor);
            }
            RaveRect shapeBbox = shape.node().getBBox();
            shapeWidth = shapeBbox.width;
            // Shifts the shape right by half its measured width. The text below then starts after
            // the shape plus DEFAULT_LABEL_PADDING.
            shape.attr("transform", "translate(" + (shapeWidth / 2) + ",0)");

        }

        Selector text = truncationSelector.append("text").attr("class", "legendTruncationLabel").text(truncationText);

        textFlow.wrap(true);

        // Width left for the text is the available width minus the shape and 3 more pixels. The
        // int casts drop the fractional part.
        textFlow.extent((int)(availableWidth - shapeWidth - 3), (int)availableHeight);

        textFlow.flow(text);
        double textX = truncationSymbol != null ? AbstractLegend.DEFAULT_LABEL_PADDING + shapeWidth : 0;

        text.attr("text-anchor", "start")
                .attr("x", textX)
                .attr("dy", getTextDyPlacement(text.node()));
        text.selectAll("tspan").attr("x", textX).attr("width", null);
        // The first tspan loses its x and dy so it takes the position and dy set on the text
        // element. Later tspans keep the shared x.
        text.select("tspan").attr("x", null).attr("dy", null);

        RaveRect trunctationBBox = truncationSelector.node().getBBox();

        // Fit check on the whole group. Without a shape the indicator is dropped and null
        // returned. With a shape, the shape is removed and the text alone is measured again.
        if (trunctationBBox.height > availableHeight || trunctationBBox.width > availableWidth) {
            if (truncationSymbol == null) {
                truncationSelector.remove();
                return null;
            } else {
                truncationSelector.select("path").remove();
                trunctationBBox = truncationSelector.node().getBBox();
                if (trunctationBBox.height > availableHeight || trunctationBBox.width > availableWidth) {
                    truncationSelector.remove();
                    return null;
                }
                // With the shape gone, the text moves back to x = 0. The first tspan's x is
                // cleared again so it follows the text element.
                text.attr("x", 0);
                text.selectAll("tspan").attr("x", 0);
                text.select("tspan").attr("x", null);
            }
        }

        if (transform) {
            // The group is centred on midHorizontalPoint using the final box width, so this must
            // come after any shape removal above.
            truncationSelector.attr("transform", "translate(" + (midHorizontalPoint - trunctationBBox.width / 2) + "," + (y) + ")");
        }

        return truncationSelector;
    }
    
    protected Symbol getLegendTruncationIndicatorShapeSymbol(){
        Symbol shapeSymbol = null;
        // The symbol is built only when both an indicator and a shape are set. An unset shapeSize
        // uses DEFAULT_TRUNCATION_SHAPE_SIZE, 400.
        if( ObjectConverter.toBoolean(this._legendTruncationIndicator) && ObjectConverter.toBoolean(this._legendTruncationIndicator.shape) ){
            double size = ObjectConverter.toBoolean(this._legendTruncationIndicator.shapeSize) ? ObjectConverter.toDouble(this._legendTruncationIndicator.shapeSize) : AbstractLegend.DEFAULT_TRUNCATION_SHAPE_SIZE;
            if( this._legendTruncationIndicator.shape instanceof Symbol){
                shapeSymbol = ((Symbol)this._legendTruncationIndicator.shape).size(size);
            }else{
                // A shape that is not a Symbol is cast to String and used as the symbol type. Any
                // other type throws ClassCastException.
                shapeSymbol = Rave.svg.symbol().size(size).type((String) this._legendTruncationIndicator.shape);
            }
        }
        return shapeSymbol;
    }
    
    protected String getLegendTruncationIndicatorShapeColor(){
        String shapeColor = null;
        if( ObjectConverter.toBoolean(this._legendTruncationIndicator) && ObjectConverter.toBoolean(this._legendTruncationIndicator.shape) ){
            shapeColor = ObjectConverter.toBoolean( this._legendTruncationIndicator.shapeColor) ? Rave.rgb(this._legendTruncationIndicator.shapeColor).toString() : null;
        }
        return shapeColor;
    }
    
    protected String getLegendTruncationIndicatorShapeBorderColor(){
        String shapeBorderColor = null;
        if( ObjectConverter.toBoolean(this._legendTruncationIndicator) && ObjectConverter.toBoolean(this._legendTruncationIndicator.shape) ){
            shapeBorderColor = ObjectConverter.toBoolean(this._legendTruncationIndicator.shapeBorderColor) ? Rave.rgb(this._legendTruncationIndicator.shapeBorderColor).toString() : null;
        }
        return shapeBorderColor;
    }
    
    protected String getLegendTruncationIndicatorText(){
        String indicatorText = null;
        if( ObjectConverter.toBoolean(this._legendTruncationIndicator)){
            // With no indicator configured the text defaults to "...". With an indicator whose
            // text is unset the result is null, so no default text is used.
            indicatorText = ObjectConverter.toBoolean(this._legendTruncationIndicator.text) ? this._legendTruncationIndicator.text : null;
        }else{
            indicatorText = AbstractLegend.DEFAULT_TRUNCATION_TEXT;
        }
        return indicatorText;
    }
    
    protected Selector prepareLegendGroup(SceneNode context){
        Selector gSelection = Rave.select(context);
        // Removes any earlier legend group first, so a redraw replaces the legend rather than
        // stacking a second one.
        gSelection.selectAll(AbstractLegend.LEGEND_GROUP_CLASS_SELECTOR).remove();
        gSelection = gSelection.append("g").attr("class", "legendGroup");
        return gSelection;
    }
    
    /**
     * Returns the dy offset that vertically centres a text node by its tspan count. Fewer than two
     * children gives ".35em", exactly two gives "-0.0em", and above that the offset is (n * .7 -
     * .35) / 2 em, pulled upward. For example, 3 tspans give (2.1 - .35) / 2 = 0.875, so
     * "-0.875em".
     */
    protected String getTextDyPlacement(SceneNode node){
        /*
         * When centering text, you use an EM offset to shift the top of text. Multiply the number of lines by the offset and then divide by 2.
         *
         */
        int numChildren = node.getChildNodes().size();

        if (numChildren < 2)
            return AbstractLegend.EM_035;
        if (numChildren == 2)
            return "-0.0em";

        double spacing = (numChildren - 1) * 0.0;
        double dy = (numChildren * .7) - 0.35;

        double placement = (dy + spacing) / 2;

        return "-" + placement + "em";
    }
    
    protected Object getLabelFormat(){
        Object labelFormat = this._labelFormat;
        // With no format set, labels fall back to _IDENTITY_FN, which turns each datum into its
        // string form.
        if(labelFormat == null){
            labelFormat = _IDENTITY_FN;
        }
        return labelFormat;
    }
    
    protected Selector prepareLegendTitle(Selector gSelection, TextFlow textFlow){
        // Reset on every call, so getUsedSize reflects only the latest draw. It stays 0 when there
        // is no title or the title is dropped.
        this._spaceUsed = 0;
        if( ObjectConverter.toBoolean(this._title) ){
            Selector titleSelector = (Selector) gSelection.append("text").attr("class", "legendTitle").text(this._title).style(this._titleFontStyle);
            double vertical = this._legendInsets.top.intValue() + this._titleInsets.top.intValue() + this._legendInsets.bottom.intValue() + this._titleInsets.bottom.intValue();
            // Height left for the title after both legend and title top and bottom insets. With
            // all insets at 3 and a height of 100 this is 88.
            double availableHeight = this._size.getHeight() - vertical;
            double left = this._titleInsets.left.intValue() + this._legendInsets.left.intValue();
            double right = this._titleInsets.right.intValue() + this._legendInsets.right.intValue();
            double availableWidth;

            // The width subtracted depends on alignment. Start removes the title left inset and
            // both legend insets, so 100 - 6 - 3 = 91 with default insets. Middle removes only the
            // legend insets, giving 94. End removes the title right inset and both legend insets.
            if(START_ALIGN.equals(_titleAlignment)) {
                availableWidth = this._size.getWidth() - left - this._legendInsets.right.intValue();
            } else if (MIDDLE_ALIGN.equals(_titleAlignment)) {
                availableWidth = this._size.getWidth() - (this._legendInsets.left.intValue() + this._legendInsets.right.intValue());
            } else {
                availableWidth = this._size.getWidth() - right - this._legendInsets.left.intValue();
            }
            // Below MIN_TEXT_DIM on either axis the title is removed. The detached selector is
            // still returned rather than null.
            if (availableHeight <= MIN_TEXT_DIM || (availableWidth <= MIN_TEXT_DIM)){
                titleSelector.remove();
                return titleSelector;
            }
            textFlow.extent((int)availableWidth, (int)availableHeight);
            textFlow.flow(titleSelector);
            titleSelector.attr("dy", EM_07).attr("text-anchor", this._titleAlignment);

            RaveRect titleBbox  = titleSelector.node().getBBox();
            
            
            // On overflow the title is replaced by "...". If that fits, the space is recorded and
            // a separate centred "legendTruncationTitle" element is returned. Otherwise the title
            // is removed and _spaceUsed stays 0.
            if (titleBbox.height > availableHeight || titleBbox.width > availableWidth) {
                titleSelector.text("...");
                titleBbox = titleSelector.node().getBBox();
                if (titleBbox.height <= availableHeight  && titleBbox.width <= availableWidth) {
                    // A vertical legend records the title width plus left and right title insets.
                    // A horizontal one records the height plus top and bottom insets.
                    if (this._orient.equals("vertical")) {
                        this._spaceUsed = titleBbox.width + this._titleInsets.left.intValue() + this._titleInsets.right.intValue();
                    } else {
                        this._spaceUsed = titleBbox.height + this._titleInsets.top.intValue() + this._titleInsets.bottom.intValue();
                    }
                    titleSelector.remove();
                    Selector titleTruncationSelector = gSelection.append("text").attr("class", "legendTruncationTitle").text("...")
                            .attr("y", this._legendInsets.top.intValue() + this._titleInsets.top.intValue())
                            .attr("dy", EM_07)
                            .attr("text-anchor", "middle")
                            .attr("x", this._legendInsets.left.intValue() + this._titleInsets.left.intValue() + (availableWidth / 2));
                    return titleTruncationSelector;
                } else {
                    titleSelector.remove();
                }
            } else {
                if (this._orient.equals("vertical")) {
                    this._spaceUsed = titleBbox.width + this._titleInsets.left.intValue() + this._titleInsets.right.intValue();
                } else {
                    this._spaceUsed = titleBbox.height + this._titleInsets.top.intValue() + this._titleInsets.bottom.intValue();
                }

            }

            return titleSelector;
        }
        return null;
    }
    
    /**
     * Besides returning the shift, this sets the title's y attribute. Without a title the result
     * is the legend top plus bottom insets, 6 with defaults. With a 14 high title and default
     * insets it is 3 + 3 + 3 + 3 + 14 = 26.
     */
    protected double calculateTitleVerticalShift(Selector titleSelector){
        double titleHeight = 0.0;
        
        double top = this._legendInsets.top.intValue();
        double bottom = this._legendInsets.bottom.intValue();
        
        if(titleSelector != null){
            bottom += this._titleInsets.bottom.intValue();
            top += this._titleInsets.top.intValue();
            titleSelector.attr("y", top);
            SceneNode node  = titleSelector.node();
            RaveRect titleBBox = node.getBBox();
            titleHeight = titleBBox.height;
        }
        
        return top + bottom + titleHeight;
    }
    
    protected void alignTitleHorizontally(Selector titleSelector){
        if( titleSelector != null ){
            double x;
            double left = this._titleInsets.left.intValue() + this._legendInsets.left.intValue();
            double right = this._titleInsets.right.intValue() + this._legendInsets.right.intValue();

            if(START_ALIGN.equals(_titleAlignment)) {
                x = left;
            } else if (MIDDLE_ALIGN.equals(_titleAlignment)) {
                // Middle alignment here centres on the whole legend width and ignores insets.
                x = this._size.getWidth() / 2;
            } else {
                x = this._size.getWidth() - right;
            }
            titleSelector.attr("x", x);
            titleSelector.selectAll("tspan").attr("x", x).attr("width", null);
            titleSelector.select("tspan").attr("x", null).attr("dy", null);
        }
    }
    
    protected void alignTitleHorizontally(Selector titleSelector, double width){
        if( titleSelector != null ){
            
            double x;
            if(START_ALIGN.equals(_titleAlignment)) {
                x = this._titleInsets.left.intValue() + this._legendInsets.left.intValue();
            } else if (END_ALIGN.equals(_titleAlignment)) {
                // For end alignment, x stays at width while the spare space exceeds the combined
                // right insets. Otherwise it is pulled left by the shortfall. For example, size
                // 100, width 98 and insets of 6 give 98 + (2 - 6) = 94.
                double diff = this.size().getWidth() - width;
                if(diff > this._titleInsets.right.intValue() + this._legendInsets.right.intValue()){
                    x = width;
                }else{
                    x = width + (diff - (this._titleInsets.right.intValue() + this._legendInsets.right.intValue()));
                }
            } else {
                // Middle alignment centres on the given width, offset by the legend left inset.
                x = width / 2 + this._legendInsets.left.intValue();
            }
            
            titleSelector.attr("x", x);
            titleSelector.selectAll("tspan").attr("x", x).attr("width", null);
            titleSelector.select("tspan").attr("x", null).attr("dy", null);
        
        }
    }
    
    protected TextFlow createTextFlowComponent(){
        
        TextFlow textFlow = (TextFlow) Rave.capabilities.extension("textflow");
        
        // The truncation text is read when the flow is created, so a later labelTruncationText
        // call does not affect an existing flow.
        textFlow.wrap(true).spacing(1).truncate(true).dropTextOnFail(false).textTruncateIndicator(this.labelTruncationText());
        
        return textFlow;
    }
    
    protected void prepareLegendBounds(Selector gSelection){
        Selector legendBounds = gSelection.append("rect").attr("class", "legendBBox").attr("width", this._size.getWidth()).attr("height", this._size.getHeight());
        if(ObjectConverter.toBoolean(this._legendBorderColor)){
            legendBounds.attr("stroke", Rave.rgb(this._legendBorderColor).toString());
        }
        if(ObjectConverter.toBoolean(this._legendBackgroundColor)){
            legendBounds.style("fill", Rave.rgb(this._legendBackgroundColor).toString());
        }else{
            // With no background colour the bounds rect stays in place but has a transparent fill.
            legendBounds.style("fill-opacity", 0);
        }
    }
    
    protected List<Object> getDataFromScale(){
        // Tick sources are tried in order: ticksInRange, then ticks with the scale arguments, then
        // the domain. An empty list counts as missing and falls through to the next source.
        if( this._scale == null ){
            return null;
        }
        
        List<Object> ticksData = null;
        if( this._scale.ticksInRange != null){
            ticksData = this._scale.ticksInRange.ticksInRange();
        }
        
        if( (ticksData == null || ticksData.size() == 0) && this._scale.ticks != null){
            ticksData = (List<Object>) this._scale.ticks.getValue(this._scaleArguments);
        }
        
        if( (ticksData == null || ticksData.size() == 0) ){
            ticksData = (List<Object>) this._scale.domain();
        }

        return ticksData;
    }
    
    protected List<Object> getData(){
        // Explicit data values take precedence over the scale, even when empty. The scale is
        // consulted only when they are null.
        List<Object> ticksData = (List<Object>) this._dataValues;

        if(ticksData == null){
            ticksData = getDataFromScale();
        }
        
        // Fewer than minDataLen values yields null. Values are copied into a new list, so
        // reversing never reorders the caller's list or the scale's ticks.
        if(ticksData != null && ticksData.size() >= this._minDataLen){
            ArrayEx<Object> ticksDataClone = new ArrayEx<Object>();
            for(int i = 0; i < ticksData.size(); i++){
                ticksDataClone.add(ticksData.get(i));
            }
            if(this._reverse){
                ticksDataClone.reverse();
            }
            return ticksDataClone;
        }
        return null;
    }

    public abstract void legend(Selector compositeSelect);

    /**
     * Additional entries into the legend.
     * @param label The name of the label.
     */
    public ExtraLegendEntry extraEntry(Object label) {
        ExtraLegendEntry ele = new ExtraLegendEntry();
        // A null or whitespace-only label still returns an entry, but it is not registered. A
        // repeated label replaces the earlier entry under that key.
        if (label != null) {
            String extraEntryLabel = label.toString();
            if (extraEntryLabel.replaceAll("\\s+","").length() > 0) {
                _extraLegendEntries.set(extraEntryLabel, ele);
            }
        }
        return (ele);
    }

    /**
     * Clears the extra legend entries in the current instance
     */
    public void clearExtraLegendEntries() {
        // Removes every registered key one by one, leaving the same map instance empty.
        List<String> extraEntryKeys = _extraLegendEntries.keys();
        for (String key : extraEntryKeys) {
            _extraLegendEntries.remove(key);
        }
    }

    /**
     * Returns the current size of the legend.
     * @return
     */
    public double getUsedSize(){
        // A vertical legend adds the left and right legend insets to the recorded title space. A
        // horizontal one adds top and bottom. Both add a fixed 2.0.
        if(this._orient.equals(AbstractLegend.VERTICAL_ORIENT)){
            return this._spaceUsed + this._legendInsets.left.intValue() + this._legendInsets.right.intValue() + 2.0;
        }else{
            return this._spaceUsed + this._legendInsets.top.intValue() + this._legendInsets.bottom.intValue() + 2.0;
        }
    }
}
