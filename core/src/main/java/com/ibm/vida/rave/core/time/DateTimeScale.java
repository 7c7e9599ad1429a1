/*
 * Specializes the linear scale for time: the parent's domain values are handed out as Date
 * objects, and the constructor routes the parent's invert, ticks and tickFormat hooks to
 * date-aware methods of this class. Both tick generation and nice() pick a time interval and step
 * through tickMethod. tickMethod bisects the ascending millisecond table scaleSteps and returns
 * the matching row of _methods. At either end of that table it falls back to a year or millisecond
 * interval with a linear step. Static local and UTC interval tables, multi-formats and year
 * intervals are exposed alongside; the UTC interval table is derived from the local one, so both
 * keep the order of scaleSteps.
 */
package com.ibm.vida.rave.core.time;

import com.ibm.rave.codegenerator.annotations.SwiftMethodOverload;
import com.ibm.vida.rave.core.arrays.Bisector;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.internal.nativeImpl.Lang;
import com.ibm.vida.rave.core.internal.scales.Nice;
import com.ibm.vida.rave.core.internal.scales.NiceIdentity;
import com.ibm.vida.rave.core.internal.time.ITimeRangeProvider;
import com.ibm.vida.rave.core.interpolate.InterpolatorFactory;
import com.ibm.vida.rave.core.nativeImpl.time.Date;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scales.AbstractScale;
import com.ibm.vida.rave.core.scales.LinearScale;
import com.ibm.vida.rave.core.selector.ValueFunction;

import java.util.ArrayList;
import java.util.List;

