/*
 * Provides bubble-chart decorations with scales, properties, plot-area bounds, canvas size and
 * clip path. Unlike the other decoration data classes here, it reads these from its own suppliers
 * and fields instead of going through the bundle base class. Every supplier is resolved when its
 * getter is called. Positions are never swapped, because orientation is fixed to vertical. A data
 * point is placed from its "x" and "y" slot datums, and an index triple uses its second and third
 * entries.
 */
package com.ibm.vida.vizbundles.common.rendering.decorations.data;

import com.ibm.vida.rave.core.geom.NodeRect;
import com.ibm.vida.rave.core.geom.RaveRect;
import com.ibm.vida.vizbundles.common.rendering.decorations.DecorationError;
import com.ibm.vida.vizbundles.common.rendering.decorations.IProperties;
import com.ibm.vida.vizbundles.common.rendering.decorations.IScales;
import com.ibm.vida.vizbundles.common.rendering.decorations.InvalidInputError;
import com.ibm.vida.vizbundles.common.rendering.decorations.PropertiesImpl;
import com.ibm.vida.vizbundles.common.rendering.decorations.Scale;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.IBaseLineData;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.IDataMarkerData;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.IDataPointMarkerData;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.IFreeMarkerData;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.IPolyLineData;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.ITrendLineData;
import com.ibm.vida.vizbundles.extensions.common.IPoint;
import com.ibm.vida.vizbundles.extensions.common.PointImpl;
import com.ibm.vipr.renderingservice.api.IRSColor;
import com.ibm.vipr.renderingservice.data.IRSDataPoint;
import com.ibm.vipr.renderingservice.data.IRSDataSet;
import com.ibm.vipr.renderingservice.data.IRSDatum;
import com.ibm.vipr.renderingservice.data.IRSSlot;
import com.ibm.vipr.renderingservice.property.Font;
import com.ibm.vipr.renderingservice.property.IRSProperties;
import com.ibm.vipr.renderingservice.util.Bounds;

import java.util.function.Supplier;

/**
 * Also implements IFreeMarkerData, which the other decoration data classes here do not.
 */
public class BubbleDecorationsData implements IBaseLineData, ITrendLineData, IPolyLineData, IDataMarkerData, IDataPointMarkerData, IFreeMarkerData {

    private final Supplier<IRSDataSet> resolveDataSet;
    private final Supplier<IScales> resolveScales;
    private final Supplier<IRSProperties> resolveProperties;
    private final Supplier<NodeRect> resolveCanvasSize;
    private final Supplier<RaveRect> resolvePlotAreaBounds;
    /**
     * Fixed at construction and returned unchanged by getClipPath.
     */
    private final String clipPath;
    /**
     * Passed into every PropertiesImpl built by getProperties.
     */
    private final Font bundleFont;

    public BubbleDecorationsData(Supplier<IRSDataSet> resolveDataSet, Supplier<IScales> resolveScales, Supplier<IRSProperties> resolveProperties,
            Supplier<NodeRect> resolveCanvasSize, Supplier<RaveRect> resolvePlotAreaBounds, String clipPath, Font bundleFont) {
        this.resolveDataSet = resolveDataSet;
        this.resolveScales = resolveScales;
        this.resolveProperties = resolveProperties;
        this.resolveCanvasSize = resolveCanvasSize;
        this.resolvePlotAreaBounds = resolvePlotAreaBounds;
        this.clipPath = clipPath;
        this.bundleFont = bundleFont;
    }

    @Override
    public IScales getScales() {
        return this.resolveScales.get();
    }

    @Override
    public IProperties getProperties() {
        IRSProperties properties = this.resolveProperties.get();
        // Bubble charts are never treated as horizontal, so no position is swapped.
        boolean isHorizontal = false;
        IRSColor backgroundColor = properties.getColor("backgroundColor").getValue();
        // The visibility of each axis's tick labels is passed on as whether that axis has space.
        boolean hasSpaceOnXAxis = properties.getBoolean("itemAxis.ticks.labels.visible").getValue();
        boolean hasSpaceOnYAxis = properties.getBoolean("valueAxis.ticks.labels.visible").getValue();

        return new PropertiesImpl(isHorizontal, backgroundColor, hasSpaceOnXAxis, hasSpaceOnYAxis, bundleFont);
    }

    @Override
    public Bounds getPlotAreaBounds() {
        RaveRect rect = this.resolvePlotAreaBounds.get();
        // Copies the RaveRect origin and size into Bounds.
        return Bounds.fromXYWH(rect.x, rect.y, rect.width, rect.height);
    }

    @Override
    public String getClipPath() {
        return clipPath;
    }

    @Override
    public Bounds getCanvasSize() {
        NodeRect rect = this.resolveCanvasSize.get();
        // NodeRect gives its origin as left and top.
        return Bounds.fromXYWH(rect.left, rect.top, rect.width, rect.height);
    }

    @Override
    public IPoint getPointPosition(Scale xScale, Scale yScale, IRSDataPoint dataPoint) throws DecorationError {

        final String X_SLOT = "x";
        final String Y_SLOT = "y";

        IRSDataSet dataSet = resolveDataSet.get();
        IRSSlot xSlot = dataSet.getSlot(X_SLOT);
        IRSSlot ySlot = dataSet.getSlot(Y_SLOT);

        IRSDatum xVal = dataPoint.get(xSlot);
        IRSDatum yVal = dataPoint.get(ySlot);
        // Both axes are continuous here, so each datum is scaled directly; there is no
        // category-centre or band adjustment.
        double x = xScale.getScaleValue(xVal);
        double y = yScale.getScaleValue(yVal);

        return new PointImpl(x, y);
    }

    @Override
    public IPoint getDataPosition(Scale xScale, Scale yScale, int[] items) throws InvalidInputError, DecorationError {
        // Exactly three indices are required, and the first is not used. Items {7, 3, 9} give
        // (xScale(3), yScale(9)). Any other length raises a DecorationError, not an
        // InvalidInputError.
        if (items.length != 3) {
            throw new DecorationError("Data Marker has not correct data");
        }
        int xSlot = items[1];
        int ySlot = items[2];

        double x = xScale.getScaleValue(xSlot);
        double y = yScale.getScaleValue(ySlot);

        return new PointImpl(x, y);
    }

}
