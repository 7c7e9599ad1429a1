/*
 * Base for outlier detectors. It holds a value function that maps each data item to a number, and
 * subclasses implement outliers() to return the positions of the outlying items.
 */
package com.ibm.vida.rave.ext.statistics.outliersUtility;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.selector.ValueFunction;

import java.util.List;

public abstract class RaveOutlier {
   
    ValueFunction<? super RaveOutlier, Number> _value = RaveOutlier.VALUE;
    private static ValueFunction<? super RaveOutlier, Number> VALUE = new ValueFunction<RaveOutlier, Number>() {
       public Number getValue(RaveOutlier context, Object data, int index,
            int groupIndex) {
        return ObjectConverter.toDouble(data);
        } 
    };
    
    /**
     * Set the value property.
     */
    public RaveOutlier value(ValueFunction<? super RaveOutlier, Number> valueFn) {
        _value = valueFn;
        return this;
    }
    
    /**
     * Get the value property.
     */
    public ValueFunction<? super RaveOutlier, Number> value() {
        return _value;
    }
    
    public abstract <E> ArrayEx<Integer> outliers(List<E> data);
    
}
