/*
 * Draws one labelled SVG group per VaneData next to the plot area, using a data join keyed by each
 * item's id. render removes groups whose ids are no longer in the list and gives new groups a
 * background rect and a text node. It then positions and styles the joined groups. getTranslateFn
 * picks placement outside the axis or on the line, based on the shared render info's
 * hasSpaceOnAxis flag. The same flag and each item's Position set the background x, text offset
 * and text anchor. After the font checker runs on the text, any background whose vane has no
 * positive size is resized to its measured text.
 */
package com.ibm.vida.vizbundles.common.rendering.decorations.renderers;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.ext.text.nativeImpl.FontChecker;
import com.ibm.vida.vizbundles.common.rendering.decorations.IRenderer;
import com.ibm.vida.vizbundles.common.rendering.decorations.data.VaneData;
import com.ibm.vida.vizbundles.extensions.decorations.Position;
import com.ibm.vida.vizbundles.extensions.decorations.lines.Vane;
import com.ibm.vipr.renderingservice.property.Font;
import com.ibm.vipr.renderingservice.util.Bounds;

import java.util.List;

public class VaneRenderer implements IRenderer<List<VaneData>>{

  private final BaseLineRenderInfo _renderInfo;
  /**
   * Fallback font handed to FontHelper alongside each vane's own font. It is null until setFont is
   * called and is read at every render, so it must be set beforehand to take effect.
   */
  private Font _font;

  VaneRenderer( BaseLineRenderInfo _baseLineInfo ) {
    this._renderInfo = _baseLineInfo;
    this._font = null;
  }

  public void setFont( Font _font ) {
    this._font = _font;
  }

  @Override
  public void render( SceneNode svgElement, List<VaneData> vaneDataList ) {

    // Looked up by name and cast; it is invoked on the text selection once captions and font
    // styles are set.
    FontChecker fontChecker = ( FontChecker )Rave.capabilities.extension( "fontchecker" );

    //these vars are global to the render
    double defaultWidth = 54;
    Bounds bounds = _renderInfo.getPlotAreaBounds();

    Selector container = Rave.select(svgElement);

    // Keying by getId lets a vane that is still present keep its existing group across renders
    // instead of being rebuilt.
    Selector groupSelection = container.selectAll(".vane").data(vaneDataList, createVaneDataKeyLambda());
    groupSelection.exit().remove();

    Selector enterSelection = groupSelection.enter().append("g").attr("class", "vane");
    // A rect of height 16 at y -10 spans -10..6 around the group origin, so text shifted down by 2
    // or 3 sits inside it.
    enterSelection.append("rect").attr("class", "vaneBackground").attr("height", 16).attr("y", -10).attr("fill-opacity", 0.9);
    enterSelection.append("text").attr("class", "vaneText").style("fill", "rgb(106, 115, 115)");

    groupSelection.attr("transform", getTranslateFn(bounds));

    groupSelection.selectAll(".vaneBackground")
    .attr("fill", (context1, vaneData, index1, groupIndex1) -> {
      Vane vane = ((VaneData)vaneData).getVane();
      return vane.getFillColor()!= null ? vane.getFillColor().toString() : "white";
    })
    .attr("width", (context1, vaneData, index1, groupIndex1) -> {
      Vane vane = ((VaneData)vaneData).getVane();
      // A positive size is written as the size's own string form, otherwise as 54.
      return (vane.getSize()!=null && vane.getSize().value>0.0) ? vane.getSize().toString() :  defaultWidth;
    })
    .attr("stroke-width", (context1, vaneData, index1, groupIndex1) -> {
      Vane vane = ((VaneData)vaneData).getVane();
      // A stroke is only visible when a stroke colour is given; otherwise the width is 0, so the
      // black fallback below is never drawn.
      return vane.getStrokeColor() != null ?  1 : 0;
    })
    .attr("stroke", (context1, vaneData, index1, groupIndex1) -> {
      Vane vane = ((VaneData)vaneData).getVane();
      return vane.getStrokeColor() != null ? vane.getStrokeColor() : "black";
    })
    .attr("x", getBackgroundXFn(defaultWidth));

    Selector textSelection = groupSelection.selectAll(".vaneText")
    .attr("transform", getTextTranslateFn())
    .style("text-anchor", getTextAnchorFn())
    .style("font-family", getFontFamilyFn(_font))
    .style("font-size", getFontSizeFn(_font))
    .style("font-weight", getFontWeightFn(_font))
    .style("font-style", getFontStyleFn(_font))
    .text((context1, vaneData, index1, groupIndex1) -> {
      Vane vane = ((VaneData)vaneData).getVane();
      return vane.getCaption() != null ? vane.getCaption() : "";
    });

    textSelection.call(fontChecker);

    // size each background without an explicit size to its measured text plus padding
    if (textSelection.size() > 0) {
      groupSelection.each((context1, vaneData, index1, groupIndex1) -> {
        if (((VaneData) vaneData).getVane().getSize().value <= 0.0) {
          double width = Rave.util.getBBox(Rave.select(context1).select(".vaneText").node()).width + 4;
          Rave.select(context1).select(".vaneBackground").attr("width", width).attr("x", getBackgroundXFn(width));
        }
      });
    }

  }


