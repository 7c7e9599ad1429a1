package com.ibm.vida.rave.ext.text.wrap;

import com.ibm.rave.codegenerator.annotations.SwiftMethodOverload;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.css.CSSSize;
import com.ibm.vida.rave.core.geom.Dim;
import com.ibm.vida.rave.core.geom.Insets;
import com.ibm.vida.rave.core.geom.RaveRect;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.CallbackFunction;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.ext.text.internal.wrap.FontStyleStruct;
import com.ibm.vida.rave.ext.text.internal.wrap.TextData;
import com.ibm.vida.rave.ext.text.internal.wrap.TextOperation;
import com.ibm.vida.rave.ext.text.nativeImpl.FontChecker;

import java.util.List;

/**
 * Applies wrapping, fitting and truncation to each text node of a selection. Most settings are
 * either a constant or a per-node ValueFunction, and setting one form clears the other.
 */
public class TextFlow implements RunFunction<Selection<?>>
{
  public static final String        CENTER                    = "center";
  public static final String        RIGHT                     = "right";
  public static final String        LEFT                      = "left";
  public static final String        TOP                       = "top";
  public static final String        BOTTOM                    = "bottom";
  public static final String        MIDDLE                    = "middle";
  private static final String   _CENTER                   = "middle";
  private static final String   _RIGHT                    = "end";
  private static final String   _LEFT                     = "start";
  private static final String   _DY                       = "dy";
  private static final String   _FONT_SIZE                = "font-size";
  private static final String   _FONT                     = "font";
  private static final String   _LINE_HEIGHT              = "line-height";
  private static final String   _WIDTH                    = "width";
  private static final String   _HEIGHT                   = "height";
  private static final String   _X                        = "x";
  private static final String   _Y                        = "y";
  private static final String   _H_ALIGN                  = "text-anchor";
  private static final String   _V_ALIGN                  = "alignment-baseline";
  private static final String   _BIDI                     = "unicode-bidi";
  private static final String   _BIDI_EMBED               = "embed";
  private static final String   _BIDI_OVERRIDE            = "bidi-override";
  private static final String   _DIRECTION                = "direction";
  private static final String   _LTR                      = "ltr";
  private static final String   _NAME                     = "name";
  private static final String   _TRANSFORM                = "transform";
  private static final String   _TSPAN                    = "tspan";
  private static final String   FONT_STYLE                = "font-style";
  private static final String   FONT_VARIANT              = "font-variant";
  private static final String   FONT_WEIGHT               = "font-weight";
  private static final String   FONT_SIZE                 = "font-size";
  private static final String   LINE_HEIGHT               = "line-height";
  private static final String   FONT_FAMILY               = "font-family";
  /**
   * An identity translate placed before the translations this class appends. The next run cuts the
   * transform at this marker, so padding and alignment shifts do not pile up.
   */
  public static final String TSPAN_TRANSFORM_MARKER = " translate(0.0000,0.0000)";

  /**
   * Reset for every node, so only the first translate appended to that node carries the marker.
   */
  private boolean  _transformMarkerAdded = false;
  private static final double EM         = 1.36;

  /**
   * Shared default. padding(int, ...) replaces it with a new Insets instead of changing it.
   */
  private static final com.ibm.vida.rave.core.geom.Insets DEFAULT_PADDING = _createInsets();

  private boolean _wrap     = false;
  private boolean _fit      = false;
  private boolean _truncate = false;
  private boolean _drop     = true;
  private boolean _dropOnClip = false;
  private boolean _dropOnTruncate = false;
  
  private Integer                                                                 _overflow_min   = 0;
  private FontChecker                                                             _fontChecker;
  private ValueFunction<SceneNode, Integer>                                       _overflow_minFn = null;
  private String                                                                  _text_overflow  = "...";
  private ValueFunction<SceneNode, String>                                        _text_overflowFn = null;

