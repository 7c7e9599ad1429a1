/*
 * Draws a continuous legend as a single gradient bar with the first and last scale domain values
 * as end labels, laid out horizontally or vertically. The legend method runs once per selected
 * node. It stacks an optional title and subcaption, then sizes the bar from the measured label
 * height and the space left. It places the two labels, wraps them through a TextFlow, and stores
 * the extent it consumed in _spaceUsed. defineGradient builds the SVG linearGradient from the
 * stops set through colorStops, which must be called before legend, and addColorStop emits each
 * stop element.
 */
package com.ibm.vida.vizbundles.common.rave2.legend;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.geom.Insets;
import com.ibm.vida.rave.core.geom.RaveRect;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scales.LinearScale;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.ext.legend.continuous.ContinuousLegend;
import com.ibm.vida.rave.ext.text.wrap.TextFlow;
import com.ibm.vipr.renderingservice.api.IRSColor;
import com.ibm.vipr.renderingservice.api.IRSColorStop;
import com.ibm.vipr.renderingservice.property.Length;

import java.util.List;

public class VidaContinuousLegendImpl extends ContinuousLegend {
  /**
   * Lower bound on the bar's long side and floor for its short side, in pixels; the long side can
   * still shrink below 100 when the legend area is smaller.
   */
  private static final double MIN_GRADIENT_RECT_LONG_SIDE = 100;
  private static final double GRADIENT_RECT_SHORT_SIDE = 18;

  /**
   * Shared by every instance and incremented on each defineGradient call, so each gradient id in
   * the document differs, e.g. contLegendGradient0, contLegendGradient1.
   */
  private static int gradientNr = 0;
  private String _subCaption = null;
  /**
   * Read by defineGradient; it must be non-null by the time legend runs, because its size is taken
   * without a check.
   */
  private List<IRSColorStop> _colorStops = null;

  public VidaContinuousLegendImpl subCaption(String _subCaption) {
    this._subCaption = _subCaption;
    return this;
  }

  public VidaContinuousLegendImpl colorStops(List<IRSColorStop> _colorStops) {
    this._colorStops = _colorStops;
    return this;
  }