  /**
   * Returns the rect's x as size times a factor. The factor is 0 (extend right) or -1 (extend
   * left) for LEFT and RIGHT, depending on hasSpaceOnAxis, and -0.5 (centred) for TOP and BOTTOM.
   * For example, width 54 gives -54 for LEFT on the axis, 0 for RIGHT on the axis and -27 for TOP.
   */
  private ValueFunction<SceneNode,Double> getBackgroundXFn(final double _width) {

    boolean hasSpaceOnAxis = _renderInfo.hasSpaceOnAxis();
    return (context, data, index, groupIndex) -> {

      VaneData vaneData = (VaneData) data;

      double backgroundXFactor = hasSpaceOnAxis ? 0 : -1;

      Position position = vaneData.getPosition();
      Vane vane = vaneData.getVane();

      if (position == Position.LEFT) {
        backgroundXFactor = hasSpaceOnAxis ? -1 : 0;
      } else if (position == Position.TOP || position == Position.BOTTOM) {
        backgroundXFactor = -0.5;
      }

      // A positive vane size is converted with calculatePx and takes precedence over the passed
      // width.
      double size = vane.getSize().value > 0.0 ? vane.getSize().calculatePx(0.0, 10) : _width;

      return size * backgroundXFactor;
    };

  }


  /**
   * Places the group just outside the plot bounds: 12px beyond the left or right edge, 18.5px
   * above the top, or 22px below the bottom. Only the coordinate across that edge is set; the
   * other stays 0.
   */
  private ValueFunction<SceneNode,?> getTranslateOnAxisFn(final Bounds _bounds) {
    return (context, data, index, groupIndex) -> {
      VaneData vaneData = (VaneData) data;

      double horizontalAxisOffset = 12;
      double topAxisOffset = 18.5;
      double bottomAxisOffset = 22;

      switch (vaneData.getPosition()) {
      case LEFT:
        return "translate(" + (_bounds.getLeft() - horizontalAxisOffset) + ", 0)";
      case RIGHT:
        return "translate(" + (_bounds.getRight() + horizontalAxisOffset) + ", 0)";
      case TOP:
        return "translate(0, " + (_bounds.getTop() - topAxisOffset) + ")";
      case BOTTOM:
        return "translate(0, " + (_bounds.getBottom() + bottomAxisOffset) + ")";
      default:
        return "";
      }
    };
  }

  /**
   * Places the group just inside the plot bounds: 4px in horizontally or 8px in vertically, plus
   * 20 more when the vane has a grabber.
   */
  private ValueFunction<SceneNode,String> getTranslateOnLineFn(final Bounds _bounds) {

    return (context, data, index, groupIndex) -> {

      VaneData vaneData = (VaneData) data;

      double margin = 4;
      double backGroundMargin = 8;

      double grabber = vaneData.hasGrabber() ? 20 : 0;
      double horizontalOffset = grabber + margin;
      double verticalOffset = grabber + backGroundMargin;

      double length = vaneData.getLineWidth().calculatePx(0.0, 10.0);
      // Lifts left/right vanes above the line. A 3px line gives ceil(1.5)+8 = 10, so y is -10.
      double y = Math.ceil(length / 2.0) + backGroundMargin;
      y *= -1.0;

      switch (vaneData.getPosition()) {
      case LEFT:
        return "translate(" + (_bounds.getLeft() + horizontalOffset) + ", " + y + ")";
      case RIGHT:
        return "translate(" + (_bounds.getRight() - horizontalOffset) + ", " + y + ")";
      case TOP:
        return "translate(0, " + (_bounds.getTop() + verticalOffset) + ")";
      case BOTTOM:
        return "translate(0, " + (_bounds.getBottom() - verticalOffset) + ")";
      default:
        // Positions outside the four cases get an empty transform.
        return "";
      }
    };


  }

