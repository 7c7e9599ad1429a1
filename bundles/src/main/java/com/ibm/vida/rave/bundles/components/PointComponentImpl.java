/*
 * Draws one data series as symbol shapes and text labels, each in its own element layer and label
 * layer inside a scene group. execute reuses or creates those layers and binds _data by key. It
 * then drives the new, existing and leaving nodes through value functions built from the
 * configured accessors, scales, bounds and effect. The position helpers independent, dependent and
 * dependentZero feed pointTransform, positionX and positionY, and finalSize feeds both the symbol
 * area and the label offsets. calculateLabelSpillOver is a separate measuring pass: it draws
 * hidden labels in a temporary group to find how far they reach past the dependent range. Every
 * setting lives in a field set through a chainable setter, so it must be set before execute runs.
 */
package com.ibm.vida.rave.bundles.components;

import com.ibm.vida.rave.bundles.component.PointComponent;
import com.ibm.vida.rave.bundles.utilities.BundleLabelDropper;
import com.ibm.vida.rave.bundles.utilities.ColorUtil;
import com.ibm.vida.rave.bundles.utilities.LabelStyleUtil;
import com.ibm.vida.rave.bundles.utilities.PathUtils;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.css.CSSSize;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.geom.Dim;
import com.ibm.vida.rave.core.geom.RaveRect;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.internal.css.CSSUtil;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scales.AbstractScale;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.CallbackFunction;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.core.svg.Symbol;
import com.ibm.vida.rave.ext.text.nativeImpl.FontChecker;
import com.ibm.vida.rave.ext.text.wrap.TextFlow;
import com.ibm.vida.rave.library.framework.internal.CSSConverter;
import com.ibm.vida.rave.library.framework.internal.CoordinateScaleImpl;
import com.ibm.vida.rave.library.palette.Palette;
import com.ibm.vida.rave.library.property.CommonPropertyConstants;

import java.util.List;

/**
 * Both data joins, for shapes and for labels, use getKey(), so nodes are matched to data by key
 * rather than by array index.
 */
public class PointComponentImpl extends KeyedBundleComponentImpl<PointComponentImpl> implements PointComponent {
    
    // data
    private Object[] _data = null;
    
    // Independent Axis Configuration
    private SingleValueFunction<Object, Object> _independentAccessor = null; // Domain data
    /**
     * With an independent accessor but no scale, the accessor value is used as a pixel coordinate
     * as it stands. With no accessor, every point sits on the middle of _bounds along this axis.
     */
    private CoordinateScaleImpl _independentScale = null;
    
    // Dependent Axis Configuration
    private SingleValueFunction<Object, Object> _dependentAccessor = null; // Range data
    /**
     * Follows the same rules as _independentScale. Its range also limits the label spill-over
     * measurement, and isLinear() decides whether the base effects can start at zero.
     */
    private CoordinateScaleImpl _dependentScale = null;
    
    // Color Configuration
    private Palette _colorPalette = null;
    
    // Size Configuration
    private SingleValueFunction<Object, Object> _sizeAccessor = null;
    /**
     * Used only together with _sizeAccessor. A datum whose size value is null keeps _defaultSize.
     */
    private AbstractScale<?, ?> _sizeScale = null;
    
    // Label Configuration
    private SingleValueFunction<Object, Object> _labelAccessor = null;
    /**
     * Gets the accessor value rather than the datum, and is skipped for null values, which stay
     * null.
     */
    private ValueFunction<Object, String> _labelFormatter = null;
    /**
     * Starts empty. labelFont may replace it with null, which calculateLabelSpillOver checks
     * before use.
     */
    private OMap<String, Object> _labelFontStyle = new OMap<String, Object>();
    
    // Location Configuration
    private RectStruct _bounds = null;
    /**
     * When true, the dependent value becomes the x coordinate and the independent value becomes y,
     * for shapes, labels and spill-over measurement.
     */
    private boolean _transpose = false;
    
    // Element Size
    private double _defaultSize = 400;
    
    // Element Shape configuration
    /**
     * A symbol type to be rendered in place of each data point. If not
     * configured, no element shapes are rendered.
     */
    private String _symbol = null;
    /**
     * Holds the value _symbol had before the last symbol() call. A difference between the two
     * makes execute fade shapes out and in rather than reshape them.
     */
    private String _prevSymbol = null;
    /**
     * Labels are drawn only when this is true and a label accessor is set. Otherwise execute
     * removes existing label text.
     */
    private boolean _itemLabel = true;
    /**
     * Passed as the argument when the label dropper is called on the label transition.
     */
    private boolean _itemOverlap = true;
    /**
     * Turns on TextFlow wrapping and truncation plus the per-line dy adjustment in execute.
     */
    private boolean _labelWrap = false;
    /**
     * Reconfigured with _bounds on each render before it runs over the labels.
     */
    private final BundleLabelDropper _dropOverlap;
    /**
     * "fromBase" starts new shapes and labels at the dependent zero line, and "grow" starts new
     * shapes at size 0. "growfromBase" does both, and any other value starts them at their final
     * place and size.
     */
    private String _effect = null;
    /**
     * The width and colour are both handed to updateBorder on the shape transition. A null value
     * is passed through as is.
     */
    private String _borderWidth = null;
    private String _borderColor = null;
    /**
     * If the group given to execute already carries the element class, that group serves as both
     * layers and these child groups are not created.
     */
    private String _labelLayerClass = "element-label-group";
    private String _elementLayerClass = "element-group";
    /**
     * Returns one of the LABEL_POSITION_* codes for each datum. When it is null, labels are
     * middle-anchored with a 0.3em dy and no dx.
     */
    private ValueFunction<Object, Integer> _itemLabelPosition = null;
    /**
     * Applied as stroke-dasharray on the shape transition, per datum.
     */
    private ValueFunction<Object, Object> _strokeDashStyle = null;
    
