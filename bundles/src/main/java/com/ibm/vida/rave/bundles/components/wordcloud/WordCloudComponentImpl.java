/*
 * Renders words as SVG text elements from nodes that carry each word's text, font size, position
 * and rotation. Execute runs in a fixed order: it sets the group transform (translate plus scale),
 * joins the data by key, then handles exits, enters and updates. When the effect is not "none" and
 * the duration is non-zero, changes are animated. In "2steptransition" mode the words move during
 * the first half of the duration and the group rescales during the second half. Every accessor
 * reads nodes through the replaceable cloud-node accessor at call time.
 */
package com.ibm.vida.rave.bundles.components.wordcloud;

import com.ibm.vida.rave.bundles.component.WordCloudComponent;
import com.ibm.vida.rave.bundles.components.KeyedBundleComponentImpl;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.core.transition.Transition;
import com.ibm.vida.rave.ext.text.nativeImpl.FontChecker;
import com.ibm.vida.rave.library.palette.Palette;

public class WordCloudComponentImpl extends KeyedBundleComponentImpl<WordCloudComponentImpl> implements WordCloudComponent
{
  /**
   * In this effect the words update in the first half of the duration and the group scale animates
   * in the second half.
   */
  public static final String EFFECT_TWO_STEP = "2steptransition";

  private ArrayEx<Object>               _data = null;
  private Palette _colorPalette = null;
  private String                      _effect                         = null;
  private RectStruct                  _size;
  private double                      _scale                          = 1.0;
  private double                      _tx                             = 0.0;
  private double                      _ty                             = 0.0;
  /**
   * Defaults to 0, which turns off every transition in execute.
   */
  private int                         _duration;
  private OMap<String, Object>   _font                           = null;
  private ValueFunction<Object, String> _wordAccessor;
  private ValueFunction<Object, Object> _fontSizeAccessor;
  private ValueFunction<Object, Object> _transformFunction;
  private ValueFunction<Object, Object> _exitTransformFunction;
  /**
   * By default the datum is cast directly to a WordCloudDataNode; cloudNodeAccessor can replace
   * this for other data shapes.
   */
  private SingleValueFunction<WordCloudDataNode, Object> _cloudNodeAccessor;


  public WordCloudComponentImpl()
  {
    final WordCloudComponentImpl self = this;
    this._cloudNodeAccessor = new SingleValueFunction<WordCloudDataNode, Object>() { 
      public WordCloudDataNode getValue(Object data) {
        return (WordCloudDataNode) data;
      }};

    this._wordAccessor = new ValueFunction<Object, String>()
    {
      public String getValue(Object context, Object data, int index, int groupIndex)
      {
        // Reads the node through self._cloudNodeAccessor on each call, so a later
        // cloudNodeAccessor call also changes the text, size and transform functions.
        return self._cloudNodeAccessor.getValue(data).text;
      }
    };
    this._fontSizeAccessor = new ValueFunction<Object, Object>()
    {
      public Object getValue(Object context, Object data, int index, int groupIndex)
      {
        // Appends the "px" unit to the node's size for use as a CSS font size.
        return self._cloudNodeAccessor.getValue(data).size + "px";
      }
    };
    this._transformFunction = new ValueFunction<Object, Object>()
    {
      public Object getValue(Object context, Object data, int index, int groupIndex)
      {
        WordCloudDataNode d = self._cloudNodeAccessor.getValue(data);
        // Places each word at its node position, then rotates it by the node's rotation in
        // degrees.
        return "translate(" + d.x + "," + d.y + ")rotate(" + d.rotate + ")";
      }
    };
    this._exitTransformFunction = new ValueFunction<Object, Object>()
    {
      public Object getValue(Object context, Object data, int index, int groupIndex)
      {
        WordCloudDataNode d = self._cloudNodeAccessor.getValue(data);
        // Exiting words keep their x and slide to 100 units below the height in _size, so _size
        // must be set whenever exits are animated.
        return "translate(" + d.x + "," + (self._size.height + 100) + ")";
      }
    };
  }

  @Override
  public String type()
  {
    return "WordCloudComponent";
  }

  @Override
  protected void execute(Selector selector)
  {
    preExecute();
    setTransform(selector);
    Selector shapes = createShapes(_data, selector);
    shapesExit(shapes);
    shapesEnter(shapes);
    shapesUpdate(shapes);
  }

