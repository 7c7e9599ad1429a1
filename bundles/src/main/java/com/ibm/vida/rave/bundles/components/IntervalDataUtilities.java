package com.ibm.vida.rave.bundles.components;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.internal.collections.OSet;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.util.Comparator;
import com.ibm.vida.rave.library.framework.internal.BundleDatum;

import java.util.ArrayList;
import java.util.List;

/**
 * A utility class for processing data for interval based components.
 */

public class IntervalDataUtilities {
  /**
   * Class used to return back interval data for bars.
   *
   */
  public static class IntervalData implements BundleDatum {
    public Object key;
    public Object ind1;
    public Object ind2;
    public Object dep1;
    public Object dep2;
    public Object value;
    /**
     * NaN marks a fraction that was not computed, for example when the group sum is zero.
     */
    public double valueAsFractionOfCategory = Double.NaN;
    public double valueAsFractionOfColor = Double.NaN;
    public Object color;
    public Object label;
    public Object cind;
    public Object cdep;
    public Object _originalData;

    public Object originalData() {
      return _originalData;
    }

    public List<Object> originalDataList() {
      ArrayEx<Object> list = new ArrayEx<Object>();
      list.add(_originalData);
      return list;
    }
  }

  /**
   * The callout accessor for the dependent result. We want to provide this to
   * callouts since the dep2 value may have been adjusted to be percentage
   */
  public static final SingleValueFunction<Object, Object> CALLOUT_DEPENDENT_ACCESSOR = new SingleValueFunction<Object, Object>() {
    public Object getValue(Object p) {
      return ((IntervalData)p).cdep;
    }
  };

  /**
   * The callout accessor for the independent result.
   */
  public static final SingleValueFunction<Object, Object> CALLOUT_INDEPENDENT_ACCESSOR = new SingleValueFunction<Object, Object>() {
    public Object getValue(Object p) {
      return ((IntervalData)p).cind;
    }
  };

  /**
   * The value accessor function. Will return the value of the bar. Note, this
   * is not the depend2 result value.
   */
  public static final SingleValueFunction<Object, Object> VALUE_ACCESSOR = new SingleValueFunction<Object, Object>() {
    public Object getValue(Object p) {
      return ((IntervalData)p).value;
    }
  };

  /**
   * The value accessor function. Will return the value of the fraction of the
   * category if valid.
   */
  public static final SingleValueFunction<Object, Object> FRACTION_OF_CATEGORY_ACCESSOR = new SingleValueFunction<Object, Object>() {
    public Object getValue(Object p) {
      return ((IntervalData)p).valueAsFractionOfCategory;
    }
  };

  /**
   * The value accessor function. Will return the value of the fraction of the
   * combined values of the bars for a particular color.
   */
  public static final SingleValueFunction<Object, Object> FRACTION_OF_COLOR_ACCESSOR = new SingleValueFunction<Object, Object>() {
    public Object getValue(Object p) {
      return ((IntervalData)p).valueAsFractionOfColor;
    }
  };

