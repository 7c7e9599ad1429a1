package com.ibm.vida.vizbundles.common.rendering.decorations.renderers;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.color.RGB;
import com.ibm.vida.rave.core.geom.RaveRect;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.ext.text.nativeImpl.FontChecker;
import com.ibm.vida.rave.ext.text.wrap.TextFlow;
import com.ibm.vida.vizbundles.common.rave2.Rave2Common;
import com.ibm.vida.vizbundles.common.rendering.decorations.IProperties;
import com.ibm.vida.vizbundles.extensions.common.IPoint;
import com.ibm.vida.vizbundles.extensions.decorations.Orientation;
import com.ibm.vida.vizbundles.extensions.decorations.lines.AbstractLine;
import com.ibm.vipr.renderingservice.api.IRSColor;
import com.ibm.vipr.renderingservice.property.Length;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class LineHelpers {

  private LineHelpers() {
    // nop
  }

  /**
   * Render the caption of a line as overlay text next to the line.
   * 
   * @param _containerSelection
   * @param _line
   * @param _properties
   * @param textPositioning
   */
  public static Selector renderOverlayText(Selector _containerSelection, AbstractLine _line,
      IProperties _properties, final TextPositioning textPositioning) {

    FontChecker fontChecker = (FontChecker) Rave.capabilities.extension("fontchecker");

    final String textGroupClass = "text_group";
    final String textGroupBackgroundClass = "text_background";
    final String textClass = "line_captionText";

    // The fixed 20px line height sizes the background rect and the space reserved above a
    // horizontal line. With an offset of 5, topSpaceNeeded is 25.
    final double textLineheight = 20;
    Length lineSize = _line.getLineWidth();
    final boolean isTextHorizontal = _line.getCaptionOrientation() == Orientation.HORIZONTAL;
    // 4 pixel from the drawing and line thickness / 2
    final double offsetFromLine = (4 + (lineSize.calculatePx(0d, 10d) * 0.5));
    // space needed above the line for the text

    double topSpaceNeeded = textLineheight + offsetFromLine;

    TextFlow textFlow = (TextFlow) Rave.capabilities.extension("textflow");

    final String overlayText = _line.getCaption();

    // The list holds one element only when there is a caption. The join then creates the text
    // group when a caption is set and removes it when the caption becomes null.
    List<Integer> textOnLineData = new ArrayList<Integer>();
    if (overlayText != null) {
      textOnLineData.add(0);
    }

    Selector textGroup = _containerSelection.selectAll("." + textGroupClass).data(textOnLineData);

    textGroup.exit().remove();

    // With no caption, the exit removal above is all that is needed, and nothing is styled.
    if (overlayText == null) {
      return textGroup;
    }

    // The rect and text x/y values are set only when the group is created. Later calls update the
    // text, font styles, rect width and transform only.
    Selector textGroupEnter = textGroup.enter().append("g").attr("class", textGroupClass);

    // A width of 126 is a placeholder: the transform function replaces it with padding plus the
    // consumed text width.
    textGroupEnter.append("rect").attr("class", textGroupBackgroundClass)
        .attr("x", isTextHorizontal ? 0 : offsetFromLine)
        .attr("y", isTextHorizontal ? -topSpaceNeeded : 0).attr("width", 126)
        .attr("height", textLineheight).style("fill", "#ffffff").style("fill-opacity", 0.9);

    textGroupEnter.append("text").attr("class", textClass).attr("text-anchor", "start")
        .attr("dy", "0.4em").text(overlayText)
        .attr("x", isTextHorizontal ? 4 : (offsetFromLine + 4))
        .attr("y", isTextHorizontal ? (-topSpaceNeeded + (textLineheight / 2)) : (textLineheight / 2));

    // Truncation is configured once here. The extent is set, and truncation run, only in the
    // transform function when the text does not fit.
    textFlow.padding(0, 0, 0, 0).truncate(true).textTruncateIndicator("...");

    Selector column = textGroup.selectAll("." + textClass);

    column.text(overlayText)
        .style("font-family", FontHelper.getFamily(_line.getFont(), _properties.getFont(), "inherit"))
        .style("font-size", FontHelper.getSize(_line.getFont(), _properties.getFont(), "12px"))
        .style("font-weight", FontHelper.getWeight(_line.getFont(), _properties.getFont(), "normal"))
        .style("font-style", FontHelper.getStyle(_line.getFont(), _properties.getFont(), "normal"))
        .style("fill", _line.getFontColor() != null ? _line.getFontColor().toString() : null);

    // The font checker runs before getBBox, so the measurement is taken after it has been applied.
    column.call((RunFunction) fontChecker);

    // The width is measured from the first text node before any truncation, and every fit decision
    // below uses it.
    RaveRect rect = Rave.util.getBBox(column.node());
    double textWidth = rect.width;

    // final alignment
    textGroup.attr("transform", new ValueFunction<Object, Object>() {
      @Override
      public Object getValue(Object context, Object data, int index, int groupIndex) {

        // The background is 8px wider than the consumed text. Left alignment shifts x by this
        // amount as well: position x 200, offset 5 and text 60 give x = 200 - 5 - 60 - 8 = 127.
        final double boxPadding = 8;
        // default position for the text
        IPoint position = textPositioning.getTextPosition();

        // how much space is on the right if we need it
        final double availableRightSpace = textPositioning.getAvailableRightSpace();
        // how much space we need for the box
        final double consumedTextSpace;
        double availableSpace;

        final double y;
        final double x;
        if (textPositioning.isLineHorizontal()) {

          // how much we can consume of the available space
          consumedTextSpace = textWidth < availableRightSpace ? textWidth : availableRightSpace;

          // always center the box on the given position
          availableSpace = availableRightSpace;

          // keep the default position if there is enough space above the line, otherwise move
          // the text down
          y = textPositioning.hasEnoughTopSpace(topSpaceNeeded)
              ? position.getY()
              : (topSpaceNeeded + offsetFromLine);
          // This centres the box on the position using the consumed width. Text 100 wide with 80
          // available to the right gives a consumed width of 80 and x = position - 40. When there
          // is not enough top space, y moves to topSpaceNeeded + offsetFromLine.
          x = position.getX() - (consumedTextSpace / 2);
        } else {
          // left or right alignment of the text

          final boolean alignRight = textPositioning.hasEnoughRightSpace(textWidth);
          final double availableLeftSpace = textPositioning.getAvailableLeftSpace();
          // how much we can consume of the available space
          if (alignRight)
            consumedTextSpace = textWidth < availableRightSpace ? textWidth : availableRightSpace;
          else
            consumedTextSpace = textWidth < availableLeftSpace ? textWidth : availableLeftSpace;
          // The width of the chosen side decides below whether the caption must be truncated.
          availableSpace = alignRight ? availableRightSpace : availableLeftSpace;

          // offset the text from the line on the chosen side
          y = position.getY();
          x = alignRight ? position.getX() + offsetFromLine
              : position.getX() - offsetFromLine - consumedTextSpace - boxPadding;
        }

        // Truncation happens only when the chosen side is narrower than the measured text. The int
        // cast drops fractions, so 80.7 becomes an extent of 80.
        if (overlayText != null && availableSpace < textWidth) {
          textFlow.extent((int) availableSpace, (int) textLineheight);
          column.call((RunFunction) textFlow);
        }

        // When no space is left, the background width is 0, so no box is shown.
        textGroup.selectAll("." + textGroupBackgroundClass).attr("width",
            consumedTextSpace > 0 ? (boxPadding + consumedTextSpace) : 0);

        // The rotation follows the translate, so a vertical caption turns -90 degrees around the
        // translated origin.
        String rotate = (_line.getCaptionOrientation() == Orientation.VERTICAL) ? "rotate(-90)" : "";
        return "translate( " + x + "," + y + ")" + rotate;
      }
    });

    return textGroup;
  }

  /**
   * Apply line properties to a line-like element.
   * 
   * @param _lineSelection
   * @param _line
   * @param _properties
   * 
   * @return the line selection
   */
  public static Selector applyLineProperties(Selector _lineSelection, AbstractLine _line,
      IProperties _properties) {

    String dashStyle = null;
    int[] arrDash = _line.getDashStyle();
    // The dash array becomes a comma-separated list: {4, 2} gives "4, 2". A null or empty array
    // leaves stroke-dasharray null.
    if (arrDash != null && arrDash.length > 0) {
      dashStyle = Arrays.toString(arrDash).replace("[", "").replace("]", "");
    }

    _lineSelection.style("fill", "none").style("stroke", _line.getColor().toString())
        .style("color", _line.getColor().toString()).style("stroke-linecap", _line.getLineCap())
        .style("stroke-width", _line.getLineWidth().calculatePx(0d, 10d))
        .style("stroke-dasharray", dashStyle);

    // ensure that the color of the line is visible
    if (_properties != null) {
      // On a dark background only the stroke is overridden. The "color" style keeps the line's own
      // color.
      IRSColor backgroundColor = _properties.getBackgroundColor();

      if (backgroundColor != null) {
        RGB rgb = Rave.rgba(backgroundColor.getRed(), backgroundColor.getGreen(),
            backgroundColor.getBlue(), backgroundColor.getAlpha());

        if (Rave2Common.isDarkColor(rgb)) {
          // use a stroke color that stays readable on a dark background
          _lineSelection.style("stroke", "rgb(0, 133, 113)");

        }
      }
    }

    return _lineSelection;
  }


}
