/*
 * Widens a scale domain out to round values. niceStep turns a step size into a floor and ceil pair
 * held in a NiceIdentity, and scaleNice applies floor to the smaller end of the domain and ceil to
 * the larger end. A zero step yields identity functions, which leave the domain unchanged.
 */
package com.ibm.vida.rave.core.internal.scales;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.rave.codegenerator.annotations.SwiftClosure;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;

public class Nice {



    @SwiftClosure("getValue")
    @FunctionClass("getValue")
    public interface ValueFunction {
        Number getValue( final Number x );
    }

    /**
     * Only the first and last entries change, in place, and the same list is returned; an empty
     * domain fails because the last index is -1. E.g. with step 5, [37, 20, 12] becomes [40, 20,
     * 10]: the ends are swapped by value, so index 0 gets ceil and index 2 gets floor.
     */
    public static ArrayEx<Object> scaleNice( ArrayEx<Object> domain, NiceIdentity nice ) {
        Number lowIndex = 0;
        Number highIndex = domain.size() -1;
        Number lowValue = ObjectConverter.toDouble( domain.get(lowIndex.intValue()) );
        Number highValue = ObjectConverter.toDouble( domain.get(highIndex.intValue()) );
        if( highValue.doubleValue() < lowValue.doubleValue() ) {
            Number tmp = lowIndex;
            lowIndex = highIndex;
            highIndex = tmp;
            tmp = lowValue;
            lowValue = highValue;
            highValue = tmp;
        }
        domain.set( lowIndex.intValue(), nice.floor.getValue(lowValue.doubleValue()));
        domain.set( highIndex.intValue(), nice.ceil.getValue(highValue.doubleValue()));
        return domain;
    }


    public static NiceIdentity niceStep( final Object step ) {
        final Double doubleStep = ObjectConverter.toDouble(step);
        // The step is converted to a double once and captured by both functions; e.g. with step 5,
        // floor maps 12 to floor(2.4) * 5 = 10 and ceil maps 37 to ceil(7.4) * 5 = 40.
        return ( doubleStep != 0 ) ?
                new NiceIdentity(
                    new ValueFunction() {
                        @Override
                        public Number getValue( final Number x ) {
                            return Math.floor(ObjectConverter.toDouble(x) / doubleStep) * doubleStep;
                        }
                    },
                    new ValueFunction() {
                        @Override
                        public Number getValue( final Number x ) {
                            return Math.ceil(ObjectConverter.toDouble(x) / doubleStep) * doubleStep;
                        }
                    }
                )
                :
                new NiceIdentity();

    }
}
