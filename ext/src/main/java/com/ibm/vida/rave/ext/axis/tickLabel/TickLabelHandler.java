/*
 * Chooses how an axis's tick labels are laid out (horizontal, staggered, rotated or vertical),
 * measures the space they need, then positions, anchors and wraps or truncates them. run takes the
 * axis selection from its first argument and calls handleLabels. On the first pass, or after
 * invalidateLayout, handleLabels caches each label's bounding box keyed by its datum string,
 * measures the title, derives the per-tick cell size and picks a mode. Later passes reuse the
 * cached bounds and the stored mode but recompute the cell size, then reapply wrapping, transforms
 * and anchors. The fluent setters, axis above all, must be called before run, and callers read
 * layoutLabelSize, layoutSpillOver and layoutTitleSize afterward to reserve room.
 */
package com.ibm.vida.rave.ext.axis.tickLabel;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.geom.Dim;
import com.ibm.vida.rave.core.geom.RaveRect;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scales.AbstractScale;
import com.ibm.vida.rave.core.scales.OrdinalScale;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.SelectorGroup;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.core.svg.AbstractTickHandler;
import com.ibm.vida.rave.core.svg.Axis;
import com.ibm.vida.rave.ext.text.wrap.TextFlow;

import java.util.List;

/**
 * Handles label layout to ensure that the labels have an optimal layout
 * 
 */
public class TickLabelHandler extends AbstractTickHandler {
  /**
   * Compared with the axis orient(); only bottom and top count as horizontal axes, and any other
   * value is handled as a vertical axis.
   */
  @InlineStringConstant
  public static final String  BOTTOM_ORIENTATION  = "bottom";

  @InlineStringConstant
  public static final String  TOP_ORIENTATION     = "top";

  @InlineStringConstant
  public static final String  LEFT_ORIENTATION    = "left";

  @InlineStringConstant
  public static final String  RIGHT_ORIENTATION   = "right";

  /**
   * Mode code meaning the handler scores the candidate layouts itself; the other codes below are
   * fixed modes stored in _layoutMode and _lastAutomaticAxisLayoutOrientation.
   */
  private static final int    AUTOMODE            = -1;

  public static final int     HORIZONTAL          = 0;

  public static final int     VERTICAL            = 1;

  public static final int     ROTATE              = 2;

  private static final int    STAGGER             = 3;

  /**
   * Applied to the horizontal and stagger scores on a horizontal axis when stagger is allowed, so
   * a rotation wins only by a clear margin. Example: horizontal 8 against rotate45 8.5 becomes
   * 8.8, and horizontal is kept.
   */
  private static final double HORIZONTAL_WEIGHT   = 1.1;

  /**
   * Also used while scoring the 45 degree candidate, whatever custom angle has been set.
   */
  private static final double DEFAULT_ROTATE_RADIENT = Math.PI / 4.0;

  /**
   * Line spacing handed to TextFlow, and also the factor that sets the minimum wrap cell height: a
   * 12px label gets at least 14px.
   */
  private static final double TEXTFLOW_SPACING    = 1.2;

  /**
   * Values written to the text-anchor style of rotated labels.
   */
  public final static String START                = "start";

  public final static String END                  = "end";


  public final static String MIDDLE               = "middle";

  /**
   * The axis that labels are being sized for
   */
  private Axis                _axis;

  /**
   * the axis is a numeric scale.
   */
  private boolean             _isNumeric;

  /**
   * The selector for the title
   */
  private String              _axisTitleSelector;

  /**
   * - horizontal, vertical, 45degree, or staggered
   */
  private int                 _layoutMode;

  /**
   * - true indicates autolayout mode, false indicates sizing assuming fixed orientation
   */
  private boolean             _allowAutoAxisLayoutToChangeOrientaiton;

  /**
   * - determined mode while in auto mode
   */
  private int                 _lastAutomaticAxisLayoutOrientation;

  /**
   * If the layout mode is ROTATE, default uses 45 degree rotation.
   */
  private double              _rotateRadient;

  /**
   * whether or not to allow stagger layout for the axis labels
   */
  private boolean             _allowStagger;

  /**
   * whether or not to allow 45 degree rotation for the axis labels
   */
  private boolean             _allowRotate45;

  /**
   * whether or not to allow 90 degree rotation for the axis labels
   */
  private boolean             _allowRotate90;
  
  /**
   * padding around the labels
   */
  private int _padding = 16;

  /**
   * How much space to allocate for this axis, this is total size, it must be decomposed into
   * proper structure to display
   */
  private RectStruct          _bounds;

  /**
   * Size taken up by the vertical size of labels in their tick layout based on the bounding rect
   * and the orientation of the axis
   */
  private double              _layoutLabelHeight;

  /**
   * Bounding box size of the axis title, left at zero when no matching title has text; labelExtent
   * subtracts its height.
   */
  private Dim                 _layoutTitleSize;

