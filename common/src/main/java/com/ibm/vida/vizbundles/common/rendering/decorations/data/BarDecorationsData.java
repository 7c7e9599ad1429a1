/*
 * Turns bar-chart data points and category/value index pairs into plot coordinates for
 * decorations, and swaps the axes when the bars are not vertical. For a data point, the category
 * position comes from the bundle's "ROLE_X1" coordinate scale. The position is centred on the
 * category, and also on the colour subgroup when colour is mapped to a categorical item. The value
 * position is the midpoint of the bar. Stacked bars are rejected before any lookup. Properties are
 * rebuilt from the supplier on every call.
 */
package com.ibm.vida.vizbundles.common.rendering.decorations.data;

import com.ibm.vida.rave.core.geom.RaveRect;
import com.ibm.vida.rave.core.scales.AbstractScale;
import com.ibm.vida.rave.library.framework.CoordinateScale;
import com.ibm.vida.vizbundles.common.rave2bundle.IRave2BundleWrapper;
import com.ibm.vida.vizbundles.common.rendering.decorations.DecorationError;
import com.ibm.vida.vizbundles.common.rendering.decorations.IProperties;
import com.ibm.vida.vizbundles.common.rendering.decorations.InvalidInputError;
import com.ibm.vida.vizbundles.common.rendering.decorations.PropertiesImpl;
import com.ibm.vida.vizbundles.common.rendering.decorations.Scale;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.IBaseLineData;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.IDataMarkerData;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.IDataPointMarkerData;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.IPolyLineData;
import com.ibm.vida.vizbundles.common.rendering.decorations.renderers.ITrendLineData;
import com.ibm.vida.vizbundles.extensions.common.IPoint;
import com.ibm.vida.vizbundles.extensions.common.PointImpl;
import com.ibm.vipr.renderingservice.data.IRSDataPoint;
import com.ibm.vipr.renderingservice.data.IRSDataSet;
import com.ibm.vipr.renderingservice.data.IRSSlot;
import com.ibm.vipr.renderingservice.data.RSDataItemType;
import com.ibm.vipr.renderingservice.property.Font;
import com.ibm.vipr.renderingservice.property.IRSProperties;

import java.util.Arrays;
import java.util.function.Supplier;

public class BarDecorationsData extends Rave2BundleDecorationsData implements IBaseLineData, ITrendLineData, IPolyLineData, IDataMarkerData, IDataPointMarkerData {

    private final Supplier<IRSProperties> resolveProperties;

    private final Supplier<IRSDataSet> resolveDataSet;

    /**
     * The bundle font is forwarded to the base class.
     */
    public BarDecorationsData(Supplier<IRSDataSet> resolveDataSet, Supplier<IRave2BundleWrapper> resolveBundle, Supplier<IRSProperties> resolveProperties, Supplier<RaveRect> resolvePlotAreaBounds, Font bundleFont) {
        super(resolveBundle, resolvePlotAreaBounds, bundleFont);
        this.resolveDataSet = resolveDataSet;
        this.resolveProperties = resolveProperties;
    }

    @Override
    public IPoint getDataPosition(Scale xScale, Scale yScale, int[] items) throws DecorationError {
        if (items.length != 2) {
            throw new InvalidInputError("dataMarker");
        }

        // Items {1, 50} give (xScale(1), yScale(50)) for vertical bars and (yScale(50), xScale(1))
        // for horizontal ones.
        double x = xScale.getScaleValue(items[0]);
        double y = yScale.getScaleValue(items[1]);

        boolean isHorizontal = getProperties().isHorizontal();

        return new PointImpl(!isHorizontal ? x : y, isHorizontal ? x : y);
    }

    @Override
    public IPoint getPointPosition(Scale xScale, Scale yScale, IRSDataPoint dataPoint) throws DecorationError {
        IRSProperties properties = resolveProperties.get();

        boolean isStacked = properties.getBoolean("stacked").getValue();

        // A stacked bar's midpoint depends on the segments below it, and this method does not
        // compute that, so it raises an error instead.
        if (isStacked) {
            throw new DecorationError("unsupported when bar is stacked");
        }

        IRSDataSet dataSet = resolveDataSet.get();

        int xKey = getDataPointIndex(dataPoint, dataSet.getSlot("categories"));
        Number yValue = getDataPointValue(dataPoint, dataSet.getSlot("values"));
        IRSSlot yStartSlot = dataSet.getSlot("yStart");
        IRSSlot colorSlot = dataSet.getSlot("color");

        // position along the category axis
        double x;
        CoordinateScale coordinateXScale = resolveBundle.get().getCoordinateScale("ROLE_X1");
        // With a categorical colour mapping, centring on [category, colour] places the point over
        // that colour's bar within the category group. Otherwise the point is centred on the whole
        // category.
        if (colorSlot.isMapped() && colorSlot.getDataItem().getType() == RSDataItemType.Cat) {
            int colorKey = getDataPointIndex(dataPoint, colorSlot);
            x = coordinateXScale.center(Arrays.asList(xKey, colorKey)).doubleValue();
        } else {
            x = coordinateXScale.center(Arrays.asList(xKey)).doubleValue();
        }

        double y;
        // With yStart mapped, the bar runs from the offset to the value, so the midpoint is offset
        // + (value − offset) × 0.5. For example, yStart 20 and value 60 give 40.
        if (yStartSlot.isMapped()) {
            Number offsetValue = getDataPointValue(dataPoint, yStartSlot);
            y = yScale.getDoubleValue((yValue.doubleValue() - offsetValue.doubleValue()) * 0.5 + offsetValue.doubleValue());
        } else {
            AbstractScale<?, Object> scale = yScale.getScale();
            // On a categorical value scale, half the range band is added to the scaled position.
            if (yScale.isCategorical()) {
                double rangeBand = scale.getRangeBand().getValue().doubleValue();
                y = yScale.getDoubleValue(yValue) + rangeBand * 0.5;
            } else {
                // Without yStart, the midpoint is taken as half the value, so a value of 60 is
                // placed at 30.
                y = yScale.getDoubleValue((yValue.doubleValue() * 0.5));
            }
        }

        boolean isHorizontal = getProperties().isHorizontal();
        return new PointImpl(!isHorizontal ? x : y, isHorizontal ? x : y);
    }

    @Override
    public IProperties getProperties() {
        IRSProperties properties = this.resolveProperties.get();
        PropertiesImpl props = createProperties(properties);

        // The chart counts as horizontal whenever "bar.direction.vertical" is false.
        props.setHorizontal(!properties.getBoolean("bar.direction.vertical").getValue());

        return props;
    }

}