  /**
   * Chooses placement once per render from the shared render info, before any data is seen.
   */
  private ValueFunction<SceneNode,?> getTranslateFn(final Bounds _bounds) {
    if (_renderInfo.hasSpaceOnAxis()) {
      return getTranslateOnAxisFn(_bounds);
    }
    return getTranslateOnLineFn(_bounds);
  }

  /**
   * Moves the text 2px in from the rect's anchored edge and 3px down, mirroring the factor chosen
   * in getBackgroundXFn. TOP and BOTTOM text is centred, shifted only 2px down.
   */
  private ValueFunction<SceneNode,?> getTextTranslateFn() {

    boolean hasSpaceOnAxis = _renderInfo.hasSpaceOnAxis();

    return (context, data, index, groupIndex) -> {
      VaneData vaneData = (VaneData) data;
      String textTransform = hasSpaceOnAxis ? "translate( 2, 3 )" : "translate( -2, 3 )";

      Position position = vaneData.getPosition();

      if (position == Position.LEFT) {
        textTransform = hasSpaceOnAxis ? "translate( -2, 3 )" : "translate( 2, 3 )";
      } else if (position == Position.TOP || position == Position.BOTTOM) {
        textTransform = "translate( 0, 2 )";
      }

      return textTransform;
    };
  }

  /**
   * Anchors text on the side the rect grows from: "start" when its factor is 0, "end" when it is
   * -1, and "middle" for centred vanes.
   */
  private ValueFunction<SceneNode,String> getTextAnchorFn() {
    boolean hasSpaceOnAxis = _renderInfo.hasSpaceOnAxis();
    return (context, data, index, groupIndex) -> {
      VaneData vaneData = (VaneData) data;
      Position position = vaneData.getPosition();

      if (position == Position.LEFT) {
        return hasSpaceOnAxis ? "end" : "start";
      } else if (position == Position.TOP || position == Position.BOTTOM) {
        return "middle";
      }
      return hasSpaceOnAxis ? "start" : "end";
    };
  }

  /**
   * Passes the vane's own font, the renderer's fallback font and a default value to FontHelper;
   * the font-size, weight and style functions below follow the same pattern.
   */
  private ValueFunction<SceneNode,String> getFontFamilyFn( final Font _font ) {
    return (context, data, index, groupIndex) -> {
      VaneData vaneData = (VaneData) data;
      return FontHelper.getFamily(vaneData.getVane().getFont(),_font,"inherit" );
    };
  }

  private ValueFunction<SceneNode,String> getFontSizeFn( final Font _font ) {
    return (context, data, index, groupIndex) -> {
      VaneData vaneData = (VaneData) data;
      return FontHelper.getSize(vaneData.getVane().getFont(),_font,"12px" );
    };
  }

  private ValueFunction<SceneNode,String> getFontWeightFn( final Font _font ) {
    return (context, data, index, groupIndex) -> {
      VaneData vaneData = (VaneData) data;
      return FontHelper.getWeight(vaneData.getVane().getFont(),_font,"bold" );
    };
  }

  private ValueFunction<SceneNode,String> getFontStyleFn( final Font _font ) {
    return (context, data, index, groupIndex) -> {
      VaneData vaneData = (VaneData) data;
      return FontHelper.getStyle(vaneData.getVane().getFont(),_font, null );
    };
  }

  /**
   * Key function for the data join; vanes sharing an id map to the same group.
   */
  protected static ValueFunction<Object, Object> createVaneDataKeyLambda() {
    return (context, vaneData, index, groupIndex) -> {
      return ((VaneData)vaneData).getId();
    };
  }
}
