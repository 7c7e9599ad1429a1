/*
 * Draws a placeholder categorical plot: one text label centered on the canvas, inside a fixed
 * outline of SVG groups for chart, content, elements, axes and legends. draw binds a single datum
 * to the text nodes under the context node, appends the label only where none exists, and
 * positions it from the current canvas size. getGroupStructure describes the element tree the base
 * view builds around the drawing.
 */
package com.ibm.vida.rave.bundles.categoricalplotBundle;

import com.ibm.vida.rave.bundles.views.BundleView;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.library.framework.internal.AsyncDrawOperation;
import com.ibm.vida.rave.library.framework.internal.BundleContext;

/**
 * Categorical plot view
 */
public class CategoricalplotView extends BundleView {
    
    protected CategoricalplotView(BundleContext context) {
        super(context);
    }

    @SuppressWarnings("boxing")
    public AsyncDrawOperation draw() {
        
        // Placeholder drawing: a single centered string on the canvas.
        
        Selector data = context.node.selectAll("text").data( new Double[]{0.0} );
        
        // The enter selection holds only the data without a matching text node, so the label is
        // appended on the first draw and reused on later draws instead of being duplicated.
        Selector enter = data.enter();
        enter.append("text").attr("text-anchor", "middle").text("I'm a categorical plot!");
        // Position is half the canvas width and height, so a 400 by 300 canvas puts the anchor at
        // (200, 150), and text-anchor middle centers the label horizontally on it.
        data.attr("x", context.size.w / 2.0).attr("y", context.size.h / 2.0 );
        
        // No asynchronous draw operation is returned.
        return null;
    }

    @Override
    protected String[] getGroupStructure() {
        
        // Nested outline of the view's elements: each entry is a tag with dot-separated classes,
        // and "(" after an entry opens its children up to the matching ")". Here g.chart holds
        // g.content and g.axes with its four axis transforms, while g.legends sits beside g.chart
        // under the vizlibrary group.
        return new String[]{ "defs",
                                 "g.vizlibrary vizlibrary-categoricalplot",
                                    "(",
                                        "rect.background chart",
                                        "g.chart",
                                            "(",
                                                "g.content",
                                                    "(",
                                                        "rect.background elements",
                                                        "g.elements",
                                                            "(",
                                                                "g.element-group",
                                                            ")",
                                                        ")",
                                                    "g.axes",
                                                        "(",
                                                        "g.axisTransform top",
                                                        "g.axisTransform right",
                                                        "g.axisTransform bottom",
                                                        "g.axisTransform left",
                                                        ")",
                                                    ")",
                                                "g.legends",
                                                "(",    
                                                    "g.legend",     
                                                ")",
                                    ")" 
                                };
        
    }
}