  /**
   * The space that is required on the charts edge for the axis labels
   */
  private double              _layoutSpillOver;

  /**
   * Essentially the maximum width of the labels after they've been laid out
   */
  private double              _layoutLabelSize;

  /**
   * When false, wrapping is skipped and layoutLabelSize is reported as 0 after handleLabels.
   */
  private boolean             _displayTickLabels;

  /**
   * The indicator appended to truncated labels.
   * 
   * Default is "..." to denote truncation.
   */
  private String              _textTruncationIndicator;

  /**
   * One TextFlow instance, reconfigured on every doLabelWrapping call.
   */
  private final TextFlow      _textFlow           = new TextFlow();

  /**
   * cached map of text labels and their bounding boxes
   */
  OMap<String, RaveRect>             cachedBounds;

  /**
   * True until handleLabels finishes a pass; invalidateLayout sets it again to force
   * remeasurement.
   */
  private boolean             _layoutNeeded;

  /**
   * Space for one label: the along-axis side is the scale range divided by the label count, the
   * other side is the bounds minus tick, padding and title.
   */
  private Dim                 _labelExtent;

  /**
   * Mean pixel width per character over the measured labels, used to estimate the width of labels
   * that have no cached bounds.
   */
  private double              _averageLabelCharPx;

  /**
   * Defaults: auto mode, every automatic orientation allowed, labels shown, zero-sized bounds and
   * a "..." truncation indicator.
   */
  public TickLabelHandler() {
    super();
    _displayTickLabels = true;
    _layoutMode = -1;
    _allowAutoAxisLayoutToChangeOrientaiton = true;
    _lastAutomaticAxisLayoutOrientation = -1;
    _rotateRadient = DEFAULT_ROTATE_RADIENT;
    _allowStagger = true;
    _allowRotate45 = true;
    _allowRotate90 = true;
    _layoutNeeded = true;
    _bounds = new RectStruct(0.0, 0.0, 0.0, 0.0);
    _layoutLabelHeight = 0.0;
    _layoutTitleSize = new Dim(0.0, 0.0);
    _layoutSpillOver = 0.0;
    _layoutLabelSize = 0.0;
    _labelExtent = new Dim(0.0, 0.0);
    _textTruncationIndicator = "...";
    _axisTitleSelector = "text.axis-title";
    _averageLabelCharPx = 0;
  }

  /**
   * Required before run, since every layout step reads the axis orientation, scale and tick size.
   */
  public TickLabelHandler axis(Axis axis) {
    _axis = axis;
    return this;
  }

  /**
   * Total area for the axis; its x and width also serve as the edges that rotated labels are
   * clipped against.
   */
  public TickLabelHandler bounds(RectStruct bounds) {
    _bounds = bounds;
    return this;
  }

  /**
   * Null or unrecognised names leave auto mode; matching is exact and case-sensitive.
   */
  public TickLabelHandler mode(String layoutMode) {
    _layoutMode = TickLabelHandler.AUTOMODE;
    if (layoutMode != null) {
    	if( layoutMode.equals("horizontal")){
    		_layoutMode = TickLabelHandler.HORIZONTAL;
    	} else if(layoutMode.equals("stagger")){
    		_layoutMode = TickLabelHandler.STAGGER;
    	} else if(layoutMode.equals("rotate")){
    		_layoutMode = TickLabelHandler.ROTATE;
    	} else if(layoutMode.equals("vertical")){
    		_layoutMode = TickLabelHandler.VERTICAL;
    	}
    }
    return this;
  }

  /**
   * Degrees are converted to radians, for example 60 becomes PI/3, but only while the mode is
   * already ROTATE, so mode("rotate") must come first; any other case resets to 45 degrees.
   */
  public TickLabelHandler rotateAngle(Number angle) {
    if (angle != null && _layoutMode == TickLabelHandler.ROTATE) {
      _rotateRadient = angle.doubleValue() * Math.PI / 180.0;
    } else {
      _rotateRadient = DEFAULT_ROTATE_RADIENT;
    }
    return this;
  }

  /**
   * A numeric axis skips stagger and rotation scoring and is never wrapped.
   */
  public TickLabelHandler isNumericAxis(boolean isNumericAxis) {
    _isNumeric = (isNumericAxis);
    return this;
  }

  /**
   * Selector used by calcTitleExtent to find the title inside the axis group.
   */
  public TickLabelHandler axisTitleSelector(String titleSelector) {
    _axisTitleSelector = (titleSelector);
    return this;
  }

  /**
   * When false and the mode is auto, handleLabels keeps whatever orientation was last stored
   * (initially -1, which applies no offset or rotation).
   */
  public TickLabelHandler canChangeLayout(boolean allowChangeLayout) {
    _allowAutoAxisLayoutToChangeOrientaiton = (allowChangeLayout);
    return this;
  }

  public TickLabelHandler displayLabels(boolean displayTickLabels) {
    _displayTickLabels = (displayTickLabels);
    return this;
  }