    /**
     * When true, centred labels on a coloured element get a colour that contrasts with the element
     * fill.
     */
    private boolean _labelContrast = false;
    private boolean _labelShadow = false;
    
    /**
     * Built with the component id and reconfigured on each render with font, fill and shadow
     * before it is called on the labels.
     */
    private LabelStyleUtil _labelStyleUtil;
    
    /**
     * Configured once in the constructor. Only its truncate flag and per-label extent change per
     * render.
     */
    private TextFlow _textFlow;
    
    /**
     * Pixels by which labels reach past the dependent range, as last found by
     * calculateLabelSpillOver, with 4px of padding added when it is above zero.
     */
    private double _labelSpillOver;
    
    /**
     * Pixel height of one line of label text. It is measured during rendering and reused for the
     * wrap extent and the dy of wrapped lines.
     */
    private double _labelHeight;
    
    /**
     * Codes that _itemLabelPosition returns. Codes outside 0 to 5 fall back to a middle anchor and
     * to the default dx and dy.
     */
    public final static int LABEL_POSITION_TOP          = 0;
    public final static int LABEL_POSITION_CENTER       = 1;
    public final static int LABEL_POSITION_BOTTOM       = 2;
    public final static int LABEL_POSITION_LEFT         = 3;
    public final static int LABEL_POSITION_RIGHT        = 4;
    public final static int LABEL_POSITION_TOP_RIGHT    = 5;
    
    /**
     * Line spacing factor handed to TextFlow for wrapped labels.
     */
    private final static double TEXTFLOW_SPACING = 1.2;
    
    /**
     * Sets up the label helpers and makes sure the two custom symbol types used here are
     * registered. It also fetches the textflow extension and casts it to TextFlow.
     */
    public PointComponentImpl(String id) { 
        _labelStyleUtil = new LabelStyleUtil(id);
        _labelSpillOver = 0;
        _labelHeight = 0;
        // Symbol types are registered on the shared Rave.svg object, so each is created only if it
        // is absent and building more components does not register it twice.
        if (!Rave.svg.symbolTypes.contains("donutPlus")) {
            Rave.svg.symbolCreator("donutPlus", CommonPropertyConstants.DONUT_PLUS);
        }
        if (!Rave.svg.symbolTypes.contains("donut-thin")) {
            Rave.svg.symbolCreator("donut-thin", CommonPropertyConstants.DONUT_THIN);
        }
        _dropOverlap = new BundleLabelDropper();
        
        // TextFlow scene object.  The extents will be set when we know the size and position of
        // the data points.
        _textFlow = ((TextFlow)Rave.capabilities.extension("textflow"))
            .spacing(TEXTFLOW_SPACING)
            .truncationMinChars(1)
            .wrap(true)
            .textTruncateIndicator("...");
    }
    
    @Override
    public String type() { return "PointComponent"; }
    