  /**
   * Once any horizontal alignment is given, right-to-left text is no longer right-aligned
   * automatically.
   */
  private boolean _alignement_set = false;
  private com.ibm.vida.rave.core.internal.collections.OMap<String, String> _current_styles;
  private String _alignment   = LEFT;
  private ValueFunction<SceneNode, String>                                    _alignmentFn    = null;
  private String                                                              _valignment     = TOP;
  private ValueFunction<SceneNode, String>                                    _valignmentFn   = null;
  private Insets                                                              _padding        = DEFAULT_PADDING;
  private ValueFunction<SceneNode, Insets>                                    _paddingFn      = null;
  private Double                                                              _lineSpacing    = null;
  private ValueFunction<SceneNode, Double>                                    _lineSpacingFn  = null;
  private Dim                                                            _extent         = null;
  /**
   * Default extent: the width and height attributes when they parse, otherwise the node's bounding
   * box.
   */
  private ValueFunction<SceneNode, Dim>                                  _extentFn       = new ValueFunction<SceneNode, Dim>()
                                                                                                      {
                                                                                                        public Dim getValue(
                                                                                                            SceneNode text_node,
                                                                                                            Object data, int index,
                                                                                                            int groupIndex)
                                                                                                        {
                                                                                                          RaveRect bBox = Rave.util
                                                                                                              .getBBox(text_node);

                                                                                                          CSSSize css_width = Rave.util.parseCSSSize(
                                                                                                              text_node
                                                                                                                  .getAttribute(_WIDTH));
                                                                                                          double width = css_width == null ? bBox.width
                                                                                                              : css_width.value;

                                                                                                          CSSSize css_heigth = Rave.util.parseCSSSize(
                                                                                                              text_node
                                                                                                                  .getAttribute(_HEIGHT));
                                                                                                          double height = css_heigth == null ? bBox.height
                                                                                                              : css_heigth.value;

                                                                                                          return new Dim(width, height);}};
  /**
   * The default font size range has no upper limit and a lower limit of 4.0.
   */
  private Double                                                      _maxFontSize   = Double.POSITIVE_INFINITY;
  private ValueFunction<SceneNode, Double>                            _maxFontSizeFn = null;
  private Double                                                      _minFontSize   = 4.0;
  private ValueFunction<SceneNode, Double>                            _minFontSizeFn = null;

  /**
   * Origin taken from the node's x/y, with width and height already reduced by the padding.
   */
  private final class Bounds
  {
    public final double x;
    public final double y;
    public final double width;
    public final double height;

    public Bounds(double x, double y, double width, double height)
    {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
    }
  }

  /**
   * specify whether the text should be discarded when no line could be produced, default: true
   * 
   * @param drop_lines
   * @return
   */
  public TextFlow dropTextOnFail(boolean drop_lines)
  {
    _drop = drop_lines;
    return this;
  }

  /**
   * query current status of dropping text on fail
   * 
   * @return
   */
  public boolean dropTextOnFail()
  {
    return _drop;
  }

  /**
   * specify whether partially clipped text should be discarded
   * 
   * @param dropOnClip
   * @return
   */
  public TextFlow dropTextOnClip(boolean dropOnClip)
  {
    _dropOnClip = dropOnClip;
    return this;
  }

  /**
   * query current status of clip drops
   * 
   * @return
   */
  public boolean dropTextOnClip()
  {
    return _dropOnClip;
  }

  /**
   * specify whether truncated text should be discarded
   * 
   * @param dropOnTruncate
   * @return
   */
  public TextFlow dropTextOnTruncate(boolean dropOnTruncate)
  {
    _dropOnTruncate = dropOnTruncate;
    return this;
  }

  /**
   * query current status of dropping truncation
   * 
   * @return
   */
  public boolean dropTextOnTruncate()
  {
    return _dropOnTruncate;
  }

  /**
   * query wrapping behavior
   * 
   * @return
   */
  public boolean wrap()
  {
    return _wrap;
  }

  /**
   * enable/disable wrapping
   */
  public TextFlow wrap(boolean wrapping)
  {
    _wrap = wrapping;
    return this;
  }

  /**
   * query text fitting behavior
   * 
   * @return
   */
  public boolean fit()
  {
    return _fit;
  }

  /**
   * enable/disable text fitting
   */
  public TextFlow fit(boolean fitting)
  {
    _fit = fitting;
    return this;
  }

  /**
   * query text truncation behavior
   * 
   * @return
   */
  public boolean truncate()
  {
    return _truncate;
  }

  /**
   * enable/disable text truncation
   */
  public TextFlow truncate(boolean truncation)
  {
    _truncate = truncation;
    return this;
  }

  /**
   * specify a callback function for the minimum number of characters beyond which truncated lines are
   * discarded
   * 
   * @param overflowMinFn
   * @return
   */
  public TextFlow truncationMinChars(ValueFunction<SceneNode, Integer> overflowMinFn)
  {
    _overflow_minFn = overflowMinFn;
    _overflow_min = null;
    return this;
  }