  /**
   * A null indicator falls back to "..." when wrapping is applied.
   */
  public TickLabelHandler textTruncateIndicator(String indicator) {
	_textTruncationIndicator = indicator;
	return this;
  }

  /**
   * The three allow flags only affect scoring in auto mode; the stagger flag also gates the
   * horizontal weighting.
   */
  public TickLabelHandler allowRotate90(boolean allow) {
    _allowRotate90 = allow;
    return this;
  }

  public TickLabelHandler allowRotate45(boolean allow) {
    _allowRotate45 = allow;
    return this;
  }

  public TickLabelHandler allowStagger(boolean allow) {
	  _allowStagger = allow;
	  return this;
  }

  /**
   * Half of this value is taken with integer division, so 15 yields 7 pixels per gap.
   */
  public TickLabelHandler padding(int padding) {
    _padding = padding;
    return this;
  }

  public boolean isAllowAutomaticAxisLayoutToChangeOrientation() {
    return _allowAutoAxisLayoutToChangeOrientaiton;
  }

  /**
   * args[0] must be the axis Selector; the datum is ignored and nothing is returned.
   */
  @Override
  public Object run(Object d, Object... args) {
    Selector sel = (Selector) args[0];
    handleLabels(sel);
    return null;
  }

  /**
   * Scores each candidate mode and returns the winner, also setting _layoutLabelSize,
   * _layoutLabelHeight and, for vertical axes, _layoutSpillOver. Each label adds 1 to a score when
   * it fits its space, or space divided by width when it does not: a 100px label in a 50px cell
   * adds 0.5.
   */
  private int determineWhichAutoMode(Selector labels) {
    boolean isHorizontal = _axis.orient().equals(BOTTOM_ORIENTATION) || _axis.orient().equals(TOP_ORIENTATION);

    // cellWidth is the along-axis space per tick; cellWidth90 is the cross-axis depth a label gets
    // when turned 90 degrees.
    double cellWidth = _labelExtent.getWidth();
    double cellWidth90 = _labelExtent.getHeight();
    double labelHeight = 0;
    double widestLabel = 0;
    double horizontalScore = 0;
    double staggerScore = 0;
    double rotate45Score = 0;
    double rotate90Score = 0;

    // So numeric doesn't stagger
    if (_isNumeric) {
      // Numeric horizontal axes stay horizontal unless vertical was requested; numeric vertical
      // axes always use horizontal labels. The sizes come from measureNumericLabel.
      int mode = TickLabelHandler.HORIZONTAL;
      if (isHorizontal) {
        // Handle the situation where we can only have horizontal or vertical
        mode = _layoutMode == TickLabelHandler.VERTICAL ? TickLabelHandler.VERTICAL : TickLabelHandler.HORIZONTAL;
      }
      measureNumericLabel(labels, mode);
      return mode;
    }

    // Each flag is true when that candidate is allowed in auto mode or, for stagger and vertical,
    // explicitly requested; scores only accumulate in auto mode.
    boolean calcStagger = (_allowStagger && _layoutMode == AUTOMODE) || _layoutMode == STAGGER;
    boolean calcRotate45 = _allowRotate45 && _layoutMode == AUTOMODE;
    boolean calcRotate90 = (_allowRotate90 && _layoutMode == AUTOMODE) || _layoutMode == VERTICAL;

    int labelCount = labels.size();
    double spaceFor45Label = 0;
    for (int i = 0; i < labelCount; i += 1) {
      // Labels come from group 0, and bounds are looked up by datum string, so labels with equal
      // data share one cache entry.
      SceneNode node = (SceneNode) labels.get(0).get(i);
      RaveRect labelBounds = cachedBounds.get(node.getData().toString());
      // Labels without a cached box or with a zero side neither score nor set the height.
      if (labelBounds == null || labelBounds.height == 0 || labelBounds.width == 0)
    	  continue;

      double labelWidth = labelBounds.width;
      if (labelWidth > widestLabel) {
        widestLabel = labelWidth;
      }
      // labelHeight ends up as the height of the last measured label.
      labelHeight = labelBounds.height;

      if (_layoutMode == AUTOMODE) {
        // 1. horizontal - works on horizontal and vertical oriented axis, will
        // work when the text fits
        horizontalScore += labelWidth <= cellWidth ? 1 : (cellWidth / labelWidth);

        // Basically we should only stagger if the axis is going to loss a
        // significant part of a label. Otherwise stay horizontal
        if (isHorizontal) {
          if (calcStagger) {
            // Staggered labels alternate rows, so one label may spread over two cells, an end
            // label over 1.5 and a sole label over one. With a 40px cell: 80, 60 or 40.
            double spaceForLabel = cellWidth * 2;
            if (i == 0 && i == labelCount - 1) {
              spaceForLabel *= 0.5;
            } else if (i == 0 || i == labelCount - 1) {
              spaceForLabel *= 0.75;
            }
            staggerScore += labelWidth <= spaceForLabel ? 1 : (spaceForLabel / labelWidth);
          }

          // 2. rotation of 45 degree
          if (calcRotate45) {
            if (spaceFor45Label == 0) {
              // Computed once from the first scored label: depth divided by cos 45 minus label
              // height. A 50px depth and 12px height give 70.7 - 12 = 58.7.
              spaceFor45Label = (cellWidth90 / Math.cos(DEFAULT_ROTATE_RADIENT)) - labelHeight;
            }

            // Narrowed further so the rotated label stays inside the chart bounds.
            double space = calculateRotateDegreeSpace(node, i, spaceFor45Label);
            rotate45Score += labelWidth <= space ? 1 : (space / labelWidth);
          }

          // 3. rotation of 90 degree
          if (calcRotate90) {
            rotate90Score += labelWidth <= cellWidth90 ? 1 : (cellWidth90 / labelWidth);
          }

        }
      }
    }

    // Stagger must beat horizontal strictly and at least tie both rotations; any tie with
    // horizontal keeps horizontal.
    int mode = TickLabelHandler.HORIZONTAL;
    if (_layoutMode == AUTOMODE) {
      if (isHorizontal && _allowStagger) {
        // Always weight toward horizontal when possible
        horizontalScore *= HORIZONTAL_WEIGHT;
        staggerScore *= HORIZONTAL_WEIGHT;
      }
      if (staggerScore > horizontalScore && staggerScore >= rotate45Score && staggerScore >= rotate90Score) {
        mode = TickLabelHandler.STAGGER;
      } else if (rotate45Score > horizontalScore && rotate45Score >= rotate90Score) {
        mode = TickLabelHandler.ROTATE;
      } else if (rotate90Score > horizontalScore) {
        mode = TickLabelHandler.VERTICAL;
      }
    } 
    else if (!isHorizontal) {
      // A fixed mode on a vertical axis still lays labels out horizontally.
      mode = TickLabelHandler.HORIZONTAL;
    } 
    else {
      mode = _layoutMode;
    }

    if (isHorizontal) {
      switch (mode) {
      case VERTICAL:
        // fall through
      case ROTATE:
        // Cross-axis depth of the rotated widest label: widest*sin + height*|cos|. A 100px label
        // 12px high at 45 degrees needs 70.7 + 8.5 = 79.2.
        double rotationRadient = mode == TickLabelHandler.VERTICAL ? Math.PI / 2 : _rotateRadient;

        // extra buffer is inserted for slight rotation of -45 degree, and estimate width of text
        double rotatedWidth = widestLabel * Math.sin(rotationRadient)
            + labelHeight * Math.abs(Math.cos(rotationRadient));
        // Since we have extra height produced by rotating, we can't exceed the bounds of the cell
        if (cellWidth < Math.abs(labelHeight / 2 * Math.cos(rotationRadient))) {
          // When the cell is narrower than half the label's projected height, the depth is capped
          // at cellWidth/|cos|.
          _layoutLabelSize = Math.min(Math.abs(cellWidth / Math.cos(rotationRadient)), rotatedWidth);
        } else {
          _layoutLabelSize = rotatedWidth;
        }
        break;

      case STAGGER:
        // Essentially two labels are laid out next to each, so they essentially take up twice the height
        _layoutLabelSize = labelHeight * 2;
        break;

      default:
        // Default horizontal
        _layoutLabelSize = labelHeight;
      }
    } else {
      // On a vertical axis the depth is the widest label, and half a label height spills past each
      // end.
      _layoutLabelSize = widestLabel;
      _layoutSpillOver = labelHeight / 2;
    }

    // Stored for the offsets in transformPosition and the heights in doLabelWrapping.
    _layoutLabelHeight = labelHeight;
    return mode;
  }

