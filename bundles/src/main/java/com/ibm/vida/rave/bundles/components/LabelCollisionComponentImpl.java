package com.ibm.vida.rave.bundles.components;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.vida.rave.bundles.component.LabelCollisionComponent;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.geom.Point;
import com.ibm.vida.rave.core.geom.RaveRect;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.CallbackFunction;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.ext.position.RavePosition;
import com.ibm.vida.rave.ext.position.drop.DropOverlap;
import com.ibm.vida.rave.ext.position.place.AnchorPoint;
import com.ibm.vida.rave.ext.position.place.LabelBox;
import com.ibm.vida.rave.ext.position.place.LabelPositioning;

import java.util.ArrayList;

public class LabelCollisionComponentImpl extends BundleComponentImpl<LabelCollisionComponentImpl>
        implements LabelCollisionComponent {

    @InlineStringConstant
    public final static String MOVE_LABELS = "Move Labels";
    @InlineStringConstant
    public final static String DROP_LABELS = "Drop Labels";
    @InlineStringConstant
    public final static String NONE = "none";
    // The label class selector
    private String _labelClass = ".element-label";
    // The labeling mode
    private String _handleLabelCollisions;
    // The position module
    private LabelPositioning _labelPositioning = null;
    // Bounds of the plot area
    private RectStruct _bounds;
    /**
     * Default iteration count, passed to the positioning run when labels are moved.
     */
    private int _numberOfSweeps = 1000;

    /**
     * Executes the component.
     * 
     * @param chart The chart top level
     *            <code>Selector</code> used to create the component
     */
    @Override
    protected void execute(Selector chart) {
        Selector labels = chart.selectAll(_labelClass);

        // Any other mode, including null and NONE, takes the reset path.
        if (MOVE_LABELS.equals(_handleLabelCollisions)) {
            resolveLabelCollisions(labels);
        } else if (DROP_LABELS.equals(_handleLabelCollisions)) {
            dropLabels(labels);
        } else {
            resetLabels(labels);
        }
    }

    @Override
    public String type() {
        return "LabelCollisionComponent"; //$NON-NLS-1$
    }

    private void resetLabels(Selector labels) {
        RavePosition position = (RavePosition) Rave.capabilities.extension("position"); //$NON-NLS-1$
        position.drop().reset((Selection) labels);
    }
    
    private void dropLabels(Selector labels) {
        RavePosition position = (RavePosition) Rave.capabilities.extension("position"); //$NON-NLS-1$
        DropOverlap drop = position.drop();

        // Without bounds no extent is set, and the drop keeps whatever extent it already had.
        if (_bounds != null) {
            // Top-left and bottom-right corners. Bounds of x=10, y=20, width=100, height=50 give
            // (10,20) and (110,70).
            Point[] ex = new Point[] {
                    new Point(_bounds.x, _bounds.y),
                    new Point(_bounds.x + _bounds.width, _bounds.y + _bounds.height)
            };
            drop.extent(ex);
        }

        drop.remove(false);
        drop.noClipping();
        drop.dropOverlap((Selection) labels);
    }

    /**
     * Run label positioning
     * 
     * @param labels The labels to reposition.
     */
    private void resolveLabelCollisions(Selector labels) {
        // Lets the anonymous tick handler read the current mode on this instance when it runs.
        final LabelCollisionComponentImpl self = this;

        // Set data as LabelBoxes
        final ArrayList<LabelBox> labelBoxes = new ArrayList<LabelBox>();
        final ArrayList<AnchorPoint> anchorPoints = new ArrayList<AnchorPoint>();
        labels.each(new CallbackFunction<SceneNode>() {
            public void run(SceneNode context, Object data, int index, int groupIndex) {
                LabelBox labelBox = new LabelBox();
                RaveRect bbox = Rave.util.getBBox(context);

                labelBox.x = ObjectConverter.toDouble(context.getAttribute("x")); //$NON-NLS-1$
                labelBox.y = ObjectConverter.toDouble(context.getAttribute("y")); //$NON-NLS-1$
                labelBox.width = ObjectConverter.toDouble(bbox.width);
                labelBox.height = ObjectConverter.toDouble(bbox.height);
                labelBoxes.add(labelBox);

                // Anchor each label at its original position
                AnchorPoint anchorPoint = new AnchorPoint();
                anchorPoint.x = labelBox.x;
                anchorPoint.y = labelBox.y;
                anchorPoint.r = 5.0;
                anchorPoints.add(anchorPoint);
            }
        });

        // Each label's data is rebound to its LabelBox, in the same order that each() visited
        // them. The tick handler reads x and y from that data.
        labels.data(labelBoxes.toArray());

        // Use a custom run function to reposition the labels
        RavePosition position = (RavePosition) Rave.capabilities.extension("position"); //$NON-NLS-1$
        RunFunction<LabelPositioning.EventObject> repositionLabels = new RunFunction<LabelPositioning.EventObject>() {
            @SuppressWarnings("unchecked")
            public Object run(LabelPositioning.EventObject context, Object... args) {

                // Re-checked on every tick, so labels stop moving once the resolution mode changes
                // away from moving.
                if (self._handleLabelCollisions.equals(MOVE_LABELS)) {
                    labels.transition().duration(Integer.valueOf(110))
                            .attr("x", new ValueFunction<Object, Object>() { //$NON-NLS-1$
                                        @Override
                                        public Object getValue(Object context, Object data, int index,
                                            int groupIndex) {
                                            return ((LabelBox) data).x;
                                        }
                                    })
                            .attr("y", new ValueFunction<Object, Object>() { //$NON-NLS-1$
                                        @Override
                                        public Object getValue(Object context, Object data, int index,
                                            int groupIndex) {
                                            return ((LabelBox) data).y;
                                        }
                                    });
                }
                return context;
            }
        };

        // The running positioning is kept so that a later labelResolution call can stop it.
        this._labelPositioning = position.place().label(labelBoxes);
        // _bounds must be set before labels are moved, and only its width and height are used
        // here, not its x and y.
        this._labelPositioning.anchor(anchorPoints)
                .width(_bounds.width)
                .height(_bounds.height)
                .numberOfSweeps(_numberOfSweeps)
                .start()
                .on("tick", repositionLabels);
    }

    /**
     * Sets the class selector for the labels in this visualization.
     * 
     * @param className The class selector used to identify labels.
     * 
     * @return The <code>LabelCollisionComponent</code>.
     */
    public LabelCollisionComponentImpl labelClassName(String className) {
        this._labelClass = className;
        return this;
    }

    /**
     * Set the label resolution technique and enable label collisions.
     * 
     * @param resolve The label resolution technique. Possible values are "Move Labels",
     *            "Drop Labels", and "none".
     * 
     * @return The <code>LabelCollisionComponent</code>.
     */
    public LabelCollisionComponentImpl labelResolution(String resolve) {
        this._handleLabelCollisions = resolve;

        // Any new non-null mode stops a positioning run still in progress. Setting null leaves the
        // run going.
        if (this._labelPositioning != null && this._handleLabelCollisions != null) {
            this._labelPositioning.stop();
        }
        return this;
    }

    /**
     * Set the plot bounds of the labels. The bounds are used when dropping labels to
     * remove labels that overlap plot boundaries.
     * 
     * @param bounds The rectangle which bounds the plot area.
     * 
     * @return The <code>LabelCollisionComponent</code>.
     */
    public LabelCollisionComponentImpl bounds(RectStruct bounds) {
        this._bounds = bounds;
        return this;
    }

    /**
     * Set the number of iterations to run when moving labels to resolve collisions.
     * 
     * @param numberOfSweeps The number of iterations to run when moving labels to resolve
     *            collisions.
     * 
     * @return The <code>LabelCollisionComponent</code>.
     */
    public LabelCollisionComponentImpl numberOfSweeps(int numberOfSweeps) {
        this._numberOfSweeps = numberOfSweeps;
        return this;
    }
}