    /**
     * Draws the labels hidden in a throwaway group and measures how far past the dependent range
     * they reach, so the caller can reserve that much space. The result is 0 when labels are off
     * or when the label accessor, the position function or the dependent scale is missing. For
     * example, with no transpose, a range of [0,300], a top label at y=10 and a line height of 14,
     * it gets 0-(10-14)=4, then 8 after padding.
     */
    public double calculateLabelSpillOver(Selector g) {
        
        // Reset first so a value from an earlier call cannot carry over when labels are now off.
        _labelSpillOver = 0;
        
        if (!_itemLabel || _labelAccessor == null || _itemLabelPosition == null || _dependentScale == null) {
            return _labelSpillOver;
        }
        
        // The temporary group is removed at the end, so the hidden measuring text never stays in
        // the scene.
        Selector dummyGroup = g.append("g");
        
        // Uses the same key function as execute so the measured labels match the ones that will be
        // drawn.
        Selector labelSelector = dummyGroup.selectAll(".element-label").data(_data, getKey());
        
        // Render the data as text to determine whether they will fit
        labelSelector.enter().append("text")
            .attr("visibility", "hidden").attr("class", "element-label").text(labelFormatter()).attr("x", positionX(false))
            .attr("y", positionY(false)).attr("dy", getYOffset()).attr("dx", getXOffset())
            .style("text-anchor", getAnchor());
        
        // TBD: Incorporate option for setting text y to use either label position or scale position
        // TBD: Use font style as sibling to enter update and exit
        if (_labelFontStyle != null) {
            // Font style changes the measured boxes, so it is applied before the each() pass
            // below.
            labelSelector.style(_labelFontStyle);
        }
        
        // Only the first and last range values are read. min and max make the check work for
        // inverted ranges such as [300,0], which are common for a y axis.
        List<?> range = _dependentScale.scale().range();
        final double range0 = ObjectConverter.toDouble(range.get(0));
        final double range1 = ObjectConverter.toDouble(range.get(range.size()-1));
        final double startRange = Math.min(range0,range1);
        final double endRange = Math.max(range0,range1);
        
        // Cleared so the height is measured again from this pass's labels.
        _labelHeight = 0;
        
        // Captured so the anonymous callbacks below can reach the private fields.
        final PointComponentImpl self = this;
        labelSelector.each(new CallbackFunction<SceneNode>() {
            public void run(SceneNode context, Object data, int index, int groupIndex) {

                // Looked up per datum, so labels in one series can have different positions.
                int position = self._itemLabelPosition.getValue(context, data, index, groupIndex);
                
                // Centred labels sit on the marker itself and cannot reach past the axis range.
                if (position == LABEL_POSITION_CENTER) {
                    // Skip for labels placed in the center of the marker
                    return;
                }
                
                // TBD: Label Height is included in the range, but - label width is not
                RaveRect bbox;
                
                // When transposed, labels extend along x, so each node's own box width is used. A
                // top label spills past the high end and a bottom label past the low end.
                if (self._transpose) {
                    bbox = Rave.util.getBBox(context);
                    double x = 0;
                    x = ObjectConverter.toDouble(self.positionX(false).getValue(context, data, index, groupIndex));
                    if (position == LABEL_POSITION_TOP) {
                        // The compare includes the spill found so far, so the field keeps the
                        // largest spill. For example, with endRange 300, x=290 and a width of 30,
                        // the spill becomes 20.
                        if (endRange + self._labelSpillOver < x + bbox.width ) {
                            self._labelSpillOver = (x + bbox.width) - endRange;
                        }
                    } else if (position == LABEL_POSITION_BOTTOM) {
                        if (startRange - self._labelSpillOver > x - bbox.width) {
                            self._labelSpillOver = startRange - (x - bbox.width);
                        }
                    }
                } else {
                    double y = 0;
                    y = ObjectConverter.toDouble(self.positionY(false).getValue(context, data, index, groupIndex));
                    // Measured once from the first label that is not centred, and then used for
                    // every label on the assumption that all labels share one line height.
                    if (self._labelHeight == 0) {
                        bbox = Rave.util.getBBox(context);
                        self._labelHeight = bbox.height;
                    }
                    if (position == LABEL_POSITION_TOP) {
                        // A top label's upper edge is y minus the height. The spill grows only
                        // when that edge passes startRange by more than the spill already found.
                        if (startRange - self._labelSpillOver > y - self._labelHeight) {
                            self._labelSpillOver = startRange - (y - self._labelHeight);
                        }
                    } else if (position == LABEL_POSITION_BOTTOM) {
                        // A bottom label's lower edge is y plus the height, compared against the
                        // high end of the range.
                        if (endRange + self._labelSpillOver < y + self._labelHeight) {
                            self._labelSpillOver = (y + self._labelHeight) - endRange;
                        }
                    }
                }
            }
        });
        
        // Removing the group also removes the hidden text nodes created for measuring.
        dummyGroup.remove();
        // Padding is added only when something spills, so a spill-free layout still returns
        // exactly 0.
        if (_labelSpillOver > 0) {
            _labelSpillOver += 4;
        }
        return _labelSpillOver;
    }
    

