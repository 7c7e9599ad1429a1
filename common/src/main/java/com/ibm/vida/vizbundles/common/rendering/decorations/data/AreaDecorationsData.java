/*
 * Turns area-chart data points and category/value index pairs into plot coordinates for
 * decorations such as markers and lines. Each call reads the data set, bundle and properties from
 * their suppliers, and the "transpose" property decides whether x and y are swapped in the
 * returned point. To place a data point, the code walks the bundle's rendered element shapes. It
 * looks for a line datum whose group equals the point's series index and which has a point entry
 * matching the point's category index. It then scales the sum of that entry's second and third
 * elements. Index pairs are scaled directly, without looking at rendered shapes.
 */
package com.ibm.vida.vizbundles.common.rendering.decorations.data;

import com.ibm.vida.rave.bundles.data.LineDataUtilities;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.geom.RaveRect;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scene.SceneNode;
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
import com.ibm.vipr.renderingservice.data.IRSDatum;
import com.ibm.vipr.renderingservice.data.IRSSlot;
import com.ibm.vipr.renderingservice.property.IRSProperties;

import java.util.function.Supplier;

public class AreaDecorationsData extends Rave2BundleDecorationsData implements IBaseLineData, ITrendLineData, IPolyLineData, IDataMarkerData, IDataPointMarkerData {

    /**
     * Read again on every getPointPosition call, so the current data set is always used.
     */
    private final Supplier<IRSDataSet> resolveDataSet;
    private final Supplier<IRSProperties> resolveProperties;

    public AreaDecorationsData(Supplier<IRSDataSet> resolveDataSet, Supplier<IRave2BundleWrapper> resolveBundle, Supplier<IRSProperties> resolveProperties, Supplier<RaveRect> resolvePlotAreaBounds) {
        // No font is passed to the base class.
        super(resolveBundle, resolvePlotAreaBounds, null);
        this.resolveDataSet = resolveDataSet;
        this.resolveProperties = resolveProperties;
    }

    @Override
    public IProperties getProperties() {
        IRSProperties properties = this.resolveProperties.get();
        PropertiesImpl props = createProperties(properties);

        // A true "transpose" marks the chart as horizontal; both position methods then put the
        // category on the y axis and the value on the x axis.
        props.setHorizontal(properties.getBoolean("transpose").getValue());

        return props;
    }

    @Override
    public IPoint getPointPosition(Scale xScale, Scale yScale, IRSDataPoint dataPoint) throws DecorationError {
        // Calls getProperties, which resolves the properties supplier afresh.
        boolean isHorizontal = getProperties().isHorizontal();
        IRSDataSet dataset = resolveDataSet.get();
        IRSSlot categoriesSlot = dataset.getSlot("categories");
        IRSSlot seriesSlot = dataset.getSlot("series");

        IRSDatum xVal = dataPoint.get(categoriesSlot);
        IRSDatum seriesVal = dataPoint.get(seriesSlot);
        // The lambda cannot assign local variables, so matches are written into this holder; found
        // stays false if no shape matches.
        final ResolvePoint result = new ResolvePoint();
        IRave2BundleWrapper bundle = resolveBundle.get();
        // Visits every element shape under the elements group and casts each shape's bound data to
        // a LineDatum. Iteration cannot be stopped from inside the callback, so if several shapes
        // match, the last one visited wins.
        bundle.getItemsByCssSelector("g.elements").selectAll(".element-shape").each((SceneNode context, Object data, int index, int groupIndex) -> {
            final LineDataUtilities.LineDatum lineDatum = (LineDataUtilities.LineDatum) data;
            ArrayEx<ArrayEx<Object>> points = lineDatum.points;
            for (int i = 0; i < points.length(); i++) {
                ArrayEx<Object> point = points.get(i);
                // A match needs the entry's first element to equal the category index and the
                // group string, parsed as an int, to equal the series index. For example, category
                // 2 of series 1 matches entry [2, 10, 5] in group "1". A group that is not numeric
                // makes parseInt throw.
                if (!(ObjectConverter.toInt(point.get(0)) != xVal.asCat().getIndex() || Integer.parseInt(lineDatum.group) != seriesVal.asCat().getIndex())) {
                    double x;
                    try {
                        // x is scaled from the category index of the data point, not from the
                        // entry.
                        x = xScale.getScaleValue(xVal.asCat().getIndex());
                    } catch (DecorationError e) {
                        // Returning only ends this shape's callback and the next shape is still
                        // visited; if nothing sets found, the method throws below.
                        return;
                    }
                    // Entry [2, 10, 5] gives a y input of 15 before scaling.
                    double yScaleInput = ObjectConverter.toDouble(point.get(1)) + ObjectConverter.toDouble(point.get(2));
                    double y = yScale.getDoubleValue(yScaleInput);

                    result.setX(x);
                    result.setY(y);
                    result.setFound(true);
                    // Stops scanning this line's points once a match is recorded.
                    break;
                }
            }
        });

        // No matching entry in any shape is reported as invalid input tagged "dataPointMarker".
        if (!result.isFound()) {
            throw new InvalidInputError("dataPointMarker");
        }

        // When horizontal, the scaled value goes to x and the scaled category goes to y.
        return new PointImpl(!isHorizontal ? result.getX() : result.getY(), isHorizontal ? result.getX() : result.getY());
    }

    @Override
    public IPoint getDataPosition(Scale xScale, Scale yScale, int[] items) throws InvalidInputError, DecorationError {
        // Exactly two indices are required: the category index, then the value.
        if (items.length != 2) {
            throw new InvalidInputError("dataMarker");
        }

        boolean isHorizontal = getProperties().isHorizontal();

        int cat = items[0];
        int yAxis = items[1];

        // When vertical, items {3, 40} give (xScale(3), yScale(40)); when horizontal they give
        // (yScale(40), xScale(3)). The value is boxed as an Integer before scaling.
        double x = !isHorizontal ? xScale.getScaleValue(cat) : yScale.getDoubleValue(Integer.valueOf(yAxis));
        double y = isHorizontal ? xScale.getScaleValue(cat) : yScale.getDoubleValue(Integer.valueOf(yAxis));

        return new PointImpl(x, y);
    }

    /**
     * Mutable result holder that the each-callback writes into, read after the traversal finishes.
     */
    private class ResolvePoint {

        private boolean found;

        private double x;

        private double y;

        public boolean isFound() {
            return found;
        }

        public void setFound(boolean found) {
            this.found = found;
        }

        public double getX() {
            return x;
        }

        public void setX(double x) {
            this.x = x;
        }

        public double getY() {
            return y;
        }

        public void setY(double y) {
            this.y = y;
        }

        public ResolvePoint() {
            super();
            found = false;
            x = 0;
            y = 0;
        }

    }

}