public class DateTimeScale
extends   LinearScale
{
    /**
     * Shared number-to-Date converter. It ignores its index and array arguments, which lets
     * invertDate call it with 0 and null.
     */
    static final ArrayEx.ArrayValueFunction<Object, Object> scaleDate = new ScaleDate();

    @Override
    public ArrayEx<Object> domain() {
        // Each value goes through ObjectConverter.toLong and is wrapped in a new Date, so callers
        // receive Date objects rather than the parent's raw values.
        return super.domain().map(scaleDate);
    }

    /**
     * Returned unchanged by timeTickFormat, whatever arguments that receives.
     */
    private ValueFunction<Object, String> _format;
    /**
     * Rows of {interval, step}, index-aligned with scaleSteps; tickMethod returns a row of this
     * table when the target spacing falls inside scaleSteps.
     */
    private ArrayEx<ArrayEx<Object>>      _methods;
    /**
     * Interval used when the target tick spacing is past the last scaleSteps entry; the step is
     * then computed in years.
     */
    private ITimeInterval                 _methodsYear;
    /**
     * The copy receives domain() as Date objects, and it shares the same _format, _methods and
     * _methodsYear references, because the constructor stores them as given.
     */
    @Override
    public DateTimeScale copy() {
        return new DateTimeScale(domain(), range(), _interpolate, _clamp, _format, _methods, _methodsYear);
    }

    /**
     * The parent is set up first, and then its invert, ticks and tickFormat hooks are replaced
     * with callbacks into this instance. copy() also goes through here, so each copy gets hooks
     * bound to itself.
     */
    DateTimeScale(List<Object> domain,
                  List<Object> _range,
                  InterpolatorFactory<Object> i,
                  Boolean clamp,
                  ValueFunction<Object, String> format,
                  ArrayEx<ArrayEx<Object>> methods, ITimeInterval methodsYear) {
        super(domain, _range, i, clamp);
        this._format = format;
        this._methods = methods;
        this._methodsYear = methodsYear;

        final DateTimeScale self = this;

        this.setInvert( new InvertValueFunction<Object>() {

            @Override
            public Object getValue(Object y) {
                return self.invertDate(y);
            }
        } );


        // Tick arguments may be a count, or an interval or range function optionally followed by a
        // step; timeTicks sorts them out.
        this.setTicks(new TicksValueFunction() {

            @Override
            public ArrayEx<Object> getValue(final Object ... x) {

                return self.timeTicks(x);
            }
        });

        this.setTickFormat(new TickFormatValueFunction() {

            @Override
            public ValueFunction<Object, String> getValue(final Object ... x) {

                return self.timeTickFormat(x);
            }
        });

    }

    /**
     * getValue ignores its index and array and builds a fresh Date from the value's long
     * millisecond form.
     */
    private static class ScaleDate implements ArrayEx.ArrayValueFunction<Object, Object>
    {

        public ScaleDate() {
            super();
        }

        @Override
        @SwiftMethodOverload(skipOverloads="Bool")
        public Object getValue(Object _d, int i, ArrayEx<Object> array) {
            return new Date(ObjectConverter.toLong(_d));
        }


    }

    /**
     * Floor/ceil pair used by nice() when skip is above 1. It keeps moving until it lands on an
     * instant that the interval's range with that skip would return.
     */
    public class TimeNiceIdentity
    extends                 NiceIdentity
    {
        private final ITimeInterval interval;
        /**
         * Only every skip-th boundary of the interval counts as a kept boundary.
         */
        private final int skip;

        TimeNiceIdentity(final ITimeInterval interval, final int skip) {
            super();
            this.interval = interval;
            this.skip = skip;

            final TimeNiceIdentity self = this;

            // step back past dates that the skip excludes
            super.floor = new Nice.ValueFunction() {

                // Floors x. While the floor is not a kept boundary, it moves 1 ms before it and
                // floors again, which reaches the previous boundary. The loop ends at the nearest
                // kept boundary at or below x.
                @Override
                public Number getValue(Number x) {

                    IDate result = new Date(x.longValue());
                    while (self.skipped( result = interval.floor( result ) )) {

                        result = new Date(result.getTime() - 1);
                    }
                     return result.getTime();

                }
            };
            super.ceil = new Nice.ValueFunction() {

                // Mirror of floor: it ceils x, and while the result is skipped it moves 1 ms past
                // it and ceils again. This ends at the nearest kept boundary at or above x.
                @Override
                public Number getValue(Number x) {
                    IDate result = new Date(x.longValue());
                    while (self.skipped( result = interval.ceil( result ) )) {

                        result = new Date(result.getTime() + 1);
                    }
                     return result.getTime();
                }
            };
        }

        /**
         * A date counts as skipped when range(date, date + 1 ms, skip) is empty, meaning the date
         * is not among the boundaries that range returns for that one-millisecond window.
         */
        boolean skipped(IDate date) {
            return this.interval.range( date, new Date( date.getTime() + 1 ), this.skip ).size() == 0;
        }
    }

    private IDate invertDate(Object x) {

        // The range value goes back through the inherited input function, and the number that
        // comes out is turned into a Date.
        return (IDate)DateTimeScale.scaleDate.getValue( input.getValue( x ), 0, null);
    }

    /**
     * Picks {interval, step} for about count ticks over extent. Example: a one-day extent (864e5
     * ms) with count 10 gives a target of 864e4. That falls between 36e5 at index 8 and 108e5 at
     * index 9, so i is 9. Then 864e4/36e5 = 2.4 is not below 108e5/864e4 = 1.25, so row 9 (three
     * hours in localMethods) is used.
     */
    private ArrayEx<Object> tickMethod( final ArrayEx<Object> extent, final Number count )
    {
        // The span is in milliseconds, and target is the spacing that would give count ticks;
        // count is truncated to an int.
        final double span = ObjectConverter.toDouble(extent.get(1)) - ObjectConverter.toDouble(extent.get(0));
        Double target = span / count.intValue();
        // The bisect needs scaleSteps to stay ascending; i ranges from 0 to scaleSteps.length().
        int i = Bisector.bisect.bisect(scaleSteps, target);

        // Target past one year: the extent is rescaled to years of 31536e6 ms, the linear tick
        // step is chosen on that scale, and it is paired with the year interval.
        if (i == scaleSteps.length()) {
            final ArrayList<Object> list = extent.map(new ArrayEx.ArrayValueFunction<Object, Object>(){
                @Override
                public Object getValue(Object currentValue, int index, ArrayEx<Object> array) {
                    return ObjectConverter.toDouble(currentValue) / 31536e6;
                }});
            // Element 2 of the inherited linearTickRange result becomes the step.
            return new ArrayEx<>(_methodsYear, this.linearTickRange(list, count).get(2));
        } else if (i == 0) {
            // Target below the first step: the millisecond interval, with a linear step over the
            // raw millisecond extent.
            return new ArrayEx<>(Time.getInstance().millisecond, this.linearTickRange( extent, count ).get(2));
        } else {
            // Between steps i-1 and i, keeps whichever is closer by ratio. It picks i-1 when
            // target/step[i-1] is smaller than step[i]/target.
            i = target / ObjectConverter.asDouble( scaleSteps.get(i - 1) ) < ObjectConverter.asDouble( scaleSteps.get(i)) / target ? i - 1 : i;
            // The result is the shared table row itself.
            return _methods.get(i);
        }

    }

    /**
     * Uses a default of 10 ticks to choose the nice interval.
     */
    public LinearScale nice()
    {
        return this.nice(Integer.valueOf(10));
    }

    /**
     * Chooses an interval and step for the current date extent, then snaps the domain to them.
     */
    public LinearScale nice( final Number m )
    {
        final ArrayEx<Object> d = this.domain();
        final ArrayEx<Object> extent = AbstractScale.scaleExtent( d );
        ArrayEx<Object> method = this.tickMethod( extent, m);
        return this.nice((ITimeInterval)method.get(0), (Number)method.get(1));
    }

    /**
     * A skip of 0 takes the plain floor/ceil path.
     */
    public LinearScale nice( final ITimeInterval _i)
    {
        return this.nice(_i, Integer.valueOf(0));
    }

    /**
     * Snaps both domain ends to interval boundaries and installs the result as the new domain. A
     * skip of 0 or 1 uses the interval's floor/ceil directly. A larger skip uses TimeNiceIdentity,
     * so the ends land only on kept boundaries.
     */
    public LinearScale nice(final ITimeInterval interval, final Number sk)
    {
        final int skip = ObjectConverter.toInt( sk );


        // Nice.scaleNice receives the Date domain and floor/ceil functions that take and return
        // millisecond numbers.
        return this.domain(Nice.scaleNice( this.domain(), (skip > 1) ?
                new TimeNiceIdentity( interval, skip ) :
                    new  NiceIdentity(new Nice.ValueFunction() {

                        @Override
                        public Number getValue(Number x) {
                            return interval.floor( new Date( x.longValue() )).getTime();
                        }},
                        new Nice.ValueFunction() {

                            @Override
                            public Number getValue(Number x) {
                                return interval.ceil( new Date( x.longValue()) ).getTime();
                            }} )));
    }

    /**
     * Accepts no arguments, a count, or an interval or range function optionally followed by a
     * step, and returns the tick dates between the domain extent's start and stop.
     */
    private ArrayEx<Object> timeTicks(Object ... x) {
        final ArrayEx<Object> d = this.domain();
        final ArrayEx<Object> extent = AbstractScale.scaleExtent( d );

        // Zero here later means the default of 10 ticks.
        ITimeRangeProvider method = null;
        Number _m = 0;

        // A numeric first argument is taken as the tick count. Anything else is cast to a range
        // provider, so a value of another type fails with ClassCastException.
        if (x.length > 0) {
            if (Lang.isNumber( x[0] )) {
                _m = (Number)x[0];
            }
            else {

                method = (ITimeRangeProvider)x[0];
            }

        }



        // When a provider was given, a numeric second argument is used as its step.
        if (method != null && x.length > 1 && Lang.isNumber( x[1] ) ) {
            _m = (Number)x[1];
        }

        // No provider given: with two or more arguments _m goes back to 0. The count (10 when it
        // is 0 or null) then selects a provider and step via tickMethod, and _m becomes that step.
        if (method == null) {
            if (x.length > 1) {
                _m = 0;
            }

            ArrayEx<Object> _t = this.tickMethod( extent , ((_m == null || _m.intValue() == 0) ? Integer.valueOf(10) : _m) );
            method = (ITimeRangeProvider)_t.get(0);
            _m = (Number)_t.get(1);

        }


        final int m = _m.intValue();

        // extent comes from domain(), so both ends are Date objects.
        final IDate start = (IDate)extent.get(0);
        final IDate stop = (IDate)extent.get(1);

        // Steps below 1 become 1. The end passed is stop plus 1 ms, so a tick exactly at stop can
        // be included. Providers with a range method are called as ITimeInterval, and the rest as
        // TimeRangeValueFunction.
        if (method.hasRangeMethod()) {
            return ((ITimeInterval)method).range(start, new Date(stop.getTime() + 1), m < 1 ? 1 : m);
        }
        else {
            return ((TimeRangeValueFunction)method).getValue(start, new Date(stop.getTime() + 1), m < 1 ? 1 : m);
        }

    }

    /**
     * The arguments are ignored; the format stored at construction is returned.
     */
    private ValueFunction<Object, String> timeTickFormat(Object ... x) {
        return this._format;
    }

  /**
   * Tick spacings in milliseconds. They must stay ascending for the bisect in tickMethod and stay
   * index-aligned with localMethods, so a new step needs a matching row at the same index there.
   */
  private static ArrayEx<Object> scaleSteps = new ArrayEx<>(

      new Double(1e3),    // 1-second
      new Double(5e3),    // 5-second
      new Double(15e3),   // 15-second
      new Double(3e4),    // 30-second
      new Double(6e4),    // 1-minute
      new Double(3e5),    // 5-minute
      new Double(9e5),    // 15-minute
      new Double(18e5),   // 30-minute
      new Double(36e5),   // 1-hour
      new Double(108e5),  // 3-hour
      new Double(216e5),  // 6-hour
      new Double(432e5),  // 12-hour
      new Double(864e5),  // 1-day
      new Double(1728e5), // 2-day
      new Double(6048e5), // 1-week
      new Double(2592e6), // 1-month
      new Double(7776e6), // 3-month
      new Double(31536e6) // 1-year
    );

  /**
   * One {interval, step} row per scaleSteps entry, in the same order. tickMethod's indexing into
   * _methods relies on this alignment whenever this table serves as _methods.
   */
  public static final ArrayEx<ArrayEx<Object>> localMethods =
      new ArrayEx<>( new ArrayEx<>(Time.getInstance().second, 1),
             new ArrayEx<>(Time.getInstance().second, 5),
             new ArrayEx<>(Time.getInstance().second, 15),
             new ArrayEx<>(Time.getInstance().second, 30),
             new ArrayEx<>(Time.getInstance().minute, 1),
             new ArrayEx<>(Time.getInstance().minute, 5),
             new ArrayEx<>(Time.getInstance().minute, 15),
             new ArrayEx<>(Time.getInstance().minute, 30),
             new ArrayEx<>(Time.getInstance().hour, 1),
             new ArrayEx<>(Time.getInstance().hour, 3),
             new ArrayEx<>(Time.getInstance().hour, 6),
             new ArrayEx<>(Time.getInstance().hour, 12),
             new ArrayEx<>(Time.getInstance().day, 1),
             new ArrayEx<>(Time.getInstance().day, 2),
             new ArrayEx<>(Time.getInstance().week, 1),
             new ArrayEx<>(Time.getInstance().month, 1),
             new ArrayEx<>(Time.getInstance().month, 3),
             new ArrayEx<>(Time.getInstance().year, 1)
            );

  /**
   * The same rows with each interval replaced by its utc variant and the step kept, so the order
   * still matches scaleSteps.
   */
  public static final ArrayEx<ArrayEx<Object>> utcMethods = localMethods.map(new ArrayEx.ArrayValueFunction<ArrayEx<Object>, ArrayEx<Object>>() {

      @Override
      public ArrayEx<Object> getValue(ArrayEx<Object> currentValue, int index, ArrayEx<ArrayEx<Object>> array) {
          return new ArrayEx<>(((TimeInterval)currentValue.get(0)).utc, currentValue.get(1));
      }});

  /**
   * Each row pairs a format pattern with a test on the date. Tests run from the finest field
   * (milliseconds) to the year, and the last one returns 1. The date arrives as the second
   * argument, data, not as datum.
   */
  public static final ValueFunction<Object, String> localFormat = Time.getInstance().format.multi(
      new Object[][]
          {
              { ".%L", new ValueFunction<Object, Integer>() {

                @Override
                public Integer getValue(Object datum, Object data, int index, int groupIndex) {
                  return ((IDate)data).getMilliseconds();
                }
              }},
              { ":%S", new ValueFunction<Object, Integer>() {

                @Override
                public Integer getValue(Object datum, Object data, int index, int groupIndex) {
                  return ((IDate)data).getSeconds();
                }
              }},
              { "%I:%M", new ValueFunction<Object, Integer>() {

                @Override
                public Integer getValue(Object datum, Object data, int index, int groupIndex) {
                  return ((IDate)data).getMinutes();
                }
              }},
              { "%I %p", new ValueFunction<Object, Integer>() {

                @Override
                public Integer getValue(Object datum, Object data, int index, int groupIndex) {
                  return ((IDate)data).getHours();
                }
              }},
              { "%a %d", new ValueFunction<Object, Integer>() {

                @Override
                public Integer getValue(Object datum, Object data, int index, int groupIndex) {
                  IDate d = (IDate)data;
                  // Gives 1 when the day of week is nonzero and the day is not the first of the
                  // month.
                  return ObjectConverter.toBoolean(d.getDay()) && d.getDate() != 1 ? 1 : 0;
                }
              }},
              { "%b %d", new ValueFunction<Object, Integer>() {

                @Override
                public Integer getValue(Object datum, Object data, int index, int groupIndex) {
                  // Gives 1 for any day but the first of the month.
                  return ((IDate)data).getDate() != 1 ? 1 : 0;
                }
              }},
              { "%B", new ValueFunction<Object, Integer>() {

                @Override
                public Integer getValue(Object datum, Object data, int index, int groupIndex) {
                  // Nonzero for any month index other than 0.
                  return ((IDate)data).getMonth();
                }
              }},
              { "%Y", new ValueFunction<Object, Integer>() {

                @Override
                public Integer getValue(Object datum, Object data, int index, int groupIndex) {
                    // Always 1, so this row can apply to any date.
                    return 1;
                  }
                }}
          }
      );

  /**
   * Same rows and order as localFormat, with UTC getters in each test, handed to the UTC format's
   * multi.
   */
  public static final ValueFunction<Object, String> utcFormat = Time.getInstance().format.utc.multi(
          new Object[][]
              {
                  { ".%L", new ValueFunction<Object, Integer>() {

                    @Override
                    public Integer getValue(Object datum, Object data, int index, int groupIndex) {
                      return ((IDate)data).getUTCMilliseconds();
                    }
                  }},
                  { ":%S", new ValueFunction<Object, Integer>() {

                    @Override
                    public Integer getValue(Object datum, Object data, int index, int groupIndex) {
                      return ((IDate)data).getUTCSeconds();
                    }
                  }},
                  { "%I:%M", new ValueFunction<Object, Integer>() {

                    @Override
                    public Integer getValue(Object datum, Object data, int index, int groupIndex) {
                      return ((IDate)data).getUTCMinutes();
                    }
                  }},
                  { "%I %p", new ValueFunction<Object, Integer>() {

                    @Override
                    public Integer getValue(Object datum, Object data, int index, int groupIndex) {
                      return ((IDate)data).getUTCHours();
                    }
                  }},
                  { "%a %d", new ValueFunction<Object, Integer>() {

                    @Override
                    public Integer getValue(Object datum, Object data, int index, int groupIndex) {
                      IDate d = (IDate)data;
                      return ObjectConverter.toBoolean(d.getUTCDay()) && d.getUTCDate() != 1 ? 1 : 0;
                    }
                  }},
                  { "%b %d", new ValueFunction<Object, Integer>() {

                    @Override
                    public Integer getValue(Object datum, Object data, int index, int groupIndex) {
                      return ((IDate)data).getUTCDate() != 1 ? 1 : 0;
                    }
                  }},
                  { "%B", new ValueFunction<Object, Integer>() {

                    @Override
                    public Integer getValue(Object datum, Object data, int index, int groupIndex) {
                      return ((IDate)data).getUTCMonth();
                    }
                  }},
                  { "%Y", new ValueFunction<Object, Integer>() {

                    @Override
                    public Integer getValue(Object datum, Object data, int index, int groupIndex) {
                        return 1;
                      }
                    }}
              }
          );

    /**
     * The method we use to get start of year and step
     */
    public static final ITimeInterval localMethodsYear = Time.getInstance().year;
    /**
     * UTC counterpart of localMethodsYear.
     */
    public static final ITimeInterval utcMethodsYear = Time.getInstance().year.utc;

}