    /**
     * Draws in a fixed order: the layer groups first, then the early exit, then shapes, then
     * labels. The labels read _labelHeight and the position functions, which depend on the same
     * fields as the shapes.
     */
    @Override
    protected void execute(Selector g) {
        
        preExecute();
        
        // ------------------ Pre-condition checks ---------------------
        //
        // Ensure that we are not dealing with a top-level renderer group. If so,
        // make room for style-able groups for shapes and labels. If these
        // sub-groups already exist we will reuse them.
        Selector elementGroupSelector = g.selectAll("." + _elementLayerClass);
        Selector labelGroupSelector = g.selectAll("." + _labelLayerClass);

        // When g is itself the element layer, shapes and labels share g. Clearing shapes below
        // then removes every child of g, labels included.
        if (g.classed(_elementLayerClass)){   
            elementGroupSelector = g;
            labelGroupSelector = g;
        }
        else {
            // The layer groups are created only when missing, so repeated renders reuse the
            // existing nodes and their transitions start from the current positions.
            if (elementGroupSelector.size() == 0) {  
                elementGroupSelector = g.append("g").attr("class", _elementLayerClass); 
            }
            if (labelGroupSelector.size() == 0) {  
                labelGroupSelector = g.append("g").attr("class", _labelLayerClass); 
            }  
        }
        
        // If there is no data to render or if there is never going to be data
        // to render, clear and exit.
        if ( _data == null || (_bounds == null && (_independentAccessor == null || _independentScale == null || _dependentAccessor == null || _dependentScale == null) ) ) {
            
            // Reached when there is no data, or when there are no bounds and one axis lacks either
            // its accessor or its scale. Both layers are emptied so stale marks do not stay.
            elementGroupSelector.selectAll("*").remove();
            labelGroupSelector.selectAll("*").remove();
            
            return;
        }
        
        // Captured for the anonymous value functions created during this render.
        final PointComponentImpl self = this;
        
        // The enter transform may start on the dependent zero line, depending on _effect. The
        // final transform always uses the real data position.
        final ValueFunction<Object, String> enterTransform = pointTransform(true);
        final ValueFunction<Object, String> finalTransform = pointTransform(false);
        
        // Shape rendering options
        if (_symbol == null) {
            
            // We remove item shape elements that will not be rendered in the current configuration. 
            elementGroupSelector.selectAll("*").remove();
            
        } else { // Custom Shape
            
            // This one Symbol is re-sized before each use: size 0 for leaving paths, the enter
            // size for new paths, and the final size for the transition.
            final Symbol symbol = new Symbol().type(_symbol);
            
            // Create a selector for element shape elements, reusing the existing elements.
            final Selector pathShapes = elementGroupSelector.selectAll("path.element-shape").data(_data, getKey());
            
            // TBD: Experiment with exit times on data shape elements
            pathShapes.exit().attr("d", symbol.size(0)).remove();
            
            // New paths take the palette colour for both fill and stroke, with a 0px stroke width,
            // until updateBorder sets the border on the transition.
            final ValueFunction<Object, Object> fillStyle = symbolFill();
            
            // If this is a new shape selection, add an element. Symbols are animated into place
            pathShapes.enter().append("path").attr("class", "element-shape")
                .attr("transform", enterTransform).attr("d", symbol.size(enterSize(_defaultSize)))
                .style("fill", fillStyle).style("stroke", fillStyle).style("stroke-width", "0px");

            // Animate any transform or symbol shape changes
            Selection<?> s =Rave.transition((Selection<?>) pathShapes).attr("transform", finalTransform)
                .style("fill", fillStyle).style("stroke-dasharray", _strokeDashStyle);
            
            // Border width and colour are added to the same transition as the position and fill
            // updates.
            updateBorder(s,_borderWidth,_borderColor);
            
            // Set the size of the symbol. 
            symbol.size(finalSize(_defaultSize));
            
            // If the symbol is changing by type, fade the old symbol out and the new symbol in
            if (_prevSymbol != null && !_prevSymbol.equals(_symbol)) {
                
                // When the symbol type changed since the last symbol() call, the new shape goes
                // through PathUtils.fadeOutIn rather than a direct change to d.
                PathUtils.fadeOutIn(s, symbol);
            
            // Otherwise do not fade elements in or out. Just change the shape attribute and it 
            // will be animated.
            } else {
                // With the same type, only the path data is set on the transition, which carries
                // any size change.
                s.attr("d", symbol);
            }
            // Called with the tag "elements" after the shape transition is fully configured.
            if (_renderCallback != null) {
                s.call(_renderCallback, "elements");
            }
        
        } // Done with Shape Rendering Options
        
        // Labels need both the _itemLabel flag and an accessor. Otherwise the else branch removes
        // existing label text.
        if (_itemLabel && _labelAccessor != null) {
            
            // Keyed like the shapes, so each label stays paired with its shape's datum.
            Selector labels = labelGroupSelector.selectAll(".element-label").data(_data, getKey());
            
            // Leaving labels are removed at once, while leaving shapes first shrink to size 0.
            labels.exit().remove();
            
            // The extension may be absent, so it is null-checked before use.
            FontChecker fontChecker = (FontChecker)Rave.capabilities.extension("fontchecker");
            
            // New labels start at the enter position, which is the baseline for the fromBase
            // effects, and are moved to their final place by the transition below.
            labels.enter().append("text").attr("class", "element-label").attr("x", positionX(true))
            .attr("y", positionY(true)).attr("dx", getXOffset()).attr("dy", getYOffset())
            .style("text-anchor", getAnchor()).text(labelFormatter());
            
            // The style helper is shared across renders, so each setting is written every time,
            // including the null fill when contrast is off.
            _labelStyleUtil.labelFont(_labelFontStyle);
            if (_labelContrast) {
                _labelStyleUtil.labelFillColor(getLabelFill());
            } else {
                _labelStyleUtil.labelFillColor(null);
            }
            _labelStyleUtil.labelShadow(_labelShadow);
            
            labels.call(_labelStyleUtil);

            // If using an embedded font, set the estimated width/height
            if (fontChecker != null) {
                // Applied only when the fontchecker extension exists.
                labels.call(fontChecker);
            }
            
            // calculate label height
            if (labels.node() != null) {
                labels.node().setText("t");
                _labelHeight = Rave.util.getBBox(labels.node()).height; 
            }
            
            // Text and anchor are set again for every label, existing ones included, so changes in
            // the formatter or position show on update.
            labels.text(labelFormatter()).style("text-anchor", getAnchor());
            if (_labelWrap) {
                // Each label may be as tall as 2.5 lines and as wide as the marker diameter 2r,
                // where r = sqrt(area/π). For example, the default area of 400 gives r≈11.28 and a
                // width of about 22.6. Labels that are not centred get at least 200px. With no
                // position function, the width is half the bounds width when that is larger.
                // truncate receives _labelWrap, which is true in this branch.
                _textFlow.truncate(_labelWrap).extent(new ValueFunction<SceneNode, Dim>() {
                    public Dim getValue(SceneNode context, Object data, int index, int groupIndex) {
                        double r = Math.sqrt(self.finalSize(self._defaultSize).getValue(context, data, index, groupIndex)/Math.PI);
                        if (self._itemLabelPosition == null) {
                            return new Dim(self._bounds == null ? 2*r : Math.max(2*r,self._bounds.width/2),self._labelHeight*2.5);
                        } else {
                            Integer labelPosition = self._itemLabelPosition.getValue(context, data, index, groupIndex);
                            if (labelPosition == LABEL_POSITION_CENTER) {
                                return new Dim(2*r,self._labelHeight*2.5);
                            } else {
                                return new Dim(Math.max(2*r,200),self._labelHeight*2.5);
                            }
                        }
                    }
                });
                // TextFlow splits each label into tspans within its extent.
                labels.call(_textFlow);
                
                // Adjust the vertical offset of the wrapped lines according to the label position.
                labels.each(new CallbackFunction<SceneNode>() {
                    public void run(SceneNode context, Object data, int index, int groupIndex) {
                        // Inside the inner function, index is the tspan's place within this one
                        // label, so 0 is the first line and 1 is the second.
                        Selector tspans = Rave.select(context).selectAll("tspan");
                        tspans.attr("dy", new ValueFunction<SceneNode,Double>() {
                            public Double getValue(SceneNode context, Object data, int index,
                                    int groupIndex) {
                                double offsetPx;
                                // The string offset from getYOffset, such as "-15px" or "0.3em",
                                // is parsed and turned into pixels against this node.
                                CSSSize offset = CSSUtil.parseSize(self.getYOffset().getValue(context, data, index, groupIndex));
                                offsetPx = context.getSizePx(offset);
                                
                                // Single-line labels and labels with no position function keep the
                                // plain offset.
                                if (tspans.size() != 1 && self._itemLabelPosition != null) {
                                    Integer labelPosition = self._itemLabelPosition.getValue(context, data, index, groupIndex);
                                    // For the first line, centred, left and right labels move up a
                                    // quarter line, for example -3 for a 12px line. Top labels
                                    // move up one full line so the block sits above the marker,
                                    // and bottom labels start at the plain offset.
                                    if (index == 0) {
                                        if (labelPosition == LABEL_POSITION_CENTER || labelPosition == LABEL_POSITION_LEFT || labelPosition == LABEL_POSITION_RIGHT) {
                                            return -self._labelHeight/4;
                                        } else if (labelPosition == LABEL_POSITION_TOP || labelPosition == LABEL_POSITION_TOP_RIGHT) {
                                            return offsetPx-self._labelHeight;
                                        } else if (labelPosition == LABEL_POSITION_BOTTOM) {
                                            return offsetPx;
                                        }
                                    }
                                    // The second line of a bottom label is pushed one more line
                                    // down below the offset. Every other line keeps the plain
                                    // offset.
                                    if (index == 1) {
                                        if (labelPosition == LABEL_POSITION_BOTTOM) {
                                            return offsetPx+self._labelHeight;
                                        }
                                    }
                                
                                }
                                return offsetPx;
                            }
                        });
                    }
                });
                
                // Each wrapped line gets its own final x and y so it moves together with its text
                // node.
                Rave.transition((Selection<?>)labels.selectAll("tspan"))   
                        .attr("x", positionX(false))
                        .attr("y", positionY(false));
                
            }
            
            // The final x, y, dx and dy are set on every label, new or existing, through one
            // transition that the dropper then works on.
            Selection<?> labelTransition = Rave.transition((Selection<?>)labels).attr("x", positionX(false))
                .attr("y", positionY(false)).attr("dx", getXOffset()).attr("dy", getYOffset());
                
            // The dropper is pointed at the current bounds before it runs. _itemOverlap is passed
            // along as its argument.
            _dropOverlap.configureForDataLabels(_bounds);
            labelTransition.call(_dropOverlap, _itemOverlap);

        } else {
            // Only nodes of class element-label are removed, so any other children of the label
            // layer stay.
            labelGroupSelector.selectAll("text.element-label").remove();
        }
        
    }

