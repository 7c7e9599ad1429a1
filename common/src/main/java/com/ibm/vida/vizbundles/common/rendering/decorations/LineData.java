/*
 * Carries one line decoration with the context needed to draw it: its axis, the data slot it was
 * read from, and the target and reference slot names. LineDecorationsController builds these
 * records and hands them to the line renderers. Its data-join key reads axis and decoration
 * directly through the protected fields.
 */
package com.ibm.vida.vizbundles.common.rendering.decorations;

import com.ibm.vida.vizbundles.extensions.decorations.lines.AbstractLine;
import com.ibm.vipr.renderingservice.data.IRSSlot;

public class LineData {

    protected String axis;
    protected AbstractLine decoration;
    protected IRSSlot dataSlot;
    protected String targetSlot;
    protected String refSlot;

    public String getAxis() {
        return axis;
    }

    public AbstractLine getDecoration() {
        return decoration;
    }

    public IRSSlot getDataSlot() {
        return dataSlot;
    }

    public String getTargetSlot() {
        return targetSlot;
    }

    public String getRefSlot() {
        return refSlot;
    }

    public LineData(AbstractLine _decoration, String _axis, IRSSlot _dataSlot, String _targetSlot, String _refSlot) {
        decoration = _decoration;
        axis = _axis;
        dataSlot = _dataSlot;
        targetSlot = _targetSlot;
        refSlot = _refSlot;
    }
}
