/*
 * Immutable decoration flags for one item, turned into opacity, border and active state.
 */
package com.ibm.vida.vizbundles.common.rave2bundle;

import com.ibm.vida.vizbundles.common.decoration.DecorationType;

public class Rave2BundleDecorationState {
    public final boolean selected;
    public final boolean filtered;
    public final boolean highlighted;
    public final DecorationType keydriver;


    /**
     * Active items get 0.9 and others 0.3; a filtered item gets 0.3 even when selected.
     */
    double getOpacity(boolean _hasSelection) {
        return isActive(_hasSelection) ? 0.9 : 0.3;
    }


    boolean showBorder() {
        return (filtered == false) && (highlighted || selected);
    }


    /**
     * Filtered items are never active; with no selection every other item is active, otherwise
     * only selected ones.
     */
    boolean isActive(boolean _hasSelection) {
        if (filtered) {
            return false;
        }
        if (_hasSelection == false) {
            return true;
        }

        return selected;
    }


    private Rave2BundleDecorationState(boolean _selected, boolean _filtered, boolean _highlighted, DecorationType _keydriver) {
        selected = _selected;
        filtered = _filtered;
        highlighted = _highlighted;
        keydriver = _keydriver;
    }
}