    /**
     * Returns the raw accessor value when no formatter is set. Otherwise the formatter gets that
     * value in its data slot instead of the datum. A null value is returned as null without
     * calling the formatter.
     */
    private ValueFunction<? super SceneNode, ?> labelFormatter() {
        final PointComponentImpl self = this;
        return _labelFormatter == null ? new ValueFunction<Object, Object>() {
            public Object getValue(Object context, Object data, int index, int groupIndex) {
                return self._labelAccessor.getValue(data);
            }
        } : new ValueFunction<Object, Object>() {
            public Object getValue(Object context, Object data, int index, int groupIndex) {
                Object v = self._labelAccessor.getValue(data);
                return  v == null ? null : self._labelFormatter.getValue(context, v, index, groupIndex);
            }
        };
    }

    /**
     * The palette gets a null context and index 0, so the colour depends only on the datum. With
     * no palette, the fill is null.
     */
    private final ValueFunction<Object, Object> symbolFill() {
        final PointComponentImpl self = this;
        return new ValueFunction<Object, Object>() {
            public Object getValue(Object context, final Object d, int index, int groupIndex) {
                return (self._colorPalette == null) ? null : self._colorPalette.getValue(null, d, 0, 0);
            }
        };
    }
 
    /**
     * Builds each point's translate string from the independent and dependent positions, in
     * swapped order when transposed. For example, independent 50 and dependent 120 give
     * "translate(50,120)", or "translate(120,50)" when transposed. The enter variant uses the zero
     * line for the fromBase effects.
     */
    private final ValueFunction<Object, String> pointTransform(boolean enter) {
        
        boolean useDependentZero = enter && ("fromBase".equals(_effect) || "growfromBase".equals(_effect));
        
        final ValueFunction<Object, Number> dependent = (useDependentZero) ? dependentZero() : dependent();
        final ValueFunction<Object, Number> independent = independent();
        if (_transpose) {
            return new ValueFunction<Object, String>() { 
                public String getValue(Object context, Object data, int index, int groupIndex) {
                    return "translate(" + dependent.getValue(context, data, index, groupIndex) + "," +
                    independent.getValue(context, data, index, groupIndex)+")";
                }
            };
        } else {
            return new ValueFunction<Object, String>() { 
                public String getValue(Object context, Object data, int index, int groupIndex) {
                    return "translate(" + independent.getValue(context, data, index, groupIndex) + "," +
                                dependent.getValue(context, data, index, groupIndex) + ")";
                }
            };
        }
    }
    
