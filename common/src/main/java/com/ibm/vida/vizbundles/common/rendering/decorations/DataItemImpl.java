/*
 * Immutable holder that pairs an axis name with a data slot and a reference slot that may be null.
 * LineDecorationsController reads these through the IDataItem getters when it extracts lines.
 */
package com.ibm.vida.vizbundles.common.rendering.decorations;

import com.ibm.vipr.renderingservice.data.IRSSlot;

public class DataItemImpl implements IDataItem {

    private final String axis;
    private final IRSSlot dataSlot;
    private final IRSSlot refSlot;

    public DataItemImpl(String _axis, IRSSlot _dataSlot, IRSSlot _refSlot) {
        axis = _axis;
        dataSlot = _dataSlot;
        refSlot = _refSlot;
    }

    @Override
    public String getAxis() {
        return axis;
    }

    @Override
    public IRSSlot getData() {
        return dataSlot;
    }

    @Override
    public IRSSlot getRefSlot() {
        return refSlot;
    }

}