  /**
   * Used when a numeric axis has no tick labels: a temporary tick showing the first domain value
   * is appended, measured and removed. The axis tickFormat is preferred over the scale's; a
   * ValueFunction formatter is called with the node, any other formatter is used through toString.
   */
  private void noLabelLayout(Selector axisSelector) {
    boolean isHorizontal = _axis.orient().equals(BOTTOM_ORIENTATION) || _axis.orient().equals(TOP_ORIENTATION);

    Selector tick = axisSelector.append("g").classed("tick", true);
    Selector tickText = tick.append("text");
    // Requires the scale domain to be a non-empty List.
    Object singleValue = ((List<?>) _axis.scale().domain()).get(0);
    SceneNode node = (SceneNode) tickText.get(0).get(0);
    Object formatter = _axis.tickFormat();
    if (formatter == null) {
    	AbstractScale.TickFormatValueFunction tickFunc = _axis.scale().tickFormat;
    	if (tickFunc != null)
    		formatter = tickFunc.getValue(singleValue);
    }

    ValueFunction<Object, String> tickFormatFn = null;
    String formattedTickText = null;
    if (formatter != null) {
      if (formatter instanceof ValueFunction<?, ?>) {
        tickFormatFn = ((ValueFunction<Object, String>) formatter);
      } else {
        formattedTickText = formatter.toString();
      }
    }

    String stringValue = null;
    if (formattedTickText != null) {
      stringValue = formattedTickText;
    } else {
      stringValue = tickFormatFn != null ? (String) ((ValueFunction<Object, String>) tickFormatFn).getValue(node,
          singleValue, 0, 0) : ObjectConverter.toString(singleValue);
    }
    tickText.text(stringValue);
    RaveRect dim = Rave.util.getBBox(node);
    // Depth is the label height on a horizontal axis and its width on a vertical one.
    _layoutLabelSize = isHorizontal ? dim.height : dim.width;
    _layoutLabelHeight = dim.height;
    _layoutSpillOver = isHorizontal ? _layoutLabelSize / 2.0 : _layoutLabelHeight / 2.0;

    // We want to pad the measured size so the labels dont look like falling off the edge
    if (!isHorizontal || _layoutMode != TickLabelHandler.HORIZONTAL) {
    	// Applies to vertical axes and to horizontal axes in any non-horizontal mode, including
    	// auto: the width of ".0" is added on top of the measured size.
    	tickText.text(".0");
    	_layoutLabelSize += Rave.util.getBBox(node).width;
    }

    // Only the measurements remain once the temporary tick is removed.
    tick.remove();
  }

