/*
 * Builds a scale function from only the first two entries of domain and range. A value x goes
 * through an uninterpolator built on the two domain ends, and the number it yields then goes
 * through an interpolator built on the two range ends. Polylinear offers the many-segment form
 * through the same LinearValueFunction interface.
 */
package com.ibm.vida.rave.core.internal.scales;

import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.interpolate.Interpolator;
import com.ibm.vida.rave.core.interpolate.InterpolatorFactory;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;

import java.util.List;

public class Bilinear implements LinearValueFunction {

    @Override
    public SingleValueFunction<Object, Object> getValue(List<Object> domain, List<Object> range, InterpolatorFactory<Object> uninterpolate, InterpolatorFactory<Object> interpolate) {
        return new BilinearValuefunction( domain, range, uninterpolate, interpolate);
    }

    public class BilinearValuefunction implements SingleValueFunction<Object, Object> {
        Interpolator<?> uninterpolator;
        Interpolator<?> interpolator;
        /**
         * Entries past index 1 are ignored; a list with fewer than two entries throws on get.
         */
        private BilinearValuefunction( List<Object> domain,List<Object> range, InterpolatorFactory<Object> uninterpolate, InterpolatorFactory<Object> interpolate) {
            uninterpolator = uninterpolate.create( domain.get(0), domain.get(1) );
            interpolator = interpolate.create(range.get(0), range.get(1));
        }

        @Override
        public Object getValue(final Object x) {
            return interpolator.interpolate(ObjectConverter.toDouble(uninterpolator.interpolate(ObjectConverter.toDouble(x))));
        }
    }

}