  /**
   * Layout runs top-down in one running offset, verticalSpaceUsed, plus a widest-so-far value,
   * horizontalSpaceUsed; every element is placed from these before they grow.
   */
  public void legend(final Selector _parent) {

    final VidaContinuousLegendImpl self = this;

    final Insets entryPadding = new Insets();
    // Without a font style the padding and label styling below have nothing to work from, so a 9px
    // default is installed on the legend itself and persists for later calls.
    if (entryFontStyle() == null) {
      OMap<String, Object> fontMap = new OMap<String, Object>();
      fontMap.put("font-size", "9px");
      entryFontStyle(fontMap);
    }

    // Padding on all four sides is a fifth of the font size in pixels, so a 9px font gives about
    // 1.8 before conversion to int.
    if (entryFontStyle().get("font-size") != null) {
      Length fontSize = Length.parse(entryFontStyle().get("font-size").toString());
      double fontSizePx = fontSize.calculatePx(100, 10);

      // TODO: Padding is taken relative to the font size, not the size of the btw label and swatch.  Look into changing this. 
      entryPadding.top = ObjectConverter.toInt(fontSizePx * 0.20);
      entryPadding.bottom = ObjectConverter.toInt(fontSizePx * 0.20);
      entryPadding.right = ObjectConverter.toInt(fontSizePx * 0.20);
      entryPadding.left = ObjectConverter.toInt(fontSizePx * 0.20);
    }
    
    // Each node gets its own group, title and gradient, and _spaceUsed is overwritten, so it
    // reflects the last node processed.
    _parent.each((context, data, index, groupIndex) -> {
        boolean isHorizontal = "horizontal".equals(self.orient());

        //initialize our used size trackers
        self._spaceUsed = 0.0;
        // The legend size less horizontal and vertical padding; if either is zero or negative
        // nothing is drawn and _spaceUsed stays 0.
        double availableWidth = self.size().getWidth() - entryPadding.left - entryPadding.right;
        double availableHeight = self.size().getHeight() - entryPadding.top - entryPadding.bottom;
        if (availableHeight <= 0 || availableWidth <= 0) {
          return;
        }
        
        // Offsets start at the legend insets so everything is drawn inside them.
        double verticalSpaceUsed = self.insets().top;
        double horizontalSpaceUsed = self.insets().left;

        // Prepare the main group
        Selector gSelection = self.prepareLegendGroup((SceneNode)context);
        
        // wrap(false) here; the same component is later given an extent and applied to both
        // labels.
        TextFlow textFlow = self.createTextFlowComponent().wrap(false);

        //Create the group element that will hold the title
        Selector gTitle = gSelection.append("g");

        //Deal with the title
        if (self.title() != null && !self.title().isEmpty()) {
          Selector titleSelector = self.prepareLegendTitle(gTitle, textFlow);
          // A title node with no parent after prepareLegendTitle means the title was not kept, and
          // the legend is abandoned at that point.
          if (titleSelector != null && titleSelector.node().getParentNode() == null) {
            return;
          }
          double titleVerticalShift = self.calculateTitleVerticalShift(titleSelector);
          verticalSpaceUsed += titleVerticalShift;
          // Title width seeds the widest-so-far value that later elements are compared against.
          horizontalSpaceUsed += titleSelector != null ? Rave.util.getBBox(titleSelector.node()).width : 0.0;

          //Everything beyond this point is a call for failure without space
          availableHeight -= verticalSpaceUsed;
          // Only the height budget shrinks here; the width budget is unchanged by the title.
          if (availableHeight <= 0 || availableWidth <= 0) {
            return;
          }

          // render the subcaption 
          Selector subCaption = null;
          // An SVG text y is its baseline, so the subcaption is first placed, measured, then moved
          // down by its own height to sit below the title.
          if (_subCaption != null && !_subCaption.isEmpty()) {
            subCaption = gSelection.append("text")
              .text(_subCaption)
              .attr("y", verticalSpaceUsed + entryPadding.top)
              .attr("class", "legendLabel")
              .style(entryFontStyle());
            
            //determine its size
            RaveRect subCaptionBbox = Rave.util.getBBox(subCaption.node());
            subCaption.attr("y", verticalSpaceUsed + entryPadding.top + subCaptionBbox.height);
            verticalSpaceUsed += subCaptionBbox.height;
            horizontalSpaceUsed = Math.max(subCaptionBbox.width, horizontalSpaceUsed);          
            // Adds a gap of top plus bottom padding before the next element.
            verticalSpaceUsed += entryPadding.bottom + entryPadding.top;
          }
        }
        
        // Render the labels
        ArrayEx<Object> domain = ((LinearScale)self.scale()).domain();
       
        // Labels are built and measured before the bar because the bar's short side and long side
        // depend on the label height.
        Selector textGroup = gSelection.append("g");
        Selector fromLabel = textGroup.append("text")
            .datum(domain.get(0))
            .attr("class", "legendLabel")
            .style(self.entryFontStyle());
        // In horizontal layout the end label is anchored at its right edge so it can be placed at
        // x equal to the bar width; vertical layout leaves the anchor unset.
        Selector toLabel = textGroup.append("text")
            .datum(domain.get(domain.size() - 1))
            .attr("class", "legendLabel")
            .style(self.entryFontStyle())
            .attr("text-anchor", isHorizontal ? "end" : null);

        Object labelFormat = self.getLabelFormat();
        if (labelFormat instanceof ValueFunction) {
          fromLabel.text((ValueFunction)labelFormat);
          toLabel.text((ValueFunction)labelFormat);
        } else {
          fromLabel.text(labelFormat);
          toLabel.text(labelFormat);
        }

        // Bounding boxes are taken after the formatter runs so they measure the final text.
        RaveRect fromLabelRect = Rave.util.getBBox(fromLabel.node());
        RaveRect toLabelRect = Rave.util.getBBox(toLabel.node());
        
        //max(1.5 * fontSize, 18)
        double sizeShapeShortSide = Math.max(fromLabelRect.height * 1.5, GRADIENT_RECT_SHORT_SIDE);
        // Short side is max(1.5 × label height, 18); a 10px-high label gives max(15, 18) = 18.
        double sizeShapeAvailable = isHorizontal ? availableWidth : availableHeight;
        
        //max( 6 * shape_short_side, min_shapes_length)
        double sizeShapeLongSide = Math.max(6 * sizeShapeShortSide, MIN_GRADIENT_RECT_LONG_SIDE);
        // Long side is max(6 × short, 100) capped at the available length minus one label height;
        // with short 18 and 200px available it is max(108, 100) = 108, but with 80px available it
        // drops to 70.
        sizeShapeLongSide = Math.min(sizeShapeLongSide, sizeShapeAvailable - fromLabelRect.height); //stay within required bounds
          
        //which linear gradient to use
        String gradientRef = defineGradient(gSelection, isHorizontal);

        //The gradient and the bounding box to show the legend labels
        Selector gradientRect = gSelection.append("rect")
          .attr("y", verticalSpaceUsed + entryPadding.top * 2);

        // Twice the top padding is kept as a gap between the text above and the bar.
        verticalSpaceUsed += entryPadding.top * 2;
        
        //Required size of the gradient rectangle
        double gradientWidth = 0;
        double gradientHeight = 0;
        // The two branches only swap which of width and height gets the long side.
        if (isHorizontal) {
          gradientWidth = sizeShapeLongSide;
          gradientHeight = sizeShapeShortSide;
          gradientRect
            .attr("width", gradientWidth)
            .attr("height", sizeShapeShortSide)
            .style("fill", gradientRef);
        } else {
          gradientWidth = sizeShapeShortSide;
          gradientHeight = sizeShapeLongSide;
          gradientRect
            .attr("width", sizeShapeShortSide)
            .attr("height", gradientHeight)
            .style("fill", gradientRef);
        }
        
        //update the horizontal used 
        horizontalSpaceUsed = Math.max(gradientWidth, horizontalSpaceUsed);
        // After this, verticalSpaceUsed is the bar's bottom edge, which the label positions below
        // rely on.
        verticalSpaceUsed += gradientHeight;
        
        //Position the labels
        if (isHorizontal) {
          // Both labels sit one label height plus padding below the bar; the start label stays at
          // x 0 and the end label is right-aligned to the bar's end.
          fromLabel.attr("y", verticalSpaceUsed + fromLabelRect.height + entryPadding.top);
          toLabel.attr("y", verticalSpaceUsed + toLabelRect.height + entryPadding.top)
                  .attr("x", gradientWidth);
          
          //determine if we need two rows
          if (fromLabelRect.width + toLabelRect.width >= sizeShapeLongSide) {
            //we need two rows
            toLabel.attr("dy", "1em")
              .attr("dx", entryPadding.left);
            // When the two labels together are at least as wide as the bar, the end label drops
            // one line and the height budget counts two label rows.
            textFlow.extent(ObjectConverter.toInt(sizeShapeLongSide), ObjectConverter.toInt(fromLabelRect.height));
            verticalSpaceUsed += fromLabelRect.height * 2.0;
          } else {
            verticalSpaceUsed += fromLabelRect.height;
          }
        } else {
          // In vertical layout labels sit to the right of the bar.
          fromLabel.attr("x", sizeShapeShortSide + entryPadding.left)
                  .attr("y", verticalSpaceUsed + fromLabelRect.height * 0.5)
                  .attr("dx", entryPadding.left);
          // The start label is placed near the bar's bottom and the end label near its top, since
          // verticalSpaceUsed - gradientHeight is the bar's top edge; this matches the gradient,
          // which runs from bottom to top.
          toLabel.attr("x", sizeShapeShortSide + entryPadding.left)
                  .attr("y", verticalSpaceUsed - gradientHeight + toLabelRect.height * 0.5 + entryPadding.top)
                  .attr("dx", entryPadding.left);
          // Adds half a label height because the bottom label extends below the bar by about that
          // much.
          verticalSpaceUsed += fromLabelRect.height * 0.5;
          horizontalSpaceUsed += Math.max(toLabelRect.width, fromLabelRect.width);
          // Text may use the width left after 1.5 × the bar's short side.
          textFlow.extent(ObjectConverter.toInt(availableWidth - sizeShapeShortSide * 1.5), ObjectConverter.toInt(fromLabelRect.height));
        }
        
        //break the text in proper lines if needed
        fromLabel.call((RunFunction) textFlow);
        toLabel.call((RunFunction) textFlow);
        
        // Horizontal legends report their height and vertical legends their width.
        self._spaceUsed = isHorizontal ? verticalSpaceUsed : horizontalSpaceUsed;
    });
  }
  