  public double layoutLabelSize() {
    return _layoutLabelSize;
  }

  /**
   * Public entry point, also reached through run. The measuring block runs once per invalidation,
   * while transforms, anchors and wrapping run on every call.
   */
  public void handleLabels(Selector axisSelector) {
    final TickLabelHandler self = this;
    // Remove the end tick label if flagged as exit mode, to prevent element
    // from being measured
    Selector labels = axisSelector.selectAll(".tick").filter(new ValueFunction<SceneNode, Boolean>() {
      @Override
      public Boolean getValue(SceneNode ctx, Object d, int i, int gi) {

        // Exiting ticks are left out so they neither get measured nor get positioned.
        if (ctx.hasProperty("isExit")) {
          return false;
        }
        return true;
      }
    }).select("text");

    double totalChar = 0;
    double totalLabelWidthPx = 0;

    // Bounds are cached under the datum string so later passes can look up each label's width
    // without measuring it again.
    if (cachedBounds == null || _layoutNeeded) {
      cachedBounds = new OMap<String, RaveRect>();

      for (int i = 0; i < labels.size(); i++) {
        SceneNode label = (SceneNode) labels.get(0).get(i);
        RaveRect labelBBox = Rave.util.getBBox(label);
        cachedBounds.put(label.getData().toString(), labelBBox);

        totalChar += label.getText().length();
        totalLabelWidthPx += labelBBox.width;
      }
      // Example: three labels of 30 characters in total spanning 180px give 6px per character.
      _averageLabelCharPx = totalLabelWidthPx / totalChar;

      // The title is measured before labelExtent, which subtracts the title height.
      calcTitleExtent(axisSelector);
      _labelExtent = labelExtent(labels);

      // With automatic orientation allowed the mode is chosen by score; otherwise only an explicit
      // mode is measured, and auto mode keeps its stored orientation.
      if (_allowAutoAxisLayoutToChangeOrientaiton) {
        int mode = determineWhichAutoMode(labels);
        _lastAutomaticAxisLayoutOrientation = mode;
      } else if (_layoutMode != AUTOMODE) {
        _lastAutomaticAxisLayoutOrientation = determineWhichAutoMode(labels);
      }

      // needed here because we still may not have a label height.
      if (_isNumeric) {
        if (labels.size() == 0) {
          noLabelLayout(axisSelector);
        } else {
          measureNumericLabel(labels, _lastAutomaticAxisLayoutOrientation);
        }
      }
    }

    //
    // Ensure that labels fit in the ticks, we want to ensure which ever mode we decide to do work with,
    // wrapping causes even sizing in width, since we are wrapping at a definite pixel width
    _labelExtent = labelExtent(labels);
    
    // The mode stored by the last measuring pass drives every later call.
    final int mode = _lastAutomaticAxisLayoutOrientation;
    if (!_isNumeric && _displayTickLabels) {
      doLabelWrapping(labels, mode);
    }

    labels.attr("transform", new ValueFunction<SceneNode, String>() {
      @Override
      public String getValue(SceneNode context, Object d, int i, int gi) {
        return self.transformPosition(context, i, mode);
      }
    });
    
    // Anchor rotated labels so that they end or start at their tick
    if (mode == TickLabelHandler.ROTATE || mode == TickLabelHandler.VERTICAL) {
      // Bottom axes with angles up to 90 degrees and top axes beyond 90 anchor at the end so the
      // text finishes at its tick; all other cases anchor at the start.
      boolean isBottomAxis = _axis.orient().equals(BOTTOM_ORIENTATION);
      boolean isTopAxis = _axis.orient().equals(TOP_ORIENTATION);
      if ((_rotateRadient <= Math.PI / 2 && isBottomAxis)
          || (_rotateRadient > Math.PI / 2 && isTopAxis)) {
        labels.style("text-anchor", END);
      } else {
        labels.style("text-anchor", START);
      }
    }

    // With labels hidden, the axis reports no label depth.
    if (!_displayTickLabels) {
      _layoutLabelSize = 0;
    }
    // Only want the layout to happen one time. 
    _layoutNeeded = false;
  }

