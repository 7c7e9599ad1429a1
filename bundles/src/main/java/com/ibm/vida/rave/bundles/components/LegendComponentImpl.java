package com.ibm.vida.rave.bundles.components;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.rave.codegenerator.annotations.SwiftMethodOverload;
import com.ibm.vida.rave.bundles.component.LegendComponent;
import com.ibm.vida.rave.bundles.utilities.FontPropertyParser;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.geom.Dim;
import com.ibm.vida.rave.core.geom.Insets;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.scales.AbstractScale;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.ext.legend.AbstractLegend;
import com.ibm.vida.rave.ext.legend.RaveLegend;
import com.ibm.vida.rave.ext.legend.continuous.ContinuousLegend;
import com.ibm.vida.rave.ext.legend.swatch.SwatchLegend;
import com.ibm.vida.rave.ext.text.nativeImpl.FontChecker;
import com.ibm.vida.rave.library.palette.Palette;

import java.util.List;

/**
 * Represents a Legend Component
 */
public class LegendComponentImpl extends BundleComponentImpl<LegendComponentImpl>
                                 implements LegendComponent {
    
    // legend attributes
    private boolean _visible = true;
    private Dim _size = null;
    private Palette _colorPalette = null;
    public static final String TOP = "top";
    public static final String BOTTOM = "bottom"; 
    public static final String LEFT = "left"; 
    public static final String RIGHT = "right"; 
    private String _orient = "horizontal"; 
    private double _swatchSize = 256.0; // fixed swatch size, used unless a swatch size function is set
    private ValueFunction<Object, Object> _swatchSizeFunc = null;
    // This scale is used only if _swatchSizeFunc is defined
    private AbstractScale<?, ?> _scale = null;  
    private String _shape = "square";
    private String _title = null;
    private OMap<String, Object> _titleStyle = new OMap<String, Object>();
    private OMap<String, Object> _entryStyle = new OMap<String, Object>();
    private ValueFunction<Object, String> _labelFormat = null;

    // legend component attributes
    private SwatchLegend _swatchLegend = null;
    private ContinuousLegend _continuousLegend = null;
    private String _legendType = null;  // the type of legend (ContinuousLegend, SwatchLegend)
    
    // orientation values
    @InlineStringConstant
    static final String HORIZONTAL = "horizontal";
    @InlineStringConstant
    static final String VERTICAL = "vertical";
    
    /**
     * Marks a dimension that the legend sizes itself rather than taking a fixed value.
     */
    public static final double ADJUSTABLE = -1.0;
    private static final double BAR_THINKNESS = 16.0;
    private static final double SWATCH_SIZE = 16.0;
    
    /**
     * Creates a legend component.
     */
    public LegendComponentImpl() {
    } 
    
    /**
     * @return The string value of "LegendComponent"
     */
    @Override
    public String type() {
        return "LegendComponent";
    }
    
    /**
     * @param container The parent selector that contains the legend
     */
    @Override
    protected void execute(Selector container){
        
        // The legend objects are created on first need and reused on later calls. Only the one
        // matching the current palette or swatch function is built, so the other field can stay
        // null.
        if (_colorPalette != null) {
            if ("continuous".equals(_colorPalette.getType())) { //$NON-NLS-1$
                if (_continuousLegend == null) {
                    _continuousLegend = ((RaveLegend) Rave.capabilities
                        .extension("legend")).continuous(); //$NON-NLS-1$
                }
                _legendType = "ContinuousLegend"; //$NON-NLS-1$
            } else { // categorical palette
                if (_swatchLegend == null) {
                    _swatchLegend = ((RaveLegend) Rave.capabilities
                        .extension("legend")).swatch(); //$NON-NLS-1$
                }
                _legendType = "SwatchLegend"; //$NON-NLS-1$
            }
        }
        else if (_swatchSizeFunc != null) {
            if (_swatchLegend == null) {
                _swatchLegend = ((RaveLegend) Rave.capabilities
                    .extension("legend")).swatch(); //$NON-NLS-1$
            }
            _legendType = "SwatchLegend"; //$NON-NLS-1$
        }
        else {
            _legendType = null;
        }                


        // The legend type is already set before preExecute is called, so legend() and legendType()
        // reflect this call's palette or swatch function by then.
        preExecute();

        // Create legend bind the data to the legend
        if (_visible && (_colorPalette != null || _swatchSizeFunc != null)
            && _size != null && (!(_size.getWidth() <= 0) && !(_size.getHeight() <= 0))) {
  
            // get font checker if it's registered
            final FontChecker fontChecker = (FontChecker)Rave.capabilities.extension("fontchecker"); 

            // This repeats the type test from above, so _continuousLegend was created there and is
            // non-null here.
            if (_colorPalette != null && "continuous".equals(_colorPalette.getType())) { //$NON-NLS-1$
                // create continuous gradient legend
                _continuousLegend
                    .shapeRectSize(HORIZONTAL.equals(_orient) ? new Dim(ADJUSTABLE, BAR_THINKNESS) : new Dim(BAR_THINKNESS, ADJUSTABLE))
                    .size(_size)
                    .scale(_colorPalette.getScale())
                    .orient(_orient)
                    .title(_title)
                    .titleFill((String)(_titleStyle.get("fill")))
                    .titleFontSize((String)(_titleStyle.get("font-size")))
                    .titleFontFamily((String)(_titleStyle.get("font-family")))
                    .titleAlignment("start")
                    .labelFormat(_labelFormat)
                    .entryFontStyle(_entryStyle);
                // The font checker is applied inside the node the legend returns, to both its
                // labels and its title.
                Selector legendNode = container.call(_continuousLegend);

                if (fontChecker != null) {
                    legendNode.selectAll(".legendLabel").call(fontChecker); //$NON-NLS-1$
                    legendNode.selectAll(".legendTitle").call(fontChecker); //$NON-NLS-1$
                }
            }  else { // discrete legend
                // Only the bottom inset is set, which leaves a 5 unit gap below the swatch legend
                // title.
                Insets insets = new Insets();
                insets.bottom = 5;
                 
                // Holds either the fixed double or the size function, since swatchSize on the
                // legend takes either.
                Object swatchSize = _swatchSize;
                
                AbstractScale<Object, Object> scale = null;
                ValueFunction<Object, String> labelFormatter = _labelFormat;
                // The size function is used only when a scale was also given. Without a scale the
                // fixed size applies.
                if (_swatchSizeFunc != null && _scale != null) {
                    swatchSize = _swatchSizeFunc;
                    scale = (AbstractScale<Object, Object>)_scale;
                }
                // A palette's scale replaces any scale chosen above, including the one paired with
                // a swatch size function.
                if (_colorPalette != null) {
                    scale = _colorPalette.getScale();
                    List<Object> originalDomain = _colorPalette.originalDomain();
                    if (originalDomain != null) {
                        // Restores the palette's original domain so the entries follow that order
                        // and set.
                        scale.domain(originalDomain);
                        final ValueFunction<Object, String> labelAccessor = _colorPalette.originalDomainLabelAccessor();
                        if (_labelFormat != null) {
                            // The formatter reads self._labelFormat on each call, so it uses
                            // whatever formatter is set at that time.
                            final LegendComponentImpl self = this;
                            labelFormatter = new ValueFunction<Object, String>() {
                                @Override
                                @SwiftMethodOverload(skipParameters=1)
                                public String getValue(Object context, Object data, int index,
                                        int groupIndex) {
                                    
                                    // The user formatter receives the label from the palette's
                                    // accessor, not the raw datum. If the accessor maps a datum to
                                    // "North", the formatter is given "North".
                                    return self._labelFormat.getValue(context, labelAccessor.getValue(context, data, index, groupIndex),
                                            index, groupIndex);                      
                                }
                            };
                        }
                        else {
                            // With no user formatter, the accessor's labels are shown as they are.
                            labelFormatter = labelAccessor;
                        }
                    }
                }
                
                _swatchLegend
                    .labelPadding(8)
                    .size(_size)
                    .scale(scale)
                    .orient(_orient)
                    .swatchSize(swatchSize)
                    .shape(_shape)
                    .title(_title)
                    .titleFill((String)(_titleStyle.get("fill")))
                    .titleFontSize((String)(_titleStyle.get("font-size")))
                    .titleFontFamily((String)(_titleStyle.get("font-family")))
                    .titleAlignment("start")
                    .labelFormat(labelFormatter)
                    .titleInsets(insets)
                    .entryFontStyle(_entryStyle);
                Selector legendNode = container.call(_swatchLegend);

                if (fontChecker != null) {
                    legendNode.selectAll(".legendLabel").call(fontChecker); //$NON-NLS-1$
                    legendNode.selectAll(".legendTitle").call(fontChecker); //$NON-NLS-1$
                }
                
            }
        } else {
            // Removes every child of the container, so a hidden, unsized or empty legend leaves
            // nothing from an earlier render behind.
            container.selectAll("*").remove(); //$NON-NLS-1$
        }
    }

    /**
   * @return the AbstractLegend instance based on palette's type
   */
    @Override
    public final AbstractLegend<?> legend() {
        // Returns null before the first execute and whenever the last execute had neither a
        // palette nor a swatch size function.
        if ("ContinuousLegend".equals(_legendType))
            return _continuousLegend;
        else if ("SwatchLegend".equals(_legendType))
            return _swatchLegend;
        else
            return null;
   }
    
    /**
     * @return the legend type
     */
    @Override
    public final String legendType() {
        return _legendType;
    }
    
    /**
     * @param visible Determine whether or not the legend should be visible.
     * 
     * @return <code>LegendComponent</code>
     */
    public LegendComponentImpl visible(boolean visible) {
        _visible = visible;
        return this;
    }
    
    /**
     * @return Whether or not the legend should be visible.
     */
    public final boolean isVisible() {
        return _visible;
    }
    


    /**
     * @param size The size of the legend
     * @return The instance of the <code>LegendComponent</code>
     */
    public LegendComponentImpl size(Dim size) {
    _size = size;
        return this;
    }
        
    /**
     * @param colorPalette The color palette shown by the legend
     * @return The instance of the <code>LegendComponent</code>
     */
    public LegendComponentImpl colorPalette(Palette colorPalette) {
        _colorPalette = colorPalette;
        return this;
    }
    
    /**
     * @param orient The orientation of the legend
     * <p>The values are: </p>
     * <ul> 
     * <li>vertical</li>
     * <li>horizontal</li>
     * </ul>
     * <p>Invalid values are ignored</p>
     * @return The instance of the <code>LegendComponent</code>
     */
    public final LegendComponentImpl orient(String orient) {
        // Only exact, case-sensitive "horizontal" or "vertical" is accepted. Anything else keeps
        // the current orientation.
        if (HORIZONTAL.equals(orient) || VERTICAL.equals(orient))
        _orient = orient;
        return this;
    }

    /**
     * @param position The position of the legend. "top" and "bottom" give a horizontal
     * legend, any other value a vertical one.
     * @return The instance of the <code>LegendComponent</code>
     */
    public LegendComponentImpl position(String position) {
        return orient(orientationOf(position));
    }
    
    /**
     * "top" and "bottom" give horizontal. Every other value, including null, gives vertical.
     */
    static public String orientationOf(String position){
        if (TOP.equals(position) || BOTTOM.equals(position)){
            return HORIZONTAL;
        }
        else {
            return VERTICAL;
        }
    }
    
    /**
     * @param swatchSize Sets the size of legend swatches in pixels. Negative values are ignored.
     * @return The LegendComponent instance
     */
    @Override
    public final LegendComponent swatchSize(double swatchSize) {

        // Negative values are ignored, and so is NaN, because NaN >= 0 is false.
        if (swatchSize >= 0 && Double.valueOf(swatchSize) != null) {
        _swatchSize = swatchSize;
        }
        
        return this;
    }

    @Override
    public LegendComponent scale(AbstractScale<?, ?> scale) {
        _scale = scale;
        return this;
    }
    
    
     /**
    * @param swatchSize The swatch size as a function of legend data. Null values are ignored.
    * @return The LegendComponent instance
     */
    @Override
    public final LegendComponent swatchSize(ValueFunction<Object, Object> swatchSize) {
        // Because null is ignored, a size function cannot be cleared through this method once it
        // is set.
        if (swatchSize != null) 
            _swatchSizeFunc = swatchSize;
        
        return this;
    }
        
    
    /**
     * @param shape The symbol used in swatch legend.
     * @return The LegendComponent instance
     *  
     */
    @Override
    public final LegendComponent shape(String shape) {
        _shape = shape;
        return this;
    }
    
    /**
     * @param title The title of the legend; empty titles are treated as no title
     * @return The LegendComponent instance
     */
    @Override
    public LegendComponent title(String title) {
        // An empty string is stored as null, so the legends receive no title rather than an empty
        // one.
        _title = (title == null || title.length() <= 0) ? null : title;
        return this;
    }
  
    /**
     * @param titleFill The Legend title fill.
     * @return The LegendComponent
     */
    @Override
    public LegendComponent titleFill(String titleFill) {
        // Sets one key in the current title style. titleFont replaces the whole map, so call it
        // before titleFill, titleFontSize or titleFontFamily.
        _titleStyle.put("fill", titleFill);
        return this;
    }

    /**
     * @param titleFontSize The size of the title, such as "10pt"
     * @return The LegendComponent 
     */
    @Override
    public LegendComponent titleFontSize(String titleFontSize) {
        _titleStyle.put("font-size", titleFontSize);
        return this;
    }

    /**
     * @param titleFontFamily The name or names of the fonts to render the legend
     * title. For example: "DejaVu Sans, Arial"
     * @return The LegendComponent
     */
    @Override
    public LegendComponent titleFontFamily(String titleFontFamily) {
        _titleStyle.put("font-family", titleFontFamily);
        return this;
    }

    /**
     * @param labelFormat The Formatter function for entry labels
     * @return The LegendComponent
     */
    @Override
    public LegendComponent labelFormat(ValueFunction<Object, String> labelFormat) {
        _labelFormat = labelFormat;
        return this;
    }

    /**
     * @param titleFontStyle The legend title font name, such as "bold 10pt Arial"
     * @return The LegendComponent 
     */
    @Override
    public LegendComponent titleFont(String titleFontStyle) {
        // Replaces the whole title style map and discards any fill, size or family set earlier.
        _titleStyle = FontPropertyParser.parseCSSFont(titleFontStyle);
        return this;
    }
 
    /**
     * @param entryFontStyle The entry font name, such as "bold 10pt Arial"
     * @return The LegendComponent
     */
    @Override
    public LegendComponent entryFont(String entryFontStyle) {
        // Replaces the whole entry style map passed to both legend types.
        _entryStyle = FontPropertyParser.parseCSSFont(entryFontStyle);
        return this;
    }
    
    /**
     * Call this only after execute has created the legend that matches the palette, because
     * otherwise the field read here is null. A used size of 40 returns 42, which leaves a 2 unit
     * gap before the graphic.
     */
    public double getSpaceUsed() {
        if ((_colorPalette != null && "continuous".equals(_colorPalette.getType()))) //$NON-NLS-1$
            return _continuousLegend.getUsedSize() + 2; // adds space between the legend and the graphic
            else
            return _swatchLegend.getUsedSize() + 2; // adds space between the legend and the graphic
    }
}