  /**
   * retrieve the current <em>or function object</em> that describes the minimum number of characters beyond which
   * truncated lines are discarded
   * 
   * @return
   */
  public Object truncationMinChars()
  {
    return _overflow_minFn == null ? _overflow_min : _overflow_minFn;
  }

  /**
   * specify a constant minimum number of characters beyond which truncated lines are discarded
   * 
   * @param minimum
   * @return
   */
  public TextFlow truncationMinChars(int minimum)
  {
    _overflow_min = minimum;
    _overflow_minFn = null;
    return this;
  }

  /**
   * specify a constant ellipses string to show that further text exists
   * 
   * @param ellipses
   * @return
   */
  public TextFlow textTruncateIndicator(String ellipses)
  {
    _text_overflow = ellipses;
    _text_overflowFn = null;
    return this;
  }

  /**
   * specify a callback function for computing the ellipses to show that further text exists
   * 
   * @param ellipses
   * @return
   */
  public TextFlow textTruncateIndicator(ValueFunction<SceneNode, String> ellipses)
  {
    _text_overflowFn = ellipses;
    _text_overflow = null;
    return this;
  }

  /**
   * retrieve the current ellipses spec, whether object or constant
   * 
   * @return
   */
  public Object textTruncateIndicator()
  {
    return _text_overflow == null ? _text_overflowFn : _text_overflow;
  }

  /**
   * specify constant width & height values
   * 
   * @param width
   * @param height
   * @return
   */
  public TextFlow extent(int width, int height)
  {
    _extent = new Dim(width, height);
    _extentFn = null;
    return this;
  }

  /**
   * specify a callback that computes width & height values
   * 
   * @param extentFn
   * @return
   */
  public TextFlow extent(ValueFunction<SceneNode, Dim> extentFn)
  {
    _extentFn = extentFn;
    _extent = null;
    return this;
  }

  /**
   * query current extent specified, whether object or constant
   * 
   * @return
   */
  public Object extent()
  {
    return _extent == null ? _extentFn : _extent;
  }

  /**
   * line spacing as a multiplier greater than 1. Default is 1.36x of font-size
   * 
   * @param lineSpacing
   * @return
   */
  public TextFlow spacing(double lineSpacing)
  {
    _lineSpacing = lineSpacing;
    _lineSpacingFn = null;
    return this;
  }

  /**
   * specify a callback function for computing line-spacing. This is a multiplier greater than 1. Default is 1.36x of
   * font-size
   * 
   * @param lineSpacingFn
   * @return
   */
  public TextFlow spacing(ValueFunction<SceneNode, Double> lineSpacingFn)
  {
    _lineSpacingFn = lineSpacingFn;
    _lineSpacing = null;
    return this;
  }

  /**
   * returns the line spacing spec, whether object or constant
   * 
   * @return
   */
  public Object spacing()
  {
    return _lineSpacingFn == null ? _lineSpacing : _lineSpacingFn;
  }

  /**
   * specify the horizontal alignment
   * 
   * @param h_alignment
   *            {LEFT, RIGHT, or CENTER}
   * @return
   */
  public TextFlow alignment(String h_alignment)
  {
    if (CENTER.equals(h_alignment))
    {
      _alignment = CENTER;
    }
    else if (RIGHT.equals(h_alignment))
    {
      _alignment = RIGHT;
    }
    else
    {
      _alignment = LEFT;
    }

    _alignement_set = true;

    _alignmentFn = null;

    return this;
  }

  /**
   * specify a callback function for computing the horizontal alignment
   * 
   * @param alignmentFn
   * @return
   */
  public TextFlow alignment(ValueFunction<SceneNode, String> alignmentFn)
  {
    _alignmentFn = alignmentFn;
    _alignement_set = true;
    return this;
  }

  /**
   * returns the horizontal alignment spec
   * 
   * @return
   */
  public Object alignment()
  {
    return _alignmentFn == null ? _alignment : _alignmentFn;
  }