  /**
   * Builds a "rotate(deg,0,0) translate(x,y)" string. In stagger mode, odd-indexed labels move one
   * label height away from the axis (down on bottom axes, up otherwise). Rotations are mapped so
   * 45 degrees becomes -45, 135 becomes 45 and vertical becomes -90.
   */
  private String transformPosition(SceneNode context, int i, int mode) {
    double x = 0, y = 0;
    boolean isBottom = _axis.orient().equals(BOTTOM_ORIENTATION);
    double rotationAngle = 0;

    if (mode == STAGGER) {
      int cellIndex = i;
      if (cellIndex != -1 && cellIndex % 2 == 1) {
        double staggerDirection = isBottom ? 1 : -1;
        y += staggerDirection * _layoutLabelHeight;
      }
    } else if (mode == ROTATE || mode == VERTICAL) {
      rotationAngle = mode == VERTICAL ? Math.PI / 2 : _rotateRadient;

      // stick closer to the axis
      rotationAngle = rotationAngle > Math.PI / 2 ? Math.PI - rotationAngle : -rotationAngle;

      // The translation is in the rotated frame: x moves by the tick size plus a quarter of the
      // padding scaled by sin, and y cancels the shift in height caused by rotating.
      if (isBottom){
        if(rotationAngle <= 0)
          x -= _axis.tickSize() - _padding * 0.25 * Math.sin(rotationAngle);
        else
          x += _axis.tickSize() + _padding * 0.25 * Math.sin(rotationAngle);

        y -= _axis.tickSize() + _layoutLabelHeight - _layoutLabelHeight * Math.cos(rotationAngle);

      }else{
        if(rotationAngle <= 0)
          x += _axis.tickSize() - _padding * 0.25 * Math.sin(rotationAngle);
        else
          x -= _axis.tickSize() + _padding * 0.25 * Math.sin(rotationAngle);

        y += _axis.tickSize() + _layoutLabelHeight - _layoutLabelHeight * Math.cos(rotationAngle);
      }

    }

    // An angle of zero yields rotate(0,0,0), so horizontal labels are only translated. Example:
    // -PI/4 becomes -45.0.
    double rotationDegrees = rotationAngle * 180.0 / Math.PI;
    return "rotate(" + rotationDegrees + ",0,0) " + "translate(" + x + "," + y + ") ";
  }