    /**
     * Returns the x coordinate, which is the dependent position when transposed and the
     * independent position otherwise. It uses the same enter rule as pointTransform so labels line
     * up with their shapes.
     */
    private final ValueFunction<Object, Number> positionX(boolean enter) {
        
        boolean useDependentZero = enter && ("fromBase".equals(_effect) || "growfromBase".equals(_effect));
        
        final ValueFunction<Object, Number> dependent = (useDependentZero) ? dependentZero() : dependent();
        final ValueFunction<Object, Number> independent = independent();
        if (_transpose) {
            return new ValueFunction<Object, Number>() { 
                public Number getValue(Object context, Object data, int index, int groupIndex) {
                    return dependent.getValue(context, data, index, groupIndex);
                }
            };
        } else {
            return new ValueFunction<Object, Number>() { 
                public Number getValue(Object context, Object data, int index, int groupIndex) {
                    return independent.getValue(context, data, index, groupIndex);
                }
            };
        }
    }

    /**
     * Mirrors positionX for y: the independent position when transposed and the dependent position
     * otherwise.
     */
    private final ValueFunction<Object, Number> positionY(boolean enter) {
        
        boolean useDependentZero = enter && ("fromBase".equals(_effect) || "growfromBase".equals(_effect));
        
        final ValueFunction<Object, Number> dependent = (useDependentZero) ? dependentZero() : dependent();
        final ValueFunction<Object, Number> independent = independent();
        if (_transpose) {
            return new ValueFunction<Object, Number>() { 
                public Number getValue(Object context, Object data, int index, int groupIndex) {
                    return independent.getValue(context, data, index, groupIndex);
                }
            };
        } else {
            return new ValueFunction<Object, Number>() { 
                public Number getValue(Object context, Object data, int index, int groupIndex) {
                    return dependent.getValue(context, data, index, groupIndex);
                }
            };
        }
    }
    
    /**
     * Returns the independent pixel position per datum. With a scale it uses the scale's center()
     * of the accessor value, and with no scale it uses the value converted to double. With no
     * accessor it uses the constant middle of _bounds on this axis: the vertical middle when
     * transposed, the horizontal middle otherwise. For example, x=10 and width=100 give 60. The
     * last case needs _bounds to be set.
     */
    private final ValueFunction<Object, Number> independent() {
        if (_independentAccessor != null && _independentScale != null) {
            final PointComponentImpl self = this;
            return new ValueFunction<Object, Number>() {
                public Number getValue(Object context, Object data, int index, int groupIndex) {
                    return self._independentScale.center(self._independentAccessor.getValue(data));
                }
            };
        } else if (_independentAccessor != null && _independentScale == null) {
            final PointComponentImpl self = this;
            return new ValueFunction<Object, Number>() {
                public Number getValue(Object context, Object data, int index, int groupIndex) {
                    return ObjectConverter.toDouble(self._independentAccessor.getValue(data));
                }
            };
        } else {
            
            final Double midpoint = (_transpose) ? _bounds.y + (_bounds.height / 2) : _bounds.x + (_bounds.width / 2);
            return new ValueFunction<Object, Number>() {
                public Number getValue(Object context, Object data, int index, int groupIndex) {
                    return midpoint;
                }
            };
        }
    }

    /**
     * Same three cases as independent for the dependent axis. The bounds fallback takes the
     * horizontal middle when transposed and the vertical middle otherwise.
     */
    private final ValueFunction<Object, Number> dependent() {
        if (_dependentAccessor != null && _dependentScale != null) {
            final PointComponentImpl self = this;
            return new ValueFunction<Object, Number>() {
                public Number getValue(Object context, Object data, int index, int groupIndex) {
                    return self._dependentScale.center(self._dependentAccessor.getValue(data));
                }
            };
        } else if (_dependentAccessor != null && _dependentScale == null) {
            final PointComponentImpl self = this;
            return new ValueFunction<Object, Number>() {
                public Number getValue(Object context, Object data, int index, int groupIndex) {
                    return ObjectConverter.toDouble(self._dependentAccessor.getValue(data));
                }
            };
        } else {
            final Double midpoint = (_transpose) ? _bounds.x + (_bounds.width / 2) : _bounds.y + (_bounds.height / 2);
            return new ValueFunction<Object, Number>() {
                public Number getValue(Object context, Object data, int index, int groupIndex) {
                    return midpoint;
                }
            };
        }
    }

    /**
     * Gives the pixel position of the value 0.0 only for a linear dependent scale. Otherwise it
     * returns the normal dependent position, so the fromBase effects then start at the final
     * place.
     */
    private final ValueFunction<Object, Number> dependentZero() {
        if (_dependentScale != null && _dependentScale.isLinear()) {
            final PointComponentImpl self = this;
            return new ValueFunction<Object, Number>() {
                public Number getValue(Object context, Object data, int index, int groupIndex) {
                    return self._dependentScale.center(0.0);
                }
            };
        } else {
            return dependent();
        }
    }
    
    /**
     * The grow effects start new symbols at area 0. Every other effect starts them at their final
     * size.
     */
    private final ValueFunction<Object, Double> enterSize(final double size) {
        if ("grow".equals(_effect) || "growfromBase".equals(_effect)) {
            return new ValueFunction<Object, Double>() {
                public Double getValue(Object context, Object data, int index, int groupIndex) {
                    return 0D;
                }
            };
        } else {
            return finalSize(size);
        }
    }

