/*
 * Builds a piecewise scale. The domain and range are split into consecutive pairs of points, and
 * each pair gets its own uninterpolator and interpolator. getValue finds the segment for x by
 * bisection, then maps x through that segment's pair.
 */
package com.ibm.vida.rave.core.internal.scales;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.interpolate.Interpolator;
import com.ibm.vida.rave.core.interpolate.InterpolatorFactory;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;

import java.util.ArrayList;
import java.util.List;

@FunctionClass("getValue")
public class Polylinear implements LinearValueFunction {

    public class PolylinearValuefunction implements SingleValueFunction<Object, Object>  {
        List<Interpolator<?>> uninterpolators = new ArrayList<>();
        List<Interpolator<?>> interpolators = new ArrayList<>();
        int lastIndex;
        ArrayEx<Object> domain;
        ArrayEx<Object> range;
        /**
         * The inputs are copied into new ArrayEx lists, so the reversal below never reorders the
         * caller's lists.
         */
        public PolylinearValuefunction( List<Object> inDomain, List<Object> inRange, InterpolatorFactory<Object> uninterpolate, InterpolatorFactory<Object> interpolate ) {
            domain = new ArrayEx<>();
            for( Object o: inDomain ) {
                domain.add(o);

            }
            range = new ArrayEx<>();
            for( Object o: inRange ) {
                range.add(o);

            }
            // Extra entries in the longer list get no segment; e.g. 3 domain and 4 range values
            // give lastIndex 2 and two segments, and fewer than two usable entries give none.
            lastIndex = Math.min(domain.size(), range.size()) - 1;
            // A descending domain is reversed for the ascending search, and the range is reversed
            // with it so each domain point keeps its range value; slice copies before reversing.
            if (ObjectConverter.toDouble(domain.get(lastIndex)) < ObjectConverter.toDouble(domain.get(0))) {
                domain = domain.slice().reverse();
                range = range.slice().reverse();
            }
            // Segment j - 1 covers domain[j - 1] to domain[j] and range[j - 1] to range[j].
            for (int j = 1; j <= lastIndex; j++) {
                uninterpolators.add( uninterpolate.create(domain.get(j - 1), domain.get(j)) );
                interpolators.add( interpolate.create(range.get(j-1), range.get(j))) ;
            }
        }
        @Override
        public Object getValue(final Object x) {
            // Searching from 1 to lastIndex and subtracting 1 gives a segment index from 0 to
            // lastIndex - 1 when bisect stays within those bounds. E.g. with domain [0, 10, 20]
            // and range [0, 100, 400], x = 15 bisects to 2, so j = 1, and a linear pair maps 15 to
            // 250.
            int j = Rave.bisect.bisect(domain, x, 1, lastIndex) - 1;
            return interpolators.get(j).interpolate(ObjectConverter.toDouble( uninterpolators.get(j).interpolate(ObjectConverter.toDouble(x)) ));
        }
    }

    @Override
    public SingleValueFunction<Object, Object> getValue(List<Object> domain, List<Object> range, InterpolatorFactory<Object> uninterpolate, InterpolatorFactory<Object> interpolate) {
        return new PolylinearValuefunction( domain, range, uninterpolate, interpolate );
    }
}