  /**
   * Setup a simple set of bars which will either be horizontal or vertical
   *
   * @param data
   *          the input data
   * @param x
   *          the independent value, likely to be the category for a vertical
   *          bar chart
   * @param xScale
   *          could be specified to categorize the x values into buckets
   * @param y
   *          the dependent value
   * @param yStart
   *          the starting dependent value
   * @param color
   *          may be null - for specifying a color value for this bar
   * @param label
   *          may be null - for specifying a label for this bar
   *
   * @return an array of IntervalData
   */
  public static ArrayEx<IntervalData> simpleBars(ArrayEx<Object> data, final SingleValueFunction<Object, Object> x, final SingleValueFunction<Object, Object> xScale, final SingleValueFunction<Object, Object> y,
      final SingleValueFunction<Object, Object> yStart, final SingleValueFunction<Object, Object> color, final SingleValueFunction<Object, Object> label) {
    final ArrayEx<IntervalData> result = new ArrayEx<IntervalData>();
    if (data != null && data.size() != 0 && x != null && y != null) {

      data.forEach(new ArrayEx.ArrayValueFunction<Object, Object>() {
        public Object getValue(Object datum, int index, ArrayEx<Object> list) {
          Object xv = x.getValue(datum);
          if (xv == null) {
            return null;
          }
          if (xScale != null && xScale.getValue(xv) == null) {
            return null;
          }

          Object yv = y.getValue(datum);
          // With no yStart, bars start at 0. A yStart that returns null drops the datum.
          Object yvStart = yStart == null ? 0 : yStart.getValue(datum);
          if (yv != null && yvStart != null) {

            IntervalData interval = new IntervalData();
            // key is the index in the input data. Skipped data leaves gaps in the keys.
            interval.key = index;
            interval.ind1 = xv;
            interval.ind2 = interval.ind1;
            interval.cind = interval.ind1;
            interval.dep1 = yvStart;
            interval.dep2 = yv;
            interval.cdep = interval.dep2;
            interval.color = color != null ? color.getValue(datum) : null;
            interval.label = label != null ? label.getValue(datum) : null;
            interval.value = interval.dep2;
            interval._originalData = datum;
            // Every simple bar is reported as the whole of its own category.
            interval.valueAsFractionOfCategory = 1;
            result.add(interval);
          }
          return null;
        }
      });

      double sum = 0;
      for (int i = 0; i < result.size(); i++) {
        IntervalData iData = result.get(i);
        double value = ObjectConverter.toDouble(iData.value);
        // The sum uses absolute values, so fractions keep their sign. Values 2, -2 and 4 give
        // 0.25, -0.25 and 0.5.
        sum += Math.abs(value);
      }

      // When every value is zero, valueAsFractionOfColor stays NaN, because dividing would give
      // 0/0.
      if (sum != 0) {
        for (int i = 0; i < result.size(); i++) {
          IntervalData iData = result.get(i);
          double value = ObjectConverter.toDouble(iData.value);
          iData.valueAsFractionOfColor = value / sum;
        }
      }
    }

    return result;

  }