  /**
   * Builds the group transform: translation from _tx/_ty and scale from _scale, animated from the
   * previously applied scale when there is one.
   */
  private void setTransform(Selector selector)
  {
    String translate = "translate(" + _tx + "," + _ty + ")";
    String transform = translate;
    String oldTransform = ObjectConverter.toString(selector.attr("transform"));
    if (oldTransform != null)
    {
      // keep the current scale so the transition starts from it
      int scaleStartIndex = oldTransform.indexOf("scale(");
      if (scaleStartIndex > -1)
      {
        // For example, an old transform "translate(0,0) scale(2)" with _tx=_ty=5 becomes
        // "translate(5.0,5.0)scale(2)", so the scale transition starts from 2 rather than jumping.
        transform += oldTransform.substring(scaleStartIndex, oldTransform.length());
      }
    }

    // In two-step mode a duration of 1000 gives a delay of 500 and a run of 500; the integer
    // division turns 1001 into 500 and 500.
    if (!("none".equals(_effect)) && (_duration != 0))
    {

      selector.attr("transform", transform)
        .transition("scale")
        .delay(EFFECT_TWO_STEP.equals(_effect) ? _duration / 2 : 0)
        .duration(EFFECT_TWO_STEP.equals(_effect) ? _duration / 2 : _duration)
        .attr("transform", translate + " scale(" + _scale + ")");
    }
    else
    {
      // Without animation the final translate and scale are applied at once.
      selector.attr("transform", translate + " scale(" + _scale + ")");
    }

  }

  private Selector createShapes(ArrayEx<Object> words, Selector selector)
  {
    // Requires data to have been set, since the word array is converted before the key-based join.
    Selector shapes = selector
      .selectAll("text")
      .data(words.toArray(), getKey());
    return shapes;
  }
  private void shapesEnter(Selector shapes)
  {
    // Entering text only gets anchor, class and fill here; its font size and position come from
    // shapesUpdate, which runs right after.
    shapes.enter()
      .append("text")
      .attr("text-anchor", "middle")
      .attr("class", "word")
      .classed("element-shape", true)
      .style("fill", (ValueFunction)_colorPalette)
      .style("vector-effect", "non-scaling-stroke");
  }

  private void shapesUpdate(Selector shapes)
  {

    // The font checker is an optional capability; when present it runs on the selection after the
    // text and font styles are applied.
    FontChecker fontChecker = (FontChecker)Rave.capabilities.extension("fontchecker");
    shapes.text(_wordAccessor).style(_font);
    if(fontChecker != null)
    {
      shapes.call((RunFunction) fontChecker);
    }
    shapes.order();

    if (!("none".equals(_effect)) && (_duration != 0))
    {
      // No delay is set, so in two-step mode this half-duration update finishes exactly when the
      // delayed group scale transition begins.
      Transition t = (Transition)shapes.transition("update")
        .duration(EFFECT_TWO_STEP.equals(_effect) ? _duration / 2 : _duration)
        .style("fill", (ValueFunction)_colorPalette)
        .style("font-size", _fontSizeAccessor)
        .attr("transform", _transformFunction);
      // The render callback receives the transition when animating, otherwise the plain selection,
      // in both cases labelled "elements".
      if (_renderCallback != null)
      {
        t.call(_renderCallback, "elements");
      }
    }
    else
    {
      Selector s = shapes.style("fill", (ValueFunction)_colorPalette)
        .style("font-size", _fontSizeAccessor)
        .attr("transform", _transformFunction);
      if (_renderCallback != null)
      {
        s.call(_renderCallback, "elements");
      }
    }
  }

  private void shapesExit(Selector shapes)
  {
    // Exits use the full duration even in two-step mode.
    if (!("none".equals(_effect)) && (_duration != 0))
    {
      shapes.exit()
        .transition("update")
        .duration(_duration)
        .attr("transform", _exitTransformFunction).remove();
    }
    else
    {
      shapes.exit().remove();
    }
  }

  public WordCloudComponentImpl data(ArrayEx<? extends Object> data)
  {
    // Unchecked cast; the component only reads the elements as Objects.
    _data = (ArrayEx<Object>)data;
    return this;
  }

  public WordCloudComponentImpl colorPalette(Palette colorPalette)
  {
    _colorPalette = colorPalette;
    return this;
  }

  public WordCloudComponentImpl effect(String effect)
  {
    _effect = effect;
    return this;
  }

  public WordCloudComponentImpl size(RectStruct size)
  {
    _size = size;
    return this;
  }

  public WordCloudComponentImpl font(OMap<String, Object> font)
  {
    _font = font;
    return this;
  }

  public WordCloudComponentImpl cloudNodeAccessor(SingleValueFunction<WordCloudDataNode, Object> accessor)
  {
    _cloudNodeAccessor = accessor;
    return this;
  }

  public WordCloudComponentImpl scale(double scale)
  {
    _scale = scale;
    return this;
  }

  public WordCloudComponentImpl translate(double tx, double ty)
  {
    _tx = tx;
    _ty = ty;
    return this;
  }

  public WordCloudComponentImpl duration(int duration)
  {
    _duration = duration;
    return this;
  }
}
