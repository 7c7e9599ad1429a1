/*
 * Turns rows into one LineDatum per group and provides helpers that work on those lines.
 * buildLines assigns each row with a usable x to a line by its group. It then gives every point
 * two shares: its y as a fraction of the absolute total for its x category across all lines, and
 * as a fraction of its own line's absolute total. buildLinesForStacking nests rows by x and then
 * by group, so each line gets a point for every x, with zero filling the gaps. sortLines orders
 * points by scale centre, and getLineWithPoints and getNPNPoints pick out the points to draw as
 * markers.
 */
package com.ibm.vida.rave.bundles.data;

import com.ibm.vida.rave.bundles.data.PointDataUtilities.PointDatum;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.arrays.Entry;
import com.ibm.vida.rave.core.arrays.Nest;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.internal.collections.OSet;
import com.ibm.vida.rave.core.internal.nativeImpl.Lang;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.util.Comparator;
import com.ibm.vida.rave.library.framework.internal.BundleDatum;
import com.ibm.vida.rave.library.framework.internal.CoordinateScaleImpl;

import java.util.List;

public class LineDataUtilities {

    /**
     * Keeps three parallel lists: [x, y] pairs, PointDatum objects and source rows. Index i in
     * each list describes the same point, and addPoint and sort keep them aligned.
     */
    public static class LineDatum implements BundleDatum {

        /**
         * Null for the line that collects rows without a group.
         */
        public final String group;
        public final ArrayEx<ArrayEx<Object>> points;
        private final ArrayEx<PointDatum> _pointData;
        private final ArrayEx<Object> _originalData;

        LineDatum(String group) {
            this.group = group;
            points = new ArrayEx<ArrayEx<Object>>();
            _pointData = new ArrayEx<PointDatum>();
            _originalData = new ArrayEx<Object>();
        }

        public Object originalData() {
            return _originalData;
        }
        
        public List<Object> originalDataList() {
            return _originalData;
        }

        void addPoint(Object originalData, Object x, Object y) {
            PointDatum point = new PointDatum();
            point._x = x;
            point._y = y;
            point._originalData = originalData;
            // The pair is a new list that sort later overwrites in place, so references to it stay
            // valid but its contents can change.
            points.add(new ArrayEx<Object>(new Object[] {x, y}));
            _pointData.add(point);
            _originalData.add(originalData);
        }

        void sort(Comparator<PointDatum> comp) {
            // Only _pointData is sorted. The loop then rewrites the pair and the source row at
            // each index to match, without replacing the pair lists themselves.
            _pointData.sort(comp);
            int N = _pointData.size();
            for (int i = 0; i < N; i++) {
                PointDatum d = _pointData.get(i);
                ArrayEx<Object> p = points.get(i);
                p.set(0, d._x);
                p.set(1, d._y);
                _originalData.set(i, d._originalData);
            }
        }

        /**
         * Appends, in line order, only the points whose y is not null to the caller's list.
         */
        void getLineWithPoints(ArrayEx<PointDatum> result) {
            for (PointDatum point : _pointData) {
                if (point._y != null) {
                    result.add(point);
                }
            }
        }

        // Collects points with a y value whose neighbours on both sides have none
        void getNPNPoints(ArrayEx<PointDatum> result) {
            int N = _pointData.size();

            // lastY starts as null, so the first point counts as having no left neighbour.
            // Example: y values null, 5, null collect 5; values 5, 6 collect nothing.
            Object lastY = null;
            for (int i = 0; i < N; i++) {
                PointDatum point = _pointData.get(i);
                if (point._y != null) {
                    Object nextY = i < (N - 1) ? _pointData.get(i + 1)._y : null;

                    if (lastY == null && nextY == null) {
                        result.add(point);
                    }
                }
                // Updated for null points as well, so a gap counts as the left neighbour of the
                // next point.
                lastY = point._y;
            }
        }

    }

    /**
     * The cast means this accessor only works on LineDatum inputs.
     */
    public static final SingleValueFunction<Object,Object> GROUP_ACCESSOR = new SingleValueFunction<Object,Object>() {
        public Object getValue(Object d) {
            return ((LineDatum)d).group;
        }
    };

    public static final SingleValueFunction<Object,Object> POINTS_ACCESSOR = new SingleValueFunction<Object,Object>() { // list of [x, y] pairs
        public Object getValue(Object d) {
            return ((LineDatum)d).points;
        }
    };
    