  /**
   * specify a constant vertical alignment
   * 
   * @param v_alignment
   *            {TOP, BOTTOM, or MIDDLE}
   * @return
   */
  public TextFlow valignment(String v_alignment)
  {
    if (MIDDLE.equals(v_alignment))
    {
      _valignment = MIDDLE;
    }
    else if (BOTTOM.equals(v_alignment))
    {
      _valignment = BOTTOM;
    }
    else
    {
      _valignment = TOP;
    }

    _valignmentFn = null;

    return this;
  }

  /**
   * specify a callback function for computing the vertical alignment
   * 
   * @param alignmentFn
   * @return
   */
  public TextFlow valignment(ValueFunction<SceneNode, String> alignmentFn)
  {
    _valignmentFn = alignmentFn;
    _valignment = null;
    return this;
  }

  /**
   * returns the vertical alignment spec
   * 
   * @return
   */
  public Object valignment()
  {
    return _valignmentFn == null ? _valignment : _valignmentFn;
  }

  private static final Insets _createInsets()
  {
    Insets result = new Insets();

    result.top = 0;
    result.left = 0;
    result.bottom = 0;
    result.right = 0;

    return result;
  }

  public Object run(Selection<?> text, Object... args)
  {
    flow(text);
    
    return null;
  }

  public void flow(Selection<?> text)
  {
    boolean wrap = wrap();
    boolean fit = fit();
    boolean truncate = truncate();

    // flags in operation byte:
    // bit 0 for wrapping
    // bit 1 for text fitting
    final byte operation = (byte) ((wrap ? 1 : 0) | (fit ? 2 : 0));
    final TextFlow self = this;
    // One checker per TextFlow, reused for the node itself and for every tspan generated for it.
    if(_fontChecker == null) {
      _fontChecker = new FontChecker();
    }

    text.each(new CallbackFunction<SceneNode>()
    {
      public void run(SceneNode node, Object data, int index, int groupIndex)
      {
        // Do nothing if the node has no text
        String text = node.getText();
        // Nodes without text are left untouched, including their transform.
        if (text == null || text.length() == 0)
        {
          return;
        }

        // Runs before the computed styles are read below, so the font struct and sizes can reflect
        // a replaced family.
        final boolean fontReplaced = self._fontChecker.replaceLimitedFonts(node);
        
        Object transform = node.getAttribute(_TRANSFORM);

        transform = ((transform != null) ? ObjectConverter.toString(transform) : "");

        // if there was previously a transform marker, remove the transform marker
        int markerPos = ((String)transform).indexOf(TSPAN_TRANSFORM_MARKER);
        // Undo the previous run. A marker at position 0 means the attribute held only our
        // translations, so it is removed; otherwise it is cut at the marker. For example,
        // "rotate(12) translate(0.0000,0.0000) translate(5,3)" goes back to "rotate(12)".
        if(markerPos != -1) {
          if(markerPos == 0) {
            node.removeAttribute(_TRANSFORM);
          } else {
            // strip the marker and the translations appended after it
            transform = ((String)transform).substring(0, markerPos);
            node.setAttribute(_TRANSFORM, transform);
          }
        }

        // make sure that the marker is added again for this node
        self._transformMarkerAdded = false;

        // The node is passed only when truncating, so otherwise the overflow string stays null.
        TextOperation text_operation = self._getOperation(operation, (truncate ? node : null), data, index, groupIndex);
        // No operation for this flag combination, so the node is left as it is.
        if (text_operation == null)
        {
          return;
        }

        /*
         * feed in constraints
         */
        // truncation constraint
        text_operation.overflowMin((int)(self._overflow_minFn != null ?
            (Integer)self._overflow_minFn.getValue(node, data, index, groupIndex) :
            ObjectConverter.toInt(self._overflow_min)));

        // text size constraint
        self._current_styles = node.getComputedStyles();

        // Padding is resolved first, because the bounds subtract it from the extent.
        Insets insets = (self._paddingFn != null) ? self._paddingFn.getValue(node, data, index, groupIndex)
            : self._padding;

        Bounds bounds = self._getBounds(node, data, index, groupIndex, insets);
        text_operation.size(bounds.width, bounds.height);

        // font size constraint
        double font_size = self._calculateFontSize(node, data, index, groupIndex);
        text_operation.font(TextFlow.createFontStruct(self._current_styles));
        text_operation.fontSize(font_size);

        // font size range constraint (optional)
        text_operation.maxFontSize(self._maxFontSizeFn != null ? (Double)self._maxFontSizeFn.getValue(node, data,
            index, groupIndex) : self._maxFontSize);
        text_operation.minFontSize(self._minFontSizeFn != null ? (Double)self._minFontSizeFn.getValue(node, data,
            index, groupIndex) : self._minFontSize);

        // line spacing
        double em = self._calculateSpacing(node, data, index, groupIndex, font_size);
        text_operation.em(em);

        // determine the text direction
        int determineDirection = Rave.bidi.format.determineDirection(text);

        // Only a result of 1 counts as right-to-left.
        final boolean rtl = determineDirection == 1;

        text_operation.text(text);

        // run text wrapper
        TextData result = text_operation.run();

        List<String> lines = result.lines;

        // drop lines according to spec
        if ((self.dropTextOnClip() && result.clipped) ||
            (self.dropTextOnTruncate() && result.truncated))
        {
          // discard all lines, leaving a single blank one
          lines.clear();
          lines.add("");
        }
        else if (lines.size() == 0)
        {
          // No line was produced. Show either a blank line or the original unwrapped text.
          if (self.dropTextOnFail())
          {
            lines.add("");
          }
          else
          {
            lines.add(node.getText());
          }
        }

        // apply padding, bidi and alignment attributes to the text node
        self._applyTextNodeAttributes(bounds.width, bounds.height, node, data, index, groupIndex, insets, rtl);

        // apply the fitted font
        if(fit || fontReplaced) {
          // The resulting font shorthand is written, as important, only when fitting or after a
          // font replacement. A font-size that differs from the fitted one clears the shorthand
          // first.
          String fontSize = (String)node.getStyle(FONT_SIZE);
          if(fontSize != null && fontSize != "" && !fontSize.equals(result.font.fontSize)) {
            node.setStyle(_FONT, null);
          }
          node.setStyle(_FONT, result.font.toString(), "important");
        }

        // This must follow the attribute step, which empties the node's text. A single unwrapped
        // line is written back directly; anything else becomes tspans.
        if (self._wrap || result.lines.size() != 1)
        {
          self._generateTspans(result, bounds, node, data, index, groupIndex, rtl);
        }
        else // when this is an unwrapped, single-line string
        {
          // Set text directly
          node.setText(result.lines.get(0));
        }
      }
    });
  }