  /**
   * Setup a set of clustered bars which will either be horizontal or vertical
   * depending on context
   *
   * @param data
   *          the input data
   * @param x
   *          the independent value(s), likely to be the category and subcategory over which
   *          the data is being clustered
   * @param xScale
   *          could be specified to categorize the x values into buckets
   * @param y
   *          the dependent value
   * @param yStart
   *          the starting dependent value
   * @param color
   *          may be null - for specifying a color value for this bar
   * @param label
   *          may be null - for specifying a label for this bar
   *
   * @return an array of IntervalData
   */
  public static ArrayEx<IntervalData> clusteredBars(ArrayEx<Object> data, final ArrayEx<SingleValueFunction<Object, Object>> x, final ArrayEx<SingleValueFunction<Object, Object>> xScale,
      final SingleValueFunction<Object, Object> y, final SingleValueFunction<Object, Object> yStart, final SingleValueFunction<Object, Object> color, final SingleValueFunction<Object, Object> label) {
    final ArrayEx<IntervalData> result = new ArrayEx<IntervalData>();
    if (data != null && data.size() != 0 && x != null && x.size() != 0 && y != null) {
      final int len = x.size();

      final OSet<String> categories = new OSet<String>();
      final OSet<String> colors = new OSet<String>();

      data.forEach(new ArrayEx.ArrayValueFunction<Object, Object>() {
        public Object getValue(Object datum, int index, ArrayEx<Object> list) {
          boolean OK = true;
          // The list of all independent values becomes ind1, ind2 and cind together. Fraction code
          // later casts ind1 back to ArrayList.
          List<Object> ind = new ArrayList<Object>();

          for (int i = 0; i < len; i++) {
            Object xv = x.get(i).getValue(datum);

            if (xv == null) {
              OK = false;
              break;
            }
            // xScale must be non-null and hold at least as many entries as x, though entries may
            // be null.
            if ((xScale.get(i) != null) && (xScale.get(i).getValue(xv) == null)) {
              OK = false;
              break;
            }

            ind.add(xv);

            // We always add category and colors !
            if (i == 0) {
              if (!categories.contains(xv)) {
                categories.add(ObjectConverter.toString(xv));
              }
            } else {
              if (!colors.contains(xv)) {
                colors.add(ObjectConverter.toString(xv));
              }
            }
          }

          Object dep = y.getValue(datum);
          Object depStart = yStart == null ? 0 : yStart.getValue(datum);
          if (OK && dep != null && depStart != null) {

            IntervalData interval = new IntervalData();
            interval.key = index;
            interval.ind1 = ind;
            interval.ind2 = ind;
            interval.cind = ind;
            interval.dep1 = depStart;
            interval.dep2 = dep;
            interval.cdep = interval.dep2;
            interval.color = color != null ? color.getValue(datum) : null;
            interval.label = label != null ? label.getValue(datum) : null;
            interval.value = interval.dep2;
            interval._originalData = datum;
            result.add(interval);
          }
          return null;
        }
      });

      // Now calculate the sum of values for each category and the sum of values
      // for each color
      for (Object o : categories.toArray()) {
        String category = ObjectConverter.toString(o);
        double sum = 0;
        for (int i = 0; i < result.size(); i++) {
          IntervalData iData = result.get(i);
          // The first independent value is the category. Items are matched by string form, so 1
          // and "1" fall in the same category.
          if (category.equals(ObjectConverter.toString(((ArrayList<Object>)iData.ind1).get(0)))) {
            double value = ObjectConverter.toDouble(iData.value);
            sum += Math.abs(value);
          }
        }

        // Now use the computed sums to calculate each fractions of the total
        if (sum != 0) {
          for (int i = 0; i < result.size(); i++) {
            IntervalData iData = result.get(i);
            if (category.equals(ObjectConverter.toString(((ArrayList<Object>)iData.ind1).get(0)))) {
              double value = ObjectConverter.toDouble(iData.value);
              iData.valueAsFractionOfCategory = value / sum;
            }
          }
        }
      }

      for (Object o : colors.toArray()) {
        String c = ObjectConverter.toString(o);
        double sum = 0;
        for (int i = 0; i < result.size(); i++) {
          IntervalData iData = result.get(i);
          // Colors are collected from the second and later independent values, but sums group
          // items by their color string.
          if (c.equals(ObjectConverter.toString(iData.color))) {
            double value = ObjectConverter.toDouble(iData.value);
            sum += Math.abs(value);
          }
        }

        // Now use the computed sums to calculate each fractions of the total
        if (sum != 0) {
          for (int i = 0; i < result.size(); i++) {
            IntervalData iData = result.get(i);
            if (c.equals(ObjectConverter.toString(iData.color))) {
              double value = ObjectConverter.toDouble(iData.value);
              iData.valueAsFractionOfColor = value / sum;
            }
          }
        }
      }

    }

    return result;
  }

  /** Simple private class for recording stack information */
  private static class Stack {
    /**
     * Counts non-negative values, including zeros. The percent pass uses it to share a stack
     * equally when positiveSum is zero.
     */
    int positiveCount = 0;
    double positiveSum = 0;
    double negativeSum = 0;
    double positiveFraction = 0;
    double negativeFraction = 0;
    ArrayEx<IntervalData> result = new ArrayEx<IntervalData>();
  }

