/*
 * Builds render styles from a node's computed style values, read by numeric property index.
 * getFill turns a url(#id) link into a gradient style with its stops, or a plain color into a
 * FillStyle; getStroke builds a StrokeStyle; getFont always builds a FontStyle. Fill and stroke
 * opacity is the product of two values, capped at 1.
 */
package com.ibm.vida.rave.render.internal.style;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.vida.rave.core.css.CSSSize;
import com.ibm.vida.rave.core.internal.css.CSSUtil;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.render.internal.nodes.AbstractSceneNode;
import com.ibm.vida.rave.render.internal.nodes.LinearGradientSceneItem;
import com.ibm.vida.rave.render.internal.nodes.NodeUtil;
import com.ibm.vida.rave.render.internal.nodes.RadialGradientSceneItem;
import com.ibm.vida.rave.render.internal.nodes.StopSceneItem;

public final class RenderStyleManager {

    @InlineStringConstant
    private static final String NONE = "none"; //$NON-NLS-1$

    @InlineStringConstant
    private static final String BUTT = "butt"; //$NON-NLS-1$

    @InlineStringConstant
    private static final String MITER = "miter"; //$NON-NLS-1$

    /**
     * Returns null when the fill is absent or "none", when a linked id finds no node of the two
     * gradient draw types, or when the combined opacity is zero or less.
     */
    public static AbstractStyle getFill(AbstractSceneNode node) {
        Object fill = node.getComputedStyleValue(28);
        AbstractStyle style = null;
        if (fill != null && !NONE.equals(fill)) {

            // A url(#id) fill refers to a gradient node
            String id = CSSUtil.parseIdUrlLink(fill);
            if (id != null) {

                // 1011: linear gradient, 1012: radial gradient
                SceneNode gradientNode = NodeUtil.findSceneNode(node, id, new int[] { 1011, 1012 });

                if (gradientNode != null) {
                    // The casts below rely on findSceneNode being limited to these two draw types;
                    // any other type falls to default and leaves style null.
                    switch (gradientNode.getDrawType()) {
                    case 1011:
                        LinearGradientSceneItem linearGradient = (LinearGradientSceneItem) gradientNode;
                        style = new LinearGradientFillStyle(linearGradient.getX1(node), linearGradient.getY1(node), linearGradient.getX2(node), linearGradient.getY2(node));
                        // Stops are added in child order after the style exists; addStop may raise
                        // a new stop's offset to the previous maximum and nudge that earlier stop
                        // down.
                        addGradientStops((GradientFillStyle) style, linearGradient);
                        break;
                    case 1012:
                        RadialGradientSceneItem radialGradient = (RadialGradientSceneItem) gradientNode;
                        style = new RadialGradientFillStyle(radialGradient.getCX(node), radialGradient.getCY(node), radialGradient.getR(node), radialGradient.getFX(node),
                                radialGradient.getFY(node));
                        addGradientStops((GradientFillStyle) style, radialGradient);
                        break;
                    default:
                        break;
                    }
                }

            } else {

                // we have color
                // The opacity is the combination of the fill-opacity and
                // opacity properties
                Object oOpacity = node.getComputedStyleValue(30);
                Object oFillOpacity = node.getComputedStyleValue(33);

                // A missing value counts as 1; a present value must be a Number or the cast
                // throws.
                double opacity = oOpacity != null ? ((Number) oOpacity).doubleValue() : 1;
                double fillOpacity = oFillOpacity != null ? ((Number) oFillOpacity).doubleValue() : 1;

                opacity *= fillOpacity;
                // Example: 0.5 times 0.8 gives a FillStyle at 0.4; a product of 0 gives no style
                // at all, so callers must handle null.
                if (opacity > 0) {
                    style = new FillStyle(fill, Math.min(opacity, 1));
                }
            }
        }
        return style;
    }

    private static void addGradientStops(GradientFillStyle gradientStyle, SceneNode gradientNode) {

        // iterate through all nodes and add stops to the gradient
        for (SceneNode child : gradientNode.getChildNodes()) {
            // Only children of draw type 1016 become stops; GradientStop clamps their offset and
            // opacity into 0..1.
            if (child.getDrawType() == 1016) {
                StopSceneItem stopItem = (StopSceneItem) child;
                gradientStyle.addStop(new GradientStop(stopItem.getOffset(), stopItem.getColor(), stopItem.getOpacity()));
            }
        }

    }

    public static StrokeStyle getStroke(AbstractSceneNode node) {
        Object stroke = node.getComputedStyleValue(29);
        if (stroke != null && !NONE.equals(stroke)) {

            // perform stroke-width first, so we can exit early if needed
            double strokeWidth = node.getComputedSizePx(31);
            // A width of zero or less returns null before any opacity or dash value is read.
            if (strokeWidth > 0) {
                // The opacity is the combination of the stroke-opacity and
                // opacity properties
                Object oOpacity = node.getComputedStyleValue(30);
                Object oStrokeOpacity = node.getComputedStyleValue(32);
                double opacity = oOpacity != null ? ((Number) oOpacity).doubleValue() : 1;
                double strokeOpacity = oStrokeOpacity != null ? ((Number) oStrokeOpacity).doubleValue() : 1;
                opacity *= strokeOpacity;
                if (opacity > 0) {
                    // These values are cast without null checks, so they must be present whenever
                    // the stroke is drawn; a null miter limit throws on unboxing.
                    double miterLimit = ((Number) node.getComputedStyleValue(38)).doubleValue();
                    String lineJoin = ((String) node.getComputedStyleValue(37));
                    String lineCap = ((String) node.getComputedStyleValue(36));
                    float[] dashArray = (float[]) node.getComputedStyleValue(34);
                    double dashOffset = node.getComputedSizePx(35);
                    return new StrokeStyle(stroke, strokeWidth, Math.min(opacity, 1), miterLimit, lineJoin, lineCap, dashArray, dashOffset);
                }
            }

        }
        return null;
    }

    /**
     * No value is checked here; FontStyle turns null style and variant into empty strings, but a
     * null size makes getSize throw.
     */
    public static FontStyle getFont(AbstractSceneNode node) {
        
        String style = (String) node.getComputedStyleValue(23);
        String family = (String) node.getComputedStyleValue(21);
        CSSSize size = (CSSSize) node.getComputedStyleValue(22);
        String weight = (String) node.getComputedStyleValue(24);
        // The line height is converted to a string rather than cast, unlike the other font values.
        String lineHeight = ObjectConverter.toString(node.getComputedStyleValue(14));
        String variant = (String) node.getComputedStyleValue(25);

        return new FontStyle(style, family, size, weight, lineHeight, variant);
    }

}