  private static FontStyleStruct createFontStruct(OMap<String, String> style)
  {
    FontStyleStruct struct = new FontStyleStruct();

    struct.fontStyle = style.get(FONT_STYLE);
    struct.fontVariant = style.get(FONT_VARIANT);
    struct.fontWeight = style.get(FONT_WEIGHT);
    struct.fontSize = style.get(FONT_SIZE);
    struct.lineHeight = style.get(LINE_HEIGHT);
    struct.fontFamily = style.get(FONT_FAMILY);

    return struct;
  }

  // if there's a lineSpacing modifier, use it, otherwise calculate
  protected Double _calculateSpacing(SceneNode node, Object data, int index, int groupIndex, double font_size)
  {
    // Precedence: explicit spacing, then the line-height style, then the dy attribute, then EM. A
    // line-height of 18 with font size 12 gives 1.5. A zero font size divides by 1 instead.
    if (spacing() == null)
    {
      // we first need to determine whether there's an inherited height value
      // defined, and use
      // it if present, overriding dy setting
      CSSSize styled_height = Rave.util.parseCSSSize(_current_styles.get(_LINE_HEIGHT));
      double line_height = styled_height != null ? styled_height.value : 0;

      if (line_height > 0)
      {
        return line_height / (font_size == 0 ? 1 : font_size);
      }
      else
      {
        CSSSize dy_attr = Rave.util.parseCSSSize(_current_styles.get(_DY));

        if (dy_attr != null)
        {
          return dy_attr.value / font_size;
        }
        else
        {
          return EM;
        }
      }
    }
    else
    {
      return _lineSpacingFn != null ? _lineSpacingFn.getValue(node, data, index, groupIndex) : _lineSpacing;
    }
  }

  protected Double _calculateFontSize(SceneNode node, Object data, int index, int groupIndex)
  {
    CSSSize size = Rave.util.parseCSSSize(_current_styles.get(_FONT_SIZE));

    // Without a parseable font-size, the bounding-box height is used.
    double font_size = size != null ? size.value : Rave.util.getBBox(node).height;

    return font_size;
  }