  /**
   * Returns a CSS url(#id) reference, used as the bar's fill, to a gradient appended under the
   * group's defs.
   */
  private String defineGradient(Selector gSelection, boolean isHorizontal) {
    //node layout
    String gradientStart = isHorizontal ? "x1" : "y2";
    // Horizontal runs x1 0% to x2 100% with y fixed, i.e. left to right; vertical runs from y1
    // 100% to y2 0%, i.e. bottom to top, so offset 0 is at the start label.
    String gradientEnd = isHorizontal ? "x2" : "y1";
    String nonGradientStart = isHorizontal ? "y1" : "x2";
    String nonGradientEnd = isHorizontal ? "y2" : "x1";

    //gradient id
    String gradientId = "contLegendGradient" + gradientNr++;

    // A defs element that is a direct child of the group is reused; otherwise one is created.
    Selector defs = gSelection.select(">defs");
    if (defs.empty()) {
      defs = gSelection.append("defs");
    }

    // The pad spread method extends the first and last stop colors beyond their offsets.
    Selector gradient = defs.append("linearGradient")
      .attr("id", gradientId)
      .attr(gradientStart, "0%")
      .attr(gradientEnd, "100%")
      .attr(nonGradientStart, "0%")
      .attr(nonGradientEnd, "0%")
      .attr("spreadMethod", "pad");

    //create colorstops at the interpolation points ourselves if needed
    boolean interpolate = true;
    // With interpolate fixed at true, factor is 1.0 and previousColor is never assigned, so each
    // stop is emitted once at its own offset.
    int colorStopLength = _colorStops.size();

    double factor = interpolate ? 1.0 : (colorStopLength - 1) / colorStopLength;

    IRSColor previousColor = null;
    for (int i = 0; i < colorStopLength; ++i) {
      IRSColorStop colorStop = _colorStops.get(i);
      double at = colorStop.getAt().doubleValue();
      // This branch and the closing stop after the loop only run when previousColor is set, which
      // requires interpolate to be false.
      if (previousColor != null) {
        addColorStop(gradient, factor * at, previousColor);
      }
      addColorStop(gradient, factor * at, colorStop.getColor());

      if (!interpolate) {
        //keep track of current color stop to keep the step front flat
        previousColor = colorStop.getColor();
      }
    }

    if (previousColor != null)
      addColorStop(gradient, 1, previousColor);

    // The returned string is used as a fill style value.
    return "url(#" + gradientId + ")";
  }

  /**
   * Offsets are written as percentages, so a ratio of 0.25 becomes "25.0%"; stop ratios are
   * therefore treated as fractions of the bar, and the color is written with its toString.
   */
  private void addColorStop(Selector _gradient, double _ratio, IRSColor _color) {
    _gradient.append("stop")
        .attr("offset", (_ratio * 100) + "%")
        .attr("stop-opacity", "1")
        .attr("stop-color", _color.toString());
  }

}