  /**
   * Setup a simple set of stacked bars which will either be horizontal or
   * vertical
   *
   * @param data
   *          the input data
   * @param x
   *          the independent value, likely to be the category of each stack
   * @param xScale
   *          could be specified to categorize the x values into buckets
   * @param y
   *          the dependent value
   * @param color
   *          used for changing color for each set
   * @param colorOrder
   *          may be null - the order in which colors are stacked
   * @param label
   *          may be null - for specifying a label for this bar
   * @param percent
   *          whether each stack is scaled to fractions of its total
   *
   * @return an array of IntervalData
   */
  public static ArrayEx<IntervalData> stackedBars(ArrayEx<Object> data, final SingleValueFunction<Object, Object> x, final SingleValueFunction<Object, Object> xScale, final SingleValueFunction<Object, Object> y,
      final SingleValueFunction<Object, Object> color, final List<Object> colorOrder, final SingleValueFunction<Object, Object> label, final boolean percent) {
    final ArrayEx<IntervalData> result = new ArrayEx<IntervalData>();
    if (data != null && data.size() != 0 && x != null && y != null) {

      // Create a map of Stacks
      final OMap<Object, Stack> stacks = new OMap<Object, Stack>();
      final OSet<String> categories = new OSet<String>();
      final OSet<String> colors = new OSet<String>();

      // An empty colorOrder is treated like null, and the data keeps its input order.
      final boolean sortByColor = colorOrder != null && colorOrder.size() > 0;

      data.forEach(new ArrayEx.ArrayValueFunction<Object, Object>() {
        public Object getValue(Object datum, int index, ArrayEx<Object> list) {
          Object xv = x.getValue(datum);
          if (xv == null) {
            return null;
          }
          if (xScale != null && xScale.getValue(xv) == null) {
            return null;
          }

          Object yv = y.getValue(datum);
          if (yv == null) {
            return null;
          }

          // Stacks are keyed by the raw x value, while categories are keyed by its string form.
          Stack stack = stacks.get(xv);
          if (stack == null) {
            stack = new Stack();
            stacks.put(xv, stack);
          }

          double dVal = ObjectConverter.toDouble(yv);

          IntervalData interval = new IntervalData();
          interval.key = index;
          interval.ind1 = xv;
          interval.ind2 = xv;
          interval.cind = xv;
          interval.color = color != null ? color.getValue(datum) : null;
          interval.label = label != null ? label.getValue(datum) : null;
          interval.value = dVal;
          interval._originalData = datum;
          stack.result.add(interval);

          // With a color order, intervals are only collected here. Placement waits until each
          // stack is sorted, so that the running sums follow color order.
          if (!sortByColor) {
            // Calc start point
            double sum = dVal < 0 ? stack.negativeSum : stack.positiveSum;
            interval.dep1 = sum;
            interval.dep2 = sum + dVal;
            interval.cdep = interval.dep2;

            // Calc running sum
            if (dVal < 0) {
              stack.negativeSum += dVal;
            } else {
              stack.positiveCount++;
              stack.positiveSum += dVal;
            }

            result.add(interval);
          }

          if (!categories.contains(xv)) {
            categories.add(ObjectConverter.toString(xv));
          }

          if (color != null) {
            Object o = color.getValue(datum);
            if (o != null && !colors.contains(o)) {
              colors.add(ObjectConverter.toString(o));
            }
          }

          return null;
        }
      });

      if (sortByColor) {
        // Build the order map
        final OMap<Object, Integer> colorOrderMap = new OMap<Object, Integer>();
        for (int index = 0; index < colorOrder.size(); index++) {
          Object s = colorOrder.get(index);
          colorOrderMap.put(s, index);
        }

        // Go through each category and sort the stacks accordingly. This
        // approach is valid
        // for stacked bars or 100% bars
        Object[] stackKeys = stacks.keySet().toArray();
        for (int index = 0; index < stackKeys.length; index++) {
          Stack stack = stacks.get(stackKeys[index]);
          // Each stack is added to result as a whole group. In this mode, results come out grouped
          // by category and not in data order.
          if (stack.result == null) {
            continue;
          }

          if (stack.result.size() > 1) {
            stack.result.sort(new Comparator<IntervalData>() {
              @Override
              public int compare(IntervalData interval1, IntervalData interval2) {
                // Every interval color must appear in colorOrder, because the difference of the
                // two mapped indices sets the stacking order.
                return (colorOrderMap.get(interval1.color) - colorOrderMap.get(interval2.color));
              }
            });
          }

          // Now push sorted stack data to the overall result.
          for (int i = 0; i < stack.result.size(); i++) {
            result.add(stack.result.get(i));
          }
        }

        result.forEach(new ArrayEx.ArrayValueFunction<IntervalDataUtilities.IntervalData, IntervalDataUtilities.IntervalData>() {
          public IntervalData getValue(IntervalData datum, int index1, ArrayEx<IntervalData> list1) {
            double dVal = ObjectConverter.toDouble(datum.value);
            Stack stack = stacks.get(datum.ind1);
            if (!percent) {
              // Calc start point
              double sum = dVal < 0 ? stack.negativeSum : stack.positiveSum;
              datum.dep1 = sum;
              datum.dep2 = sum + dVal;
              datum.cdep = datum.dep2;
            }

            // Calc running sum
            if (dVal < 0) {
              stack.negativeSum += dVal;
            } else {
              stack.positiveCount++;
              stack.positiveSum += dVal;
            }

            return null;
          }
        });
      }

      // This must run after all running sums are complete, because each fraction divides by the
      // stack's final totals. It overwrites any absolute dep1/dep2 set earlier. The fraction
      // accumulators start at zero and advance in result order.
      if (percent) {
        result.forEach(new ArrayEx.ArrayValueFunction<IntervalDataUtilities.IntervalData, IntervalDataUtilities.IntervalData>() {
          public IntervalData getValue(IntervalData datum, int i, ArrayEx<IntervalData> l) {
            Stack stack = stacks.get(datum.ind1);
            double dVal = ObjectConverter.toDouble(datum.value);

            double fraction;

            if (dVal < 0) {
              // Negative values give negative fractions, so they stack downward. For a stack of 3,
              // -2 and 4: positiveSum is 7 and negativeSum is -2. That gives fractions 3/7, -1 and
              // 4/7, and intervals [0, 0.43], [0, -1] and [0.43, 1].
              fraction = -1.0 * dVal / stack.negativeSum;
            } else {
              if (stack.positiveSum > 0) {
                fraction = dVal / stack.positiveSum;
              } else {
                // Reached only when every non-negative value in the stack is zero. Each one then
                // gets an equal share, so three zeros give 1/3 each.
                fraction = 1.0 / stack.positiveCount;
              }
            }

            // Calc start point
            double sum = dVal < 0 ? stack.negativeFraction : stack.positiveFraction;
            datum.dep1 = sum;
            datum.dep2 = sum + fraction;
            datum.cdep = datum.dep2;
            datum.valueAsFractionOfCategory = fraction;

            // Calc running sum
            if (dVal < 0) {
              stack.negativeFraction += fraction;
            } else {
              stack.positiveFraction += fraction;
            }

            return null;
          }
        });
      } else {
        for (Object o : categories.toArray()) {
          String category = ObjectConverter.toString(o);
          double sum = 0;
          for (int i = 0; i < result.size(); i++) {
            IntervalData iData = result.get(i);
            if (category.equals(ObjectConverter.toString(iData.ind1))) {
              double value = ObjectConverter.toDouble(iData.value);
              sum += Math.abs(value);
            }
          }

          // Now use the computed sums to calculate each fractions of the total
          if (sum != 0) {
            for (int i = 0; i < result.size(); i++) {
              IntervalData iData = result.get(i);
              if (category.equals(ObjectConverter.toString(iData.ind1))) {
                double value = ObjectConverter.toDouble(iData.value);
                iData.valueAsFractionOfCategory = value / sum;
              }
            }
          }
        }
      }

      for (Object o : colors.toArray()) {
        String c = ObjectConverter.toString(o);
        double sum = 0;
        for (int i = 0; i < result.size(); i++) {
          IntervalData iData = result.get(i);
          if (c.equals(ObjectConverter.toString(iData.color))) {
            double value = ObjectConverter.toDouble(iData.value);
            sum += Math.abs(value);
          }
        }
        // Now use the computed sums to calculate each fractions of the total
        if (sum != 0) {
          for (int i = 0; i < result.size(); i++) {
            IntervalData iData = result.get(i);
            if (c.equals(ObjectConverter.toString(iData.color))) {
              double value = ObjectConverter.toDouble(iData.value);
              iData.valueAsFractionOfColor = value / sum;
            }
          }
        }
      }
    }

    return result;
  }

}