    /**
     * Null or empty input gives an empty list.
     */
    public static ArrayEx<LineDatum> buildLines(ArrayEx<Object> data, SingleValueFunction<Object,Object> xAccessor, SingleValueFunction<Object,Object> xScale, SingleValueFunction<Object,Object> yAccessor, SingleValueFunction<Object,Object> groupAccessor) {
        ArrayEx<LineDatum> result = new ArrayEx<LineDatum>();
        if (data == null || data.size() == 0) {
            return result;
        }

        OSet<String> categories = new OSet<String>();        

        LineDatum noGroup = null;
        
        OMap<String,LineDatum> lines = new OMap<String,LineDatum>();

        for (Object datum : data) {
            if (datum == null) {
                continue;
            }
            Object xValue = xAccessor.getValue(datum);
            // A row is kept only if x is not null and, when a scale is given, the scale maps x to
            // a non-null value. Rows with a null y are still kept.
            if (xValue != null && (xScale == null || xScale.getValue(xValue) != null)) {

                if (!((OSet) categories).contains(xValue)) {
                    // Categories are stored as the string form of x, and the share passes below
                    // match points against them by comparing strings.
                    categories.add(ObjectConverter.toString(xValue));
                }

                // The group is used as a string. A missing accessor or a null group puts the row
                // on one shared ungrouped line.
                String group = (String)(groupAccessor != null ? ObjectConverter.asString(groupAccessor.getValue(datum)) : null);
                LineDatum line;
                if (group == null) {
                    if (noGroup == null) {
                        // Each line is added to the result when its group is first seen, so the
                        // result follows the order in which groups first appear.
                        result.add(noGroup = new LineDatum(null));
                    }
                    line = noGroup;
                } else {
                    line = lines.get(group);
                    if (line == null) {
                        line = new LineDatum(group);
                        lines.put(group, line);
                        result.add(line);
                    }
                }
                line.addPoint(datum, xValue, yAccessor.getValue(datum));

            }
        }

        // For each category, the first pass resets the share of matching points to NaN and sums
        // their absolute y over all lines. If the sum is 0, the shares stay NaN.
        Object[] arr = categories.toArray();

        for (Object o : arr) {
            String s = ObjectConverter.toString(o);
            double sum = 0;
            for(int i = 0; i < result.size(); i++) {
                LineDatum lineDatum = result.get(i);
                for (int j = 0; j < lineDatum._pointData.size(); j++) {
                    PointDatum pointDatum = lineDatum._pointData.get(j);
                    if (s.equals(ObjectConverter.toString(pointDatum._x))) {
                        pointDatum._yAsFractionOfCategory = Double.NaN;
                        double value = ObjectConverter.toDouble(pointDatum._y);
                        sum += Math.abs(value);
                    }
                }
            }

            if (sum != 0) {
                for(int i = 0; i < result.size(); i++) {
                    LineDatum lineDatum = result.get(i);
                    for (int j = 0; j < lineDatum._pointData.size(); j++) {
                        PointDatum pointDatum = lineDatum._pointData.get(j);
                        if (s.equals(ObjectConverter.toString(pointDatum._x))) {
                            double value = ObjectConverter.toDouble(pointDatum._y);
                            // The numerator keeps its sign. Example: y values 3 and -1 in one
                            // category give a sum of 4 and shares of 0.75 and -0.25.
                            pointDatum._yAsFractionOfCategory = value/sum;
                        }
                    }
                }
            }
        }

        // The same scheme applied within each line. Example: y values 2 and 6 give shares of 0.25
        // and 0.75. A line whose values sum to 0 keeps NaN shares.
        for(int i = 0; i < result.size(); i++) {
            double sum = 0;
            LineDatum lineDatum = result.get(i);
            for (int j = 0; j < lineDatum._pointData.size(); j++) {
                PointDatum pointDatum = lineDatum._pointData.get(j);
                pointDatum._yAsFractionOfColor = Double.NaN;
                double value = ObjectConverter.toDouble(pointDatum._y);
                sum += Math.abs(value);
            }

            if (sum != 0) {
                for (int j = 0; j < lineDatum._pointData.size(); j++) {
                    PointDatum pointDatum = lineDatum._pointData.get(j);
                    double value = ObjectConverter.toDouble(pointDatum._y);
                    pointDatum._yAsFractionOfColor = value/sum;
                }
            }
        }

        return result;
    }

    /**
     * Linear search of the entries by key using Lang.isEqual; returns null when no entry matches.
     */
    private static Entry get(String val, ArrayEx<Entry> data) {
        for (int i = 0; i < data.size(); i++) {
            Entry entry = data.get(i);

            if (Lang.isEqual(entry.key, val)) {
                return entry;
            }
        }

        return null;
    }

