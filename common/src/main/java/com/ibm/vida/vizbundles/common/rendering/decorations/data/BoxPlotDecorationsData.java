/*
 * Turns box-plot data points and category/value index pairs into plot coordinates for decorations.
 * A data point's datum in the "categories" slot goes through the x scale, and its datum in the
 * "values" slot goes through the y scale. Index pairs go through the same two scales as plain
 * integers. Neither method swaps the axes. The data set and properties are read from their
 * suppliers on each call.
 */
package com.ibm.vida.vizbundles.common.rendering.decorations.data;

import com.ibm.vida.rave.core.geom.RaveRect;
import com.ibm.vida.vizbundles.common.rave2bundle.IRave2BundleWrapper;
import com.ibm.vida.vizbundles.common.rendering.decorations.DecorationError;
import com.ibm.vida.vizbundles.common.rendering.decorations.IProperties;
import com.ibm.vida.vizbundles.common.rendering.decorations.InvalidInputError;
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
import com.ibm.vipr.renderingservice.data.IRSDatum;
import com.ibm.vipr.renderingservice.data.IRSSlot;
import com.ibm.vipr.renderingservice.property.IRSProperties;

import java.util.function.Supplier;

public class BoxPlotDecorationsData extends Rave2BundleDecorationsData implements IBaseLineData, ITrendLineData, IPolyLineData, IDataMarkerData, IDataPointMarkerData {

    private final Supplier<IRSDataSet> resolveDataSet;
    private final Supplier<IRSProperties> resolveProperties;

    public BoxPlotDecorationsData(Supplier<IRSDataSet> resolveDataSet, Supplier<IRave2BundleWrapper> resolveBundle, Supplier<IRSProperties> resolveProperties, Supplier<RaveRect> resolvePlotAreaBounds) {
        super(resolveBundle, resolvePlotAreaBounds, null);
        this.resolveDataSet = resolveDataSet;
        this.resolveProperties = resolveProperties;
    }

    @Override
    public IProperties getProperties() {
        IRSProperties properties = this.resolveProperties.get();
        // No orientation is set here, so the properties are exactly what createProperties builds.
        return createProperties(properties);
    }

    @Override
    public IPoint getPointPosition(Scale xScale, Scale yScale, IRSDataPoint dataPoint) throws DecorationError {

        final String CATEGORIES_SLOT = "categories";
        final String VALUES_SLOT = "values";

        IRSDataSet dataSet = resolveDataSet.get();
        IRSSlot categoriesSlot = dataSet.getSlot(CATEGORIES_SLOT);
        IRSSlot valuesSlot = dataSet.getSlot(VALUES_SLOT);

        IRSDatum xVal = dataPoint.get(categoriesSlot);
        IRSDatum yVal = dataPoint.get(valuesSlot);
        // The scales take the datums themselves rather than category indices.
        double x = xScale.getScaleValue(xVal);
        double y = yScale.getScaleValue(yVal);

        return new PointImpl(x, y);
    }

    @Override
    public IPoint getDataPosition(Scale xScale, Scale yScale, int[] items) throws InvalidInputError, DecorationError {
        // Exactly two indices are required: the category, then the value.
        if (items.length != 2) {
            throw new InvalidInputError("dataMarker");
        }

        // Items {0, 12} give (xScale(0), yScale(12)).
        double x = xScale.getScaleValue(items[0]);

        double y = yScale.getScaleValue(items[1]);

        return new PointImpl(x, y);
    }
}
