/*
 * Holds the values for one dial: category, label, colour, value, maximum and key, together with
 * the single source row it came from. Only the source row field is final; the others are set once,
 * in the constructor.
 */
package com.ibm.vida.rave.bundles.data;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.library.framework.internal.BundleDatum;

import java.util.List;

public class DialDatum implements BundleDatum {

    private String _category;
    private String _label;
    private Object _color;
    private Number _value;
    private Number _maxValue;
    private Object _key;
    private final Object _data;

    public DialDatum(Object data, String category, String label, Object color, Number value, Number maxValue, Object key) {
        _category = category;
        _label = label;
        _color = color;
        _value = value;
        _maxValue = maxValue;
        _key = key;
        _data = data;
    }

    public String category() { return _category; }
    public String label() { return _label; }
    public Object color() { return _color; }
    public Number value() { return _value; }    
    public Number maxValue() { return _maxValue; }
    public Object key() { return _key; }

    
    public Object originalData() {
        return _data;
    }

    /**
     * Each call builds a new one-element list that holds the wrapped row, so changing the list
     * does not change the datum.
     */
    public List<Object> originalDataList() {
        ArrayEx<Object> list = new ArrayEx<Object>();
        list.add(_data);
        return list;
    }

}