    /**
     * Builds lines for stacking. Every line gets exactly one point for each x entry, in the nest's
     * entry order, so all stacks line up. A missing x and group combination, or a null y, gets y =
     * 0, and a missing combination also gets a null source row.
     */
    public static ArrayEx<LineDatum> buildLinesForStacking(ArrayEx<Object> data, final SingleValueFunction<Object,Object> xAccessor, final SingleValueFunction<Object,Object> yAccessor, final SingleValueFunction<Object,Object> groupAccessor) {
        if (data == null || data.size() == 0) {
            return new ArrayEx<LineDatum>();
        }

        final OMap<Object,Object> keyToOriginalValue = new OMap<Object,Object>();
        final ArrayEx<String> stacks = new ArrayEx<String>();
        Nest drawData = Rave.nest();

        // The outer key is x as a string. It also records the original x for each string so that
        // points carry the original value. If two x values have the same string, the last one seen
        // is kept.
        drawData.key(new Nest.KeyFunction() {
            public Object getKey(Object d) {
                Object keyValue = xAccessor.getValue(d);
                String strKeyValue = ObjectConverter.asString(keyValue);
                keyToOriginalValue.put(strKeyValue, keyValue);
                return strKeyValue;
            }
        });


        // The inner key is the group's string. stacks records each distinct group once, in the
        // order first seen, and defines the set and order of the lines built below.
        drawData.key(new Nest.KeyFunction() {
            public Object getKey(Object d) {
                String stack = groupAccessor.getValue(d).toString();
                if (!stacks.contains(stack)) {
                    stacks.add(stack);
                }
                return stack;
            }
        });
        // The key functions run during entries, so stacks and keyToOriginalValue are only filled
        // after this call. stacks.map has to come after it.
        final ArrayEx<Entry> result = drawData.entries(data);

        final Integer missingValue = 0;

        final ArrayEx<LineDatum> stackData = stacks.map(new ArrayEx.ArrayValueFunction<String,LineDatum>() {
            public LineDatum getValue(String name, int index, ArrayEx<String> array) {
                final LineDatum line = new LineDatum(array.get(index).toString());

                result.forEach(new ArrayEx.ArrayValueFunction<Entry,Object>() {
                    public Object getValue(Entry currentValue, int index, ArrayEx<Entry> array) {
                        ArrayEx<Entry> values = (ArrayEx<Entry>)currentValue.values;
                        Entry currentElement = LineDataUtilities.get(line.group, values);
                        Object datum = null;
                        Object yValue = null;
                        if (currentElement == null) {
                            yValue = missingValue;
                        } else {
                            // Only the first row for a given x and group is used; any further rows
                            // for the same pair are ignored.
                            datum = ((ArrayEx<Object>)currentElement.values).get(0);
                            yValue = yAccessor.getValue(datum);
                            if (yValue == null) {
                                yValue = missingValue;
                            }
                        }
                        // A missing combination adds a null source row, so a line's original data
                        // list can contain nulls.
                        line.addPoint(datum, keyToOriginalValue.get(currentValue.key), yValue);

                        return null;
                    }
                });

                return line;
            }
        });

        return stackData;
    }

    /**
     * Sorts every line's points in place by the scale centre of their x. A point whose x has no
     * centre compares as greater, so it moves after the positioned points.
     */
    public static void sortLines(ArrayEx<LineDatum> lines, final CoordinateScaleImpl scale) {
        Comparator<PointDatum> comp = new Comparator<PointDatum>() {
            public int compare(PointDatum a, PointDatum b) {
                Number av = scale.center(a._x);
                if (av == null) {
                    return 1;
                }
                Number bv = scale.center(b._x);
                if (bv == null) {
                    return -1;
                }
                double v = av.doubleValue() - bv.doubleValue();
                // Uses the sign of the difference rather than a cast, so fractional differences
                // are not truncated to 0.
                return v < 0 ? -1 : v > 0 ? 1 : 0;
            }
        };

        for (LineDatum line : lines) {
            line.sort(comp);
        }
    }

    /**
     * Gathers the non-null-y points of all lines into one list, line by line.
     */
    public static ArrayEx<PointDatum> getLineWithPoints(ArrayEx<LineDatum> lines) {
        ArrayEx<PointDatum> result = new ArrayEx<PointDatum>();
        for (LineDatum line : lines) {
            line.getLineWithPoints(result);
        }

        return result;
    }

    /**
     * Gathers, across all lines, the points that have a y value but no y on either neighbour, so
     * they can be drawn as markers.
     */
    public static ArrayEx<PointDatum> getNPNPoints(ArrayEx<LineDatum> lines) {
        ArrayEx<PointDatum> result = new ArrayEx<PointDatum>();
        for (LineDatum line : lines) {
            line.getNPNPoints(result);
        }

        return result;
    }
}
