package com.ibm.vida.vizbundles.common;

import com.ibm.vipr.renderingservice.property.IRSStringProperty;

import java.util.function.Consumer;

public class DataBoundProperty {
    @FunctionalInterface
    public interface ITransform {
        public Object transform(Object _input);
    }

    // A data-bound property is a property bound to a string property on
    // a decoration and to a data format.
    // During the data pass, a call is made to setData() on each decoration.
    // On each render, calls to update() on each decoration check whether data
    // must be formatted/transformed, cached, and passed to the property.

    private final IRSStringProperty property;
    private final Consumer<Object> setter;
    private final ITransform transform;

    private Object data;
    /**
     * Starts false, so update() pushes nothing until setData() is called or the property turns
     * dirty.
     */
    private boolean dataDirty;

    public DataBoundProperty(final IRSStringProperty _property, final Consumer<Object> _setter, final ITransform _transform) {
        property = _property;
        setter = _setter;
        transform = _transform;
        data = null;
    }

    public void setData(Object _data) {
        data = _data;
        dataDirty = true;
    }

    public void update() {
        // When the property already holds a non-null value, new data alone never reaches the
        // setter; only a dirty property does.
        if (property.isDirty() || (dataDirty && (property.getValue() == null))) {
            setter.accept(getValue());
            dataDirty = false;
        }
    }

    /**
     * A non-empty property value wins over the data. Null or empty falls back to the data,
     * transformed when a transform is given. A non-String value fails the cast.
     */
    private Object getValue() {
        Object value = property.getValue();
        if (value == null || ((String) value).length() < 1) {
            value = data;
            if (transform != null) {
                value = transform.transform(value);
            }
        }
        return value;
    }
}
