/*
 * Draws a size-range legend: a light wedge widening from a small circle to a big one, with the
 * smallest and largest domain values as labels at the two ends. The legend method runs once per
 * selected node. It stacks an optional title and subcaption, then derives the circle radius and
 * wedge length from the measured label height and the space left. It builds the wedge outline as a
 * flat coordinate array, turned into an SVG points string by pointsAttr, places the circles and
 * labels, and records the used extent in _spaceUsed.
 */
package com.ibm.vida.vizbundles.common.rave2.legend;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.geom.Insets;
import com.ibm.vida.rave.core.geom.RaveRect;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scales.OrdinalScale;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.ext.legend.swatch.SwatchLegend;
import com.ibm.vida.rave.ext.text.wrap.TextFlow;
import com.ibm.vida.vizbundles.common.rave2.Rave2Common;
import com.ibm.vipr.renderingservice.property.Length;

import java.util.List;

public class VidaSizeRangeLegendImpl extends SwatchLegend {
  /**
   * Fixed colors for the circles and the wedge; SHAPES_LENGTH is the minimum wedge length and
   * BIG_RADIUS the minimum big-circle radius, both in pixels.
   */
  private static final String SHAPE_COLOR = "rgb(167, 170, 172)";
  private static final String SLOPE_COLOR = "rgb(224, 225, 225)";
  private static final double SHAPES_LENGTH = 100;
  private static final double BIG_RADIUS = 9;
  private String _subCaption = null;
  
  public VidaSizeRangeLegendImpl subCaption(String _subCaption) {
    this._subCaption = _subCaption;
    return this;
  }