  protected TextOperation _getOperation(byte operation, SceneNode node, Object data, int index, int groupIndex)
  {
    String overflow = null;
    if (node != null)
    {
      // The indicator is computed per node, from the callback when one is set.
      overflow = _text_overflowFn != null ? _text_overflowFn.getValue(node, data, index, groupIndex) : _text_overflow;
    }

    return TextOperation.getOperation(operation, overflow);
  }

  public Object padding()
  {
    return _padding == null ? _paddingFn : _padding;
  }

  /**
   * specify constant padding around the text
   * 
   * @param top
   * @param left
   * @param bottom
   * @param right
   * @return
   */
  public TextFlow padding(int top, int left, int bottom, int right)
  {
    _padding = new Insets();

    _padding.top = top;
    _padding.left = left;
    _padding.bottom = bottom;
    _padding.right = right;

    _paddingFn = null;

    return this;
  }

  public TextFlow padding(ValueFunction<SceneNode, Insets> paddingFn)
  {
    _paddingFn = paddingFn;
    _padding = null;
    return this;
  }

  public Object minFont()
  {
    return _minFontSize == null ? _minFontSizeFn : _minFontSize;
  }

  public TextFlow minFont(ValueFunction<SceneNode, Double> minFontSizeFn)
  {
    _minFontSizeFn = minFontSizeFn;
    _minFontSize = null;
    return this;
  }

  @SwiftMethodOverload(skipOverloads = "Bool")
  public TextFlow minFont(Object size)
  {
    _minFontSize = ObjectConverter.toDouble(size);
    _minFontSizeFn = null;
    return this;
  }

  public Object maxFont()
  {
    return _maxFontSizeFn == null ? _maxFontSize : _maxFontSizeFn;
  }

  public TextFlow maxFont(ValueFunction<SceneNode, Double> fontSizeFn)
  {
    _maxFontSizeFn = fontSizeFn;
    _maxFontSize = null;
    return this;
  }

  @SwiftMethodOverload(skipOverloads = "Bool")
  public TextFlow maxFont(Object size)
  {
    _maxFontSize = ObjectConverter.toDouble(size);
    _maxFontSizeFn = null;
    return this;
  }

  private Bounds _getBounds(SceneNode node, Object data, int index, int groupIndex, Insets insets)
  {
    Dim ext = _extentFn != null ? _extentFn.getValue(node, data, index, groupIndex) : _extent;

    // the x & y of text elements is sometimes defined by an attr and sometimes by a style
    CSSSize size = node.getAttribute(_X) != null ? Rave.util.parseCSSSize(node.getAttribute(_X)) : Rave.util
        .parseCSSSize(_current_styles.get(_X));
    // x and y come from the attribute if present, otherwise from the computed style. A missing or
    // unparseable value gives 0.
    double x = size == null ? 0 : node.getSizePx(size);

    size = node.getAttribute(_Y) != null ? Rave.util.parseCSSSize(node.getAttribute(_Y)) : Rave.util
        .parseCSSSize(_current_styles.get(_Y));

    double y = size == null ? 0 : node.getSizePx(size);

    // An extent of 100x40 with padding top 2, left 5, bottom 2 and right 5 gives 90x36. The
    // left/top offset itself is applied later as a translate on the node.
    double width = ext.getWidth() - insets.left - insets.right;
    double height = ext.getHeight() - insets.top - insets.bottom;

    return new Bounds(x, y, width, height);
  }