    /**
     * Returns symbol size per datum. With both a size accessor and a size scale, the scaled
     * accessor value is used. A null value, or either piece missing, gives the passed default. The
     * scale gets a null context and index 0.
     */
    private final ValueFunction<Object, Double> finalSize(final double size) {
        final PointComponentImpl self = this;
        if (_sizeAccessor != null && _sizeScale != null) {
            return new ValueFunction<Object, Double>() {
                public Double getValue(Object context, final Object d, int index, int groupIndex) {
                    Object v = self._sizeAccessor.getValue(d);
                    return v != null ? ObjectConverter.toDouble(self._sizeScale.getValue(null, v, 0, 0)) : size;
                }
            };
        } else {
            return new ValueFunction<Object, Double>() {
                public Double getValue(Object context, final Object d, int index, int groupIndex) {
                    return size;
                }
            };
        }
    }
    
    /**
     * Top, bottom and centre labels and unknown codes are middle-anchored. Left labels end at the
     * point, so their text sits to its left. Right and top-right labels start at the point.
     */
    private ValueFunction<Object, String> getAnchor() {
        final PointComponentImpl self = this;
        return new ValueFunction<Object, String>() {
            public String getValue(Object context, Object data, int index, int groupIndex) {
                String anchor;
                if (self._itemLabelPosition == null) {
                    return "middle";
                } else {
                    Integer labelPosition = self._itemLabelPosition.getValue(context, data, index, groupIndex);
                    if (LABEL_POSITION_TOP == labelPosition || LABEL_POSITION_BOTTOM == labelPosition
                        || LABEL_POSITION_CENTER == labelPosition) {
                        anchor = "middle";
                    } else if (LABEL_POSITION_LEFT == labelPosition) {
                        anchor = "end";
                    } else if (LABEL_POSITION_RIGHT == labelPosition || LABEL_POSITION_TOP_RIGHT == labelPosition) {
                        anchor = "start";
                    } else {
                        anchor = "middle";
                    }
                }
                return anchor;
            }
        };
    }
    
    /**
     * Starts from the default label colour for the current font style, read once when this
     * function is built. Only centred labels with a palette get a colour that contrasts with their
     * element's fill. A null element colour keeps the default.
     */
    private ValueFunction<SceneNode, String> getLabelFill() {
        
        final PointComponentImpl self = this;
        final String labelColor = getDefaultLabelColor(_labelFontStyle);
        
        return new ValueFunction<SceneNode, String>() {

            public String getValue(SceneNode context, Object data, int index,
                    int groupIndex) {
                
                String labelFill = labelColor;

                if (self._colorPalette != null  && self._itemLabelPosition != null) {
                    Integer labelPosition = self._itemLabelPosition.getValue(context, data, index, groupIndex);
                    if (LABEL_POSITION_CENTER == labelPosition) {
                        Object elementColor = self._colorPalette.getValue(context, data, index, groupIndex);
                        if (elementColor != null) {
                            labelFill = ColorUtil.getContrastColor(elementColor, labelColor).toString();
                        }
                    }
                }
                return labelFill;
            }};
    }
    
    /**
     * Horizontal label offset. For circle-like symbols the radius is sqrt(area/π), and for all
     * other symbols it is half the side of a square of that area. Left and right add 5px of
     * padding and top-right adds none. For example, a circle with the default area of 400 gives
     * r≈11.28, so a left label gets about -16.28px. Other positions get "0em".
     */
    private ValueFunction<Object, String> getXOffset() {
        
        final PointComponentImpl self = this;
        
        return new ValueFunction<Object, String>() {
            public String getValue(Object context, Object data, int index, int groupIndex) {

                double padding = 5;
                double radius;
                if (self._itemLabelPosition == null) {
                    return "0em";
                } else {
                    Integer labelPosition = self._itemLabelPosition.getValue(context, data, index, groupIndex);
                    if ("donut-thin".equals(self._symbol) || "circle".equals(self._symbol) || "donutPlus".equals(self._symbol)) {
                        radius = Math.sqrt(self.finalSize(self._defaultSize).getValue(context, data, index, groupIndex)/Math.PI); 
                    } else {
                        radius = Math.sqrt(self.finalSize(self._defaultSize).getValue(context, data, index, groupIndex))/2; 
                    }
                    
                    if (LABEL_POSITION_LEFT == labelPosition) {
                        return "-" + (radius+padding) + "px";
                    } else if (LABEL_POSITION_RIGHT == labelPosition) {
                        return "" + (radius+padding) + "px";
                    } else if (LABEL_POSITION_TOP_RIGHT == labelPosition) {
                        return "" + radius + "px";
                    }
                }
                return "0em";
            }};
    }
    