  /**
   * Layout accumulates a vertical offset and a widest-so-far width, then positions shape and label
   * groups from them.
   */
  @Override
  public void legend(final Selector g) {
    final VidaSizeRangeLegendImpl self = this;

    final Insets entryPadding = new Insets();
    // With no font style, a 9px default is stored on the legend so padding and label styling have
    // a size to use.
    if (entryFontStyle() == null) {
      OMap<String, Object> fontMap = new OMap<String, Object>();
      fontMap.put("font-size", "9px");
      entryFontStyle(fontMap);
    }

    // Padding on each side is a fifth of the font size in pixels.
    if (entryFontStyle().get("font-size") != null) {
      Length fontSize = Length.parse(entryFontStyle().get("font-size").toString());
      double fontSizePx = fontSize.calculatePx(100, 10);

      // TODO: Padding is taken relative to the font size, not the size of the btw label and swatch.  Look into changing this. 
      entryPadding.top = ObjectConverter.toInt(fontSizePx * 0.20);
      entryPadding.bottom = ObjectConverter.toInt(fontSizePx * 0.20);
      entryPadding.right = ObjectConverter.toInt(fontSizePx * 0.20);
      entryPadding.left = ObjectConverter.toInt(fontSizePx * 0.20);
    }
    
    // Each selected node is laid out independently; _spaceUsed ends up with the last node's value.
    g.each((context, data, index, groupIndex) -> {
        boolean isHorizontal = "horizontal".equals(self.orient());

        double availableWidth = self.size().getWidth() - entryPadding.left - entryPadding.right;
        double availableHeight = self.size().getHeight() - entryPadding.top - entryPadding.bottom;
        // If padding leaves no width or height, nothing is drawn for this node.
        if (availableHeight <= 0 || availableWidth <= 0) {
          return;
        }
        
        // Offsets start at the legend insets.
        double verticalSpaceUsed = self.insets().top;
        double horizontalSpaceUsed = self.insets().left;

        // Prepare the main group
        Selector gSelection = self.prepareLegendGroup((SceneNode)context);

        TextFlow textFlow = self.createTextFlowComponent().wrap(false);
        
        // A title node left without a parent by prepareLegendTitle stops the layout for this node.
        if (self.title() != null && !self.title().isEmpty()) {
          Selector titleSelector = self.prepareLegendTitle(gSelection, textFlow);
          if (titleSelector != null && titleSelector.node().getParentNode() == null) {
            return;
          }
          double titleVerticalShift = self.calculateTitleVerticalShift(titleSelector);
          verticalSpaceUsed += titleVerticalShift;
          horizontalSpaceUsed += titleSelector != null ? Rave.util.getBBox(titleSelector.node()).width : 0.0;

          //Everything beyond this point is a call for failure without space
          availableHeight -= verticalSpaceUsed;
          // Only the height budget is reduced by the title; a zero or negative remainder ends the
          // layout.
          if (availableHeight <= 0 || availableWidth <= 0) {
            return;
          }

          // render the subcaption 
          Selector subCaption = null;
          // The subcaption's text y is its baseline, so it is measured after being added and
          // shifted down by its own height.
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
            verticalSpaceUsed += entryPadding.bottom + entryPadding.top;
          }
        }
        
        // render the shapes slope
        Selector gShapes = gSelection.append("g")
          .attr("transform", Rave2Common.translate(0, verticalSpaceUsed));
        
        // create the labels
        Selector gLegendLabels = gSelection.append("g")
            .style(entryFontStyle())
            .attr("transform", Rave2Common.translate(0, verticalSpaceUsed));

        // Shape and label groups both start at the current vertical offset, so their coordinates
        // below are relative to the space under the title block.
        Object labelFormat = self.getLabelFormat();
        
        // The scale must be an OrdinalScale whose first and last domain values are Doubles; only
        // those two ends are labelled.
        OrdinalScale ordScale = (OrdinalScale) self.scale();
        List<Object> domain = ordScale.domain();
        Double[] domain2 = new Double[]{(Double) domain.get(0), (Double) domain.get(domain.size()-1)};
        Selector labelMin = gLegendLabels.append("text")
            .attr("class", "legendLabel")
            .datum(domain2[0]);
        
        // In horizontal layout the max label is anchored at its end so it right-aligns at the
        // wedge's far end.
        Selector labelMax = gLegendLabels.append("text")
            .attr("class", "legendLabel")
            .datum(domain2[1])
            .attr("text-anchor", isHorizontal? "end" : null);

        // TODO need to find a cleaner way to set the labels.  I.e. it would be nice if 
        // could streamline the code below
        if (labelFormat instanceof ValueFunction) {
          labelMin.text((ValueFunction)labelFormat);
          labelMax.text((ValueFunction)labelFormat);
        } else {
          labelMin.text(labelFormat);
          labelMax.text(labelFormat);
        }
        
        // Label sizes drive the radius and the wedge length below.
        RaveRect labelMinRect = Rave.util.getBBox(labelMin.node());
        RaveRect labelMaxRect = Rave.util.getBBox(labelMax.node());
        
        // A 10px-high label gives a radius of max(7.5, 9) = 9.
        double sizeShapeRadius = Math.max(labelMinRect.height * 0.75, BIG_RADIUS);
        double sizeShapeAvailable = isHorizontal ? availableWidth : availableHeight;
        // Length is max(12 × radius, 100), capped at the available length minus one label height;
        // radius 9 gives 108 unless space is tighter.
        double sizeShapeLongSide = Math.max(12 * sizeShapeRadius, SHAPES_LENGTH);
        sizeShapeLongSide = Math.min(sizeShapeLongSide, sizeShapeAvailable - labelMinRect.height);

        //points to create the slope, and the positions of the shapes and labels
        double smallCx, smallCy, bigCx, bigCy, labelMinX, labelMaxX;
        double slope[];
        if (isHorizontal) {
          // The small circle has half the big radius and its center is half the big radius in from
          // the start.
          smallCx = sizeShapeRadius/2;
          smallCy = sizeShapeRadius;
          
          // With radius 9 and length 108 the outline is (4.5,4.5), (99,0), (99,18), (4.5,13.5) and
          // back to its start, widening from the small circle to the big one at x 99.
          slope = new double[] {
              sizeShapeRadius/2, sizeShapeRadius/2,
              sizeShapeLongSide - sizeShapeRadius, 0,
              sizeShapeLongSide - sizeShapeRadius, 2 * sizeShapeRadius,
              sizeShapeRadius/2, 1.5 * sizeShapeRadius,
              sizeShapeRadius/2, sizeShapeRadius/2};
          
          bigCx = sizeShapeLongSide - sizeShapeRadius;
          bigCy = sizeShapeRadius;
          
          labelMinX = 0;
          labelMaxX = sizeShapeLongSide;
          
          // Counts the wedge's top half; the labels' y below already includes the full wedge
          // height.
          verticalSpaceUsed += sizeShapeRadius;
        } else {
          smallCx = sizeShapeRadius;
          // Vertical layout puts the big circle at the top and the small one near the bottom, so
          // the wedge narrows downward.
          smallCy = sizeShapeLongSide - sizeShapeRadius/4;
         
          slope = new double[] {
              0, sizeShapeRadius,
              2 * sizeShapeRadius, sizeShapeRadius,
              1.5 * sizeShapeRadius, sizeShapeLongSide,
              sizeShapeRadius/2, sizeShapeLongSide,
              0, sizeShapeRadius};
          
          bigCx = sizeShapeRadius;
          bigCy = sizeShapeRadius;
          
          // Labels in vertical layout sit to the right of the big circle's diameter plus padding.
          labelMinX = sizeShapeRadius * 2 + entryPadding.left;
          labelMaxX = sizeShapeRadius * 2 + entryPadding.left;

          // The shapes' width is the big circle's diameter.
          horizontalSpaceUsed = Math.max(2*sizeShapeRadius, horizontalSpaceUsed);
        }
        
        // The wedge is appended first so both circles draw on top of it.
        gShapes.append("polygon")
          .attr("points", pointsAttr(slope))
          .style("stroke", SLOPE_COLOR)
          .style("fill", SLOPE_COLOR);
        
        gShapes.append("circle")
          .attr("cx", smallCx)
          .attr("cy", smallCy)
          .attr("r", sizeShapeRadius/2)
          .style("stroke", SHAPE_COLOR)
          .style("fill", SHAPE_COLOR);
        
        gShapes.append("circle")
          .attr("cx", bigCx)
          .attr("cy", bigCy)
          .attr("r", sizeShapeRadius)
          .style("stroke", SHAPE_COLOR)
          .style("fill", SHAPE_COLOR);
        
        // Set the position used for the lables now being all set
        labelMin.attr("x", labelMinX);
        // Horizontal layout puts the min label at x 0 and the max label, end-anchored, at the full
        // wedge length.
        labelMax.attr("x", labelMaxX);

        // update label position as needed
        if (isHorizontal) {
          // Labels sit one label height plus padding below the shapes, whose height is twice the
          // radius.
          labelMin.attr("y", sizeShapeRadius * 2 + entryPadding.top + labelMinRect.height);
          labelMax.attr("y", sizeShapeRadius * 2 + entryPadding.top + labelMaxRect.height);
          
          //determine if we need two rows
          if (labelMinRect.width + labelMaxRect.width >= sizeShapeLongSide) {
            //we need two rows
            labelMax.attr("dy", "1em")
              .attr("dx", entryPadding.left);
            // When the two labels together are at least as wide as the wedge, the max label drops
            // a line and two label heights are counted.
            verticalSpaceUsed += labelMaxRect.height * 2;
          } else {
            verticalSpaceUsed += labelMaxRect.height;
          }
          verticalSpaceUsed += entryPadding.bottom + entryPadding.top;
          // Text lines are limited to the wedge length.
          textFlow.extent(ObjectConverter.toInt(sizeShapeLongSide), ObjectConverter.toInt(labelMinRect.height));
        } else {
          // The min label aligns with the small circle at the bottom and the max label with the
          // big circle at the top.
          labelMin.attr("y", sizeShapeLongSide + labelMinRect.height * 0.5)
                  .attr("dx", entryPadding.left);
          labelMax.attr("y", sizeShapeRadius)
                  .attr("dx", entryPadding.left);
          
          horizontalSpaceUsed += Math.max(labelMinRect.width, labelMaxRect.width);
          // Text width is what is left beside the shapes and padding.
          textFlow.extent(ObjectConverter.toInt(availableWidth - (sizeShapeRadius * 2 + entryPadding.left)), ObjectConverter.toInt(labelMaxRect.height));
        }
        
        //break the text in proper lines if needed
        labelMin.call((RunFunction) textFlow);
        labelMax.call((RunFunction) textFlow);

        // Horizontal legends report height, vertical ones width.
        self._spaceUsed = isHorizontal ? verticalSpaceUsed : horizontalSpaceUsed;
    });
  }
  
  /**
   * Reads the array as x,y pairs and joins them as "x,y" separated by spaces, e.g. {0,9,18,9}
   * becomes "0.0,9.0 18.0,9.0"; an odd-length array throws when its last x has no y.
   */
  private static String pointsAttr(final double[] polygon) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0, l = polygon.length; i < l; i += 2) {
      if (i > 0) sb.append(' ');
      sb.append(polygon[i]).append(',').append(polygon[i+1]);
    }
    return sb.toString();
    
  }
}