  private void _applyTextNodeAttributes(double width, double height, SceneNode node, Object data, int index, int groupIndex, com.ibm.vida.rave.core.geom.Insets insets, boolean rtl)
  {

    // re-apply existing transforms & add the padding to the text node only (tspan
    // will inherit the padding that
    // way)

    // complete case: transform="translate(20) rotate(12,0,0) scale(12) skewX(25) skewY(2) matrix(0,0,0,0,0,0)"

    Object transform = node.getAttribute(_TRANSFORM);
    transform = transform != null ? ObjectConverter.toString(transform) : "";

    // Only a non-zero left or top inset needs a translate. Right and bottom insets only shrink the
    // bounds.
    if(!(insets.left == 0 && insets.top == 0)) {
      // the marker lets the next run strip the translations appended here
      transform = ((String)transform) + _transformMarker() + " " + "translate(" + insets.left + "," + insets.top + ")";
      node.setAttribute(_TRANSFORM, transform);
    }

    // remove the text contents of the text node
    node.setText(null);

    // if the text was RTL, add the bidi override styles to the text node
    // (nested tspans will inherit this)
    if (rtl)
    {
      node.setStyle(_BIDI, _BIDI_OVERRIDE);
      // this seems a little confusing, but we're asserting that the base text dir is LTR
      node.setStyle(_DIRECTION, _LTR);
    }

    String h_align = _alignmentFn != null ? _alignmentFn.getValue(node, data, index, groupIndex) : _alignment;

    // if direction is rtl and no explicit alignment
    // is set, then we align right
    boolean align_rtl = rtl && !_alignement_set;

    // Right alignment anchors at the end and shifts by the full width. Centre shifts by half, so a
    // width of 90 gives translate(45.0,0). Both build on transform, which already includes any
    // padding translate added above.
    if (h_align.equals(RIGHT) || align_rtl)
    {
      node.setStyle(_H_ALIGN, _RIGHT);
      node.setAttribute(_TRANSFORM, ((String)transform) + _transformMarker() + " " + "translate(" + width + ",0)");
    }
    else if (h_align.equals(CENTER))
    {
      node.setStyle(_H_ALIGN, _CENTER);
      node.setAttribute(_TRANSFORM, ((String)transform) + _transformMarker() + " " + "translate(" + (width / 2) + ",0)");
    }
  }

  /**
   * Returns the marker only on the first call for a node, so it sits before the first appended
   * translate.
   */
  private String _transformMarker() {
    if(_transformMarkerAdded == false) {
      _transformMarkerAdded = true;
      return TSPAN_TRANSFORM_MARKER;
    } else {
      return "";
    }
  }

  private void _generateTspans(TextData result, Bounds bounds, SceneNode node, Object data, int index, int groupIndex, boolean rtl)
  {
    Selector text_node = Rave.select(node);

    List<String> lines = result.lines;

    double _height = 0;
    Object dy = result.lineHeight;

    // Lines stop once the accumulated height reaches the bounds. With height 40 and line height
    // 15, lines are emitted at 0, 15 and 30, leaving _height at 45.
    for (int n = 0; n < lines.size() && _height < bounds.height; _height += result.lineHeight, n++)
    {
      String line = lines.get(n);

      // place line in tspans
      Selector tspan = text_node.append(_TSPAN).attr(_NAME, "line#" + n).attr(_WIDTH, bounds.width).attr(_X, bounds.x).text(line);

      //original text node has to inject drop-shadow style on newly created tspan
      CallbackFunction<SceneNode> recomputeStyles = new CallbackFunction<SceneNode>() {
        public void run(SceneNode context, Object data, int index, int groupIndex) {
          context.setProperty("_rave_drop_shadow", text_node.node().getProperty("_rave_drop_shadow"));
        }
      };
      // Each tspan copies the node's drop-shadow property and gets its own font check.
      tspan.each(recomputeStyles);
      tspan.call(_fontChecker);

      // don't translate the first line
      if (n != 0)
      {
        // dy is relative, so each later line moves down one line height, while x is reset to
        // bounds.x on every line.
        tspan.attr(_DY, dy);
      }

      // if rtl, embed the bidi level of each line
      if (rtl)
      {
        tspan.attr(_BIDI, _BIDI_EMBED);

        // follow the line's tspan with a newline tspan
        text_node.append(_TSPAN).text("\n");
      }
    }

    // Update the vertical alignment
    String v_align = _valignmentFn != null ? _valignmentFn.getValue(node, data, index, groupIndex) : _valignment;
    // Top alignment needs no shift.
    if (v_align.equals(TOP))
    {
      return;
    }

    Object transform = node.getAttribute(_TRANSFORM);

    transform = transform != null ? ObjectConverter.toString(transform) : "";

    // The space left below the last line. In the example above, 40 - 45 = -5, so middle shifts by
    // -2.5 and bottom by -5. The shift is appended to the current attribute, after any padding and
    // alignment translates.
    double delta_y = bounds.height - _height;
    if (v_align.equals(MIDDLE))
    {
      node.setAttribute(_TRANSFORM, ((String)transform) + _transformMarker() + " " + "translate(0," + (delta_y / 2) + ")");
    }
    else
    {
      node.setAttribute(_TRANSFORM, ((String)transform) + _transformMarker() + " " + "translate(0," + delta_y + ")");
    }
  }
}