  /**
   * Works out the space each label may use, keeps only labels wider than that space, and passes
   * them through TextFlow, which always truncates and also wraps when allowed.
   */
  private void doLabelWrapping(Selector labels, final int mode) {
    _textFlow.valignment("top");

    // Negative extents, where tick, padding and title exceed the bounds, skip wrapping entirely.
    if (_labelExtent == null || _labelExtent.getWidth() < 0 || _labelExtent.getHeight() < 0) {
      return;
    }

    double w = _labelExtent.getWidth();
    double h = _labelExtent.getHeight();

    // The w,h values are different from how we measured labels, so we need to account for this
    if (mode == ROTATE) {
      // For rotated text, the cell is converted into a length along the rotated baseline, taken
      // from the cell width or from the cross-axis depth.
      if (Math.abs(w * Math.sin(_rotateRadient)) < Math.abs(_layoutLabelHeight / 2 * Math.cos(_rotateRadient))) {
        w = Math.abs(w / Math.cos(_rotateRadient));
      } else {
        w = Math.abs(h / Math.sin(_rotateRadient));
      }
      // Height becomes the label height divided by |cos| of the angle.
      h = Math.abs(_layoutLabelHeight / Math.cos(_rotateRadient));
    } else if (mode == VERTICAL) {
      // Vertical labels run across the axis, so width and height swap.
      double tmp = w;
      w = h;
      h = tmp;
    }

    // Only vertical is allowed to wrap when on horizontal axis
    boolean allowWrap = mode == TickLabelHandler.VERTICAL;
    // The minimum wrap height is 1.2 label heights, truncated to an int: 12px gives 14.
    int hActual = ObjectConverter.toInt(_layoutLabelHeight * TEXTFLOW_SPACING);
    if (hActual > h) {
      h = hActual;
    }
    boolean isHorizontal = _axis.orient().equals(BOTTOM_ORIENTATION) || _axis.orient().equals(TOP_ORIENTATION);
    // Wrapping is allowed only in vertical mode, or for horizontal labels on a vertical axis.
    if (mode == HORIZONTAL && !isHorizontal) {
      allowWrap = true;
    }

    final TickLabelHandler self = this;
    final double cellWidth = w;
    final double cellHeight = h;
    // Per-label space: ROTATE is clipped by calculateRotateDegreeSpace; STAGGER gets 2 cells in
    // the middle, 1.5 at an end and 1 when alone, with half the height; every other mode gets the
    // full cell.
    final ValueFunction<SceneNode, Dim> textExtent = new ValueFunction<SceneNode, Dim>() {
      @Override
      public Dim getValue(SceneNode context, Object d, int i, int gi) {
        double width = cellWidth;
        double height = cellHeight;
        if (mode == ROTATE) {
          width = (int)self.calculateRotateDegreeSpace(context, i, cellWidth);
        } else if (mode == STAGGER) {
          if (i == 0 && i == labels.size() - 1) {
            width = cellWidth;
          } else if (i == 0 || i == labels.size() - 1) {
            width = cellWidth * 3 / 2;
          } else {
            width = cellWidth * 2;
          }
          height = cellHeight / 2;
        }
        return new Dim(width, height);
      }

    };
    // Labels with no cached bounds are estimated as character count times the average character
    // width.
    Selector labelsWrapNeeded = labels.filter(new ValueFunction<SceneNode, Boolean>() {
      @Override
      public Boolean getValue(SceneNode context, Object d, int i, int gi) {
        RaveRect bounds = self.cachedBounds.get(context.getData().toString());
        Dim availableTextSpace = textExtent.getValue(context, d, i, gi);
        double labelWidth;
        if (bounds == null) {
          labelWidth = context.getText().length() * self._averageLabelCharPx;
        } else {
          labelWidth = bounds.width;
        }
        if (labelWidth > availableTextSpace.getWidth()) {
          return true;
        }
        return false;
      }

    });

    _textFlow.wrap(allowWrap)
        .truncate(true)
        .textTruncateIndicator(_textTruncationIndicator != null ? _textTruncationIndicator : "...")
        .spacing(TEXTFLOW_SPACING).extent(textExtent);

    // TextFlow is only called when at least one label overflows its space.
    if (!labelsWrapNeeded.empty()) {
      labelsWrapNeeded.call(_textFlow);
    }
  }

  /**
   * Finds the widest label and raises _layoutLabelHeight to the tallest one; the height is never
   * lowered here, and each label must have a cached box. Horizontal labels on a horizontal axis
   * spill half the widest label plus 2 (40px gives 22); vertical modes spill half the height.
   */
  private void measureNumericLabel(Selector labels, int mode) {
    boolean isHorizontal = _axis.orient().equals(BOTTOM_ORIENTATION) || _axis.orient().equals(TOP_ORIENTATION);
    int labelCount = labels.size();
    double widestLabel = 0;

    for (int i = 0; i < labelCount; i += 1) {
      SceneNode label = (SceneNode) labels.get(0).get(i);
      RaveRect labelBbox = cachedBounds.get(label.getData().toString());

      if (labelBbox.width > widestLabel) {
        widestLabel = labelBbox.width;
      }
      // Take the tallest since labels should all be center aligned
      if (labelBbox.height > _layoutLabelHeight) {
        _layoutLabelHeight = labelBbox.height;
      }
    }

    if (isHorizontal) {
      _layoutSpillOver = (mode == TickLabelHandler.VERTICAL) ? _layoutLabelHeight / 2 : widestLabel / 2 + 2;
      _layoutLabelSize = mode == TickLabelHandler.VERTICAL ? widestLabel : _layoutLabelHeight;
    } else {
      _layoutSpillOver = _layoutLabelHeight / 2;
      _layoutLabelSize = widestLabel;
    }
  }

  /**
   * Along-axis space is the scale range length divided by the label count: a range of [0, 400]
   * with 8 labels gives 50. Cross-axis space is the bounds minus tick size and half the padding,
   * and minus the title height plus another half padding when a title exists: 100 - 6 - 8 - 14 - 8
   * = 64.
   */
  public Dim labelExtent(Selector labels) {
    boolean isHorizontal = _axis.orient().equals(BOTTOM_ORIENTATION) || _axis.orient().equals(TOP_ORIENTATION);

    double w = _bounds.width;
    double h = _bounds.height;

    double tickCount = labels.size();
    List<?> range;
    // rangeExtent is preferred when the scale supplies one; only the first and last range entries
    // are used.
    if (_axis.scale().rangeExtent != null) {
      range = (List<?>) _axis.scale().rangeExtent.getValue();
    } else {
      range = _axis.scale().range();
    }
    double tickSpace = Math.abs(ObjectConverter.toDouble(range.get(0)) - ObjectConverter.toDouble(range.get(range.size() - 1)))
        / tickCount;

    if (isHorizontal) {
      w = tickSpace;
    } else {
      h = tickSpace;
    }

    if (isHorizontal) {
      // Take away the tickSize so the label doesnt overlap it, and put space
      // between the title for room to breathe
      h -= _axis.tickSize();
      h -= (_padding / 2);
      if (_layoutTitleSize.getHeight() != 0) {
        h -= _layoutTitleSize.getHeight();
        h -= (_padding / 2);
      }

    } else {
      w -= _axis.tickSize();
      w -= (_padding / 2);

      if (_layoutTitleSize.getHeight() != 0) {
        w -= _layoutTitleSize.getHeight();
        w -= (_padding / 2);
      }
    }

    return new Dim(w, h);
  }