    /**
     * Vertical label offset, using the same radius rule as getXOffset plus 0.3em of padding
     * converted to pixels. Top labels move up by radius plus padding, and bottom labels move down
     * by radius plus one em plus padding. Top-right moves up by the radius alone. A null position
     * function or any other code gives the "0.3em" nudge.
     */
    private ValueFunction<Object, String> getYOffset() {
        
        final PointComponentImpl self = this;
        
        return new ValueFunction<Object, String>() {
            public String getValue(Object context, Object data, int index, int groupIndex) {

                double padding = CSSConverter.convertCSSSizeToPixelNumber(".3em", 100, 10);
                double radius;
                if (self._itemLabelPosition == null) {
                    return "0.3em";
                } else {
                    Integer labelPosition = self._itemLabelPosition.getValue(context, data, index, groupIndex);
                    
                    if ("donut-thin".equals(self._symbol) || "circle".equals(self._symbol) || "donutPlus".equals(self._symbol)) {
                        radius = Math.sqrt(self.finalSize(self._defaultSize).getValue(context, data, index, groupIndex)/Math.PI); 
                    } else {
                        radius = Math.sqrt(self.finalSize(self._defaultSize).getValue(context, data, index, groupIndex))/2; 
                    }

                    if (LABEL_POSITION_TOP == labelPosition) {
                        return "-" + (radius+padding) + "px";
                    } else if (LABEL_POSITION_BOTTOM == labelPosition) {
                        double fontHeight = CSSConverter.convertCSSSizeToPixelNumber("1em", 100, 10);
                        return "" + (radius+fontHeight+padding) + "px";
                    } else if (LABEL_POSITION_TOP_RIGHT == labelPosition) {
                        return "-" + radius + "px";
                    }
                }
                return "0.3em";
            }}; 
    }

    /**
     * The array is held as given and is read again on each execute and measuring pass.
     */
    public PointComponentImpl data(Object[] data) { 
        _data = data; return this; 
    }

    public PointComponentImpl independentAccessor(SingleValueFunction<Object, Object> independentAccessor) { 
        _independentAccessor = independentAccessor; return this; 
    }

    public PointComponentImpl independentScale(CoordinateScaleImpl independentScale) {
        _independentScale = independentScale; return this; 
    }

    public PointComponentImpl dependentAccessor(SingleValueFunction<Object, Object> dependentAccessor) {
        _dependentAccessor = dependentAccessor; return this; 
    }

    public PointComponentImpl dependentScale(CoordinateScaleImpl dependentScale) { 
        _dependentScale = dependentScale; return this; 
    }

    public PointComponentImpl colorPalette(Palette colorPalette) { 
        _colorPalette = colorPalette; return this; 
    }

    public PointComponentImpl sizeAccessor(SingleValueFunction<Object, Object> sizeAccessor) { 
        _sizeAccessor = sizeAccessor; return this; 
    }

    public PointComponentImpl sizeScale(AbstractScale<?, ?> sizeScale) { 
        _sizeScale = sizeScale; return this; 
    }

    public PointComponentImpl labelAccessor(SingleValueFunction<Object, Object> labelAccessor) { 
        _labelAccessor = labelAccessor; return this; 
    }

    public PointComponentImpl labelFormatter(ValueFunction<Object,String> labelFormatter) { 
        _labelFormatter = labelFormatter; return this; 
    }

    @Override
    public PointComponentImpl itemLabelPosition(ValueFunction<Object, Integer> labelPosition) { 
        _itemLabelPosition = labelPosition; return this; 
    }

    /**
     * Gives fallback positions when an accessor is missing. It also limits the label dropper and
     * the wrap width.
     */
    public PointComponentImpl bounds(RectStruct bounds) { 
        _bounds = bounds; return this; 
    }

    /**
     * Takes effect on the next execute or measuring call, since the position functions read it
     * when they are built.
     */
    public PointComponentImpl transpose(boolean transpose) { 
        _transpose = transpose; return this; 
    }

    @Override
    public PointComponent defaultSize(double defaultSize) { 
        _defaultSize = defaultSize; return this; 
    }

    @Override
    public PointComponent itemLabel(boolean itemLabel) { 
        _itemLabel = itemLabel; return this; 
    }

    public PointComponentImpl labelFont(OMap<String, Object> labelFontStyle) { 
        _labelFontStyle = labelFontStyle; return this; 
    }

    @Override
    public PointComponent itemOverlap(boolean itemOverlap) { 
        _itemOverlap = itemOverlap; return this; 
    }

    /**
     * The old value is saved before it is replaced, so execute can tell whether the symbol type
     * changed. Calling again with the same value makes the two equal and stops the fade.
     */
    @Override
    public PointComponent symbol(String symbol) { 
        _prevSymbol = _symbol;
        _symbol = symbol; return this; 
    }

    /**
     * Read when the enter functions are built in execute, so only shapes and labels that enter
     * afterwards are affected.
     */
    public PointComponentImpl effect(String effect) { 
        _effect = effect; return this; 
    }

    @Override
    public PointComponent borderWidth(String value) {
        _borderWidth = value;
        return this;
    }

    @Override
    public PointComponent borderColor(String value) {
        _borderColor = value;
        return this;
    }

    @Override
    public PointComponent labelLayerClassName(String className) {
        _labelLayerClass = className;
        return this;
    }

    @Override
    public PointComponent elementLayerClassName(String className) {
        _elementLayerClass = className;
        return this;
    }

    public PointComponentImpl labelContrast(boolean contrast) {
        _labelContrast = contrast;
        return this;
    }

    public PointComponentImpl labelShadow(boolean shadow) {
        _labelShadow = shadow;
        return this;
    }

    /**
     * The value is applied per datum as stroke-dasharray when shapes are updated.
     */
    public PointComponentImpl strokeDashStyle(
            ValueFunction<Object, Object> _strokeDashStyle) {
        this._strokeDashStyle = _strokeDashStyle;
        return this;
    }

    /**
     * When true, labels go through TextFlow with the per-line offsets set in execute.
     */
    public PointComponentImpl wrapLabel(boolean _wrap) {
        this._labelWrap = _wrap;
        return this;
    }
    
    
}
