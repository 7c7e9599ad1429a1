/*
 * Immutable box-plot summary for one category: the stored statistics, whisker limits derived from
 * them, the outlier points and the grouped source rows.
 */
package com.ibm.vida.rave.bundles.data;

import com.ibm.vida.rave.library.framework.internal.BundleDatum;

import java.util.List;

public class BoxplotDatum implements BundleDatum {
    private final Object _x;
    private final Object _key;
    private final double _mean;
    private final double _min;
    private final double _lowerHinge;
    private final double _median;
    private final double _upperHinge;
    private final double _max;
    private final List<PointDataUtilities.PointDatum> _outliers;
    private final List<Object> _data;

    BoxplotDatum(Object x, Object key, double mean, double min, double lowerHinge, double median, double upperHinge, double max, List<PointDataUtilities.PointDatum> outliers, List<Object> data) {
        _x = x;
        _key = key;
        _mean = mean;
        _min = min;
        _lowerHinge = lowerHinge;
        _median = median;
        _upperHinge = upperHinge;
        _max = max;
        _outliers = outliers;
        _data = data;
    }

    public final Object x() {
        return _x;
    }
    
    public final Object key() {
        return _key;
    }

    public final double mean() {
        return _mean;
    }

    public final double min() {
        return _min;
    }

    /**
     * The lower hinge minus three interquartile ranges, clamped so it is never below the smallest
     * value. Example: hinges 2 and 4 with min 1 give 2 - 6 = -4, which is raised to 1.
     */
    public final double lowerExtreme() {
        return Math.max(_min, _lowerHinge - 3 * (_upperHinge - _lowerHinge));
    }

    /**
     * This uses the same 1.5 factor as the outlier test in BoxplotDataUtilities, but it is clamped
     * to min, so it lands on the lowest non-outlier limit the data allows.
     */
    public final double lowerFence() {
        return Math.max(_min, _lowerHinge - 1.5 * (_upperHinge - _lowerHinge));
    }

    public final double lowerHinge() {
        return _lowerHinge;
    }

    public final double median() {
        return _median;
    }

    public final double upperHinge() {
        return _upperHinge;
    }

    /**
     * Mirrors lowerFence: the hinge plus 1.5 interquartile ranges, clamped so it never exceeds
     * max.
     */
    public final double upperFence() {
        return Math.min(_max, _upperHinge + 1.5 * (_upperHinge - _lowerHinge));
    }

    /**
     * The hinge plus three interquartile ranges, clamped to max.
     */
    public final double upperExtremum() {
        return Math.min(_max, _upperHinge + 3 * (_upperHinge - _lowerHinge));
    }

    public final double max() {
        return _max;
    }

    public final List<PointDataUtilities.PointDatum> outliers() {
        return _outliers;
    }

    /**
     * Returns the whole list of grouped rows, which is the same object that originalDataList
     * returns.
     */
    public final Object originalData() {
        return _data;
    }

    public final List<Object> originalDataList() {
        return _data;
    }
}
