/*
 * Groups rows by the scale position of their category and computes box-plot statistics for each
 * group. makeData puts each row into a bucket keyed by dataScale.center of its key, which is x
 * alone or an [x, colour] pair. It remembers one x value per bucket and then calls create for each
 * bucket. create sorts the y values and takes the mean, the quartiles from quantile, and the rows
 * beyond 1.5 times the interquartile range as outliers.
 */
package com.ibm.vida.rave.bundles.data;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.util.Comparator;
import com.ibm.vida.rave.library.framework.internal.CoordinateScaleImpl;

import java.util.List;

public class BoxplotDataUtilities {
    public static ArrayEx<BoxplotDatum> makeData(List<Object> data, CoordinateScaleImpl dataScale, boolean isClustered, final SingleValueFunction<Object,Object> x, final SingleValueFunction<Object,Object> y, final SingleValueFunction<Object,Object> c) {

        ArrayEx<BoxplotDatum> result = new ArrayEx<BoxplotDatum>();
        // With no scale there are no positions to group by, so the result is empty.
        if (dataScale == null) return result;

        // Clustering needs a colour accessor, so the clustered flag is ignored when c is null.
        final boolean clustered = isClustered && c != null;
        // With a colour accessor the key is an [x, c] pair. A row with either part null gets a
        // null key and is dropped by the loop below.
        SingleValueFunction<Object,Object> keyFunc = c == null ? x : new SingleValueFunction<Object,Object>() {
            public Object getValue(Object d) {
                Object xv = x.getValue(d);
                Object cv = c.getValue(d);
                return xv != null && cv != null ? new ArrayEx<Object>(new Object[] {xv, cv}) : null;
            }
        };


        // Buckets are keyed by centre coordinate, so distinct keys that the scale maps to the same
        // centre are merged into one group.
        OMap<Number,ArrayEx<Object>> dataMap = new OMap<Number,ArrayEx<Object>>();

        OMap<Number,Object> xMap = new OMap<Number,Object>();

        for (Object d : data) {
            Object key = keyFunc.getValue(d);
            Object yv = y.getValue(d);
            if(key != null && yv != null) {
                Number xc = dataScale.center(key);
                if (xc != null) {
                    ArrayEx<Object> v = dataMap.get(xc);
                    if (v == null) {
                        dataMap.put(xc, v = new ArrayEx<Object>());
                        // The first row of a bucket fixes that group's x value: the whole key when
                        // clustered, otherwise the row's own x.
                        xMap.put(xc, clustered ? key : x.getValue(d));
                    }
                    v.add(d);
                }
            }
        }


        for(Number xv : dataMap.keySet()) {
            result.add(create(xMap.get(xv), xv, dataMap.get(xv), y));
        }

        return result;

    }

    /**
     * A group of one row gets every statistic equal to its y value and an empty outlier list.
     */
    private static BoxplotDatum create(Object xValue, Object keyValue,
            List<Object> data, SingleValueFunction<Object,Object> y) {
        int len = data.size();
        if (len == 1) {
            double m = ObjectConverter.toDouble(y.getValue(data.get(0)));
            return new BoxplotDatum(xValue,keyValue, m, m, m, m, m, m, new ArrayEx<PointDataUtilities.PointDatum>(), data);
        } else {
            ArrayEx<Number> sorted = new ArrayEx<Number>();
            double mean = 0;
            for (int i = 0; i < len; i++) {
                Double v = ObjectConverter.asDouble(y.getValue(data.get(i)));
                sorted.add(v);
                mean += v;
            }
            mean /= len;
            // Comparing by the sign of the difference avoids the truncation a cast to int would
            // cause, which would treat 0.5 as equal.
            sorted.sort(new Comparator<Number>() {
                public int compare ( Number obj1, Number obj2 ) {
                    double v = obj1.doubleValue() - obj2.doubleValue();

                    return v < 0 ? -1 : v > 0 ? 1 : 0;
                }
            });

            double[] values = new double[len];
            for (int i = 0; i < len; i++) {
                values[i] = sorted.get(i).doubleValue();
            }

            double median = quantile(values, 0.5);
            double upperHinge = quantile(values, .75);
            double lowerHinge = quantile(values, .25);
            // Example: sorted values 1, 2, 3, 4, 100 give hinges 2 and 4 and median 3, so del is
            // 3. The fences are -1 and 7, and only 100 becomes an outlier.
            double del = 1.5 * (upperHinge - lowerHinge);

            double lowerFence = lowerHinge - del;
            double upperFence = upperHinge + del;

            ArrayEx<PointDataUtilities.PointDatum> outliers = new ArrayEx<PointDataUtilities.PointDatum>();

            for (int i = 0; i < len; i++) {
                Object datum = data.get(i);
                Object yv = y.getValue(datum);
                double v = ObjectConverter.toDouble(yv);
                if (v < lowerFence || v > upperFence) {

                    PointDataUtilities.PointDatum d = new PointDataUtilities.PointDatum();
                    d._x = xValue;
                    d._y = yv;
                    d._originalData = datum;
                    outliers.add(d);
                }
            }

            // min and max are the first and last sorted values, so they include any outliers.
            return new BoxplotDatum(xValue, keyValue,mean, values[0], lowerHinge, median, upperHinge, values[len - 1], outliers, data);
        }
    }

    // Quantile q of the sorted values, interpolating linearly between neighbours
    private static double quantile(double[] values, double q) {
        // f is a 1-based position. Example: n = 4, q = 0.25 gives f = 1.75, i = 1, r = 0.75, so
        // the result is values[0] + 0.75 * (values[1] - values[0]). When q = 1, r is 0 and
        // values[i] is never read past the end.
        double f = (values.length - 1) * q + 1;
        int i = (int) Math.floor(f);
        double v = values[i - 1];
        double r = f - i;

        return r != 0 ? v + r * (values[i] - v) : v;
    }
}