  /**
   * Resets the title size, then measures only the first matched title node, and only when its text
   * is non-empty.
   */
  private void calcTitleExtent(Selector g) {
    _layoutTitleSize = new Dim(0.0, 0.0);
    Selector title = g.selectAll(_axisTitleSelector);
    if (title.size() > 0) {
      String titleText = title.node().getText();

      if (titleText.length() > 0) {
        RaveRect bbox = Rave.util.getBBox(title.node());
        _layoutTitleSize.setWidth(bbox.width);
        _layoutTitleSize.setHeight(bbox.height);
      }
    }
  }

  /**
   * Returns how long a rotated label at this index may be before it crosses the chart edge, capped
   * at maxWidth. The scale must be an OrdinalScale with a rangeBand, since the label centre is its
   * scale position plus half the band. Example: position 30, band 20, height 12 gives 37; a 100px
   * label at 45 degrees has a 70.7px footprint, so with bounds.x 0 the limit is 37 / 0.707 = 52.3.
   */
  private double calculateRotateDegreeSpace(SceneNode node, int index, double maxWidth) {
    double width = maxWidth;

    double rotatedCosAngle = Math.abs(Math.cos(_rotateRadient));
    OrdinalScale scale = (OrdinalScale) (Object) _axis.scale();
    double xLabelPos = ObjectConverter.toDouble(scale.getValue(null, Rave.select(node).datum(), index, 0))
        + ObjectConverter.toDouble(scale.rangeBand.getValue()) * 0.5;

    RaveRect labelBBox = cachedBounds.get(node.getData().toString());
    double originalLabelWidth = labelBBox != null ? labelBBox.width : node.getText().length() * _averageLabelCharPx;

    // Horizontal footprint of the unrotated width once tilted.
    double rotatedLabelWidth = originalLabelWidth * rotatedCosAngle;

    boolean isBottom = _axis.orient().equals(BOTTOM_ORIENTATION);

    if (isBottom) {
      if (_rotateRadient <= Math.PI / 2) {
        xLabelPos -= _layoutLabelHeight / 4;

        if (xLabelPos - rotatedLabelWidth < _bounds.x) {
          rotatedLabelWidth = xLabelPos - _bounds.x;
          width = rotatedLabelWidth / rotatedCosAngle;
        }
      } else {
        // Beyond 90 degrees on a bottom axis, the label extends to the right, so its length always
        // becomes the distance to the right edge.
        rotatedLabelWidth = _bounds.x + _bounds.width - xLabelPos;
        width = rotatedLabelWidth / rotatedCosAngle;
      }
    } else {
      if (_rotateRadient <= Math.PI / 2) {
        if (xLabelPos + rotatedLabelWidth > _bounds.x + _bounds.width) {
          rotatedLabelWidth = _bounds.x + _bounds.width - xLabelPos;
          width = rotatedLabelWidth / rotatedCosAngle;
        }
      } else {
        xLabelPos -= _layoutLabelHeight / 4;

        if (xLabelPos - rotatedLabelWidth < _bounds.x) {
          rotatedLabelWidth = xLabelPos - _bounds.x;
          width = rotatedLabelWidth / rotatedCosAngle;
        }
      }
    }

    // Never longer than the cell-derived limit; the absolute value guards against negative
    // distances.
    if (width > maxWidth) {
      width = maxWidth;
    }

    return Math.abs(width);
  }

  public double layoutSpillOver() {
    return _layoutSpillOver;
  }

  public Dim layoutTitleSize() {
    return _layoutTitleSize;
  }

  /**
   * Clears the measurements and the cache so the next handleLabels call measures again and chooses
   * a new mode; the stored orientation and cell size are left as they are until then.
   */
  public TickLabelHandler invalidateLayout() {
    _layoutLabelSize = 0.0;
    _layoutTitleSize = new Dim(0.0, 0.0);
    _layoutLabelHeight = 0.0;
    _layoutSpillOver = 0.0;
    cachedBounds = new OMap<String, RaveRect>();
    _layoutNeeded = true; 
    return this;
  }

}
