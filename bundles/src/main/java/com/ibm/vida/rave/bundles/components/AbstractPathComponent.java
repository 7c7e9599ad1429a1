package com.ibm.vida.rave.bundles.components;

import com.ibm.vida.rave.bundles.utilities.PathUtils;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.ValueFunction;
import com.ibm.vida.rave.core.svg.SVGLine;

/**
 * Abstract implementation for components that use the svg path element. In addition to
 * standard component classes, it also includes a method that performs fade transitions
 * between character interpolations for string interpolation functions.
 */
public abstract class AbstractPathComponent<T extends AbstractPathComponent<T>>
        extends KeyedBundleComponentImpl<T>
{
    /** Stores the current interpolation mode */
    protected String _interpolateMode;

    /** Stores the previous interpolation mode */
    protected String _previousInterpolateMode;

    /** Default constructor */
    public AbstractPathComponent()
    {
        // New components start in linear interpolation mode.
        _interpolateMode = SVGLine.r2_svg_lineLinear.getKey();
        // Previous mode starts equal to the current one, so the first update sets "d" directly
        // with no fade.
        _previousInterpolateMode = _interpolateMode;
    }

    /**
     * Update method will perform a fade transition in between interpolation function types
     *
     * @param updateSelection The selectioned associated with the path element passed to the update method
     * @param pathFunction A function to use to generate the svg path definition statement
     */
    @SuppressWarnings("rawtypes")
    protected void updatePath(Selection<?> updateSelection, ValueFunction<Object, String> pathFunction)
    {
        // Fade only when a non-null mode differs from the one used on the last update; a null mode
        // always sets "d" directly.
        if (_interpolateMode != null && !_interpolateMode.equals(_previousInterpolateMode)) {
            PathUtils.fadeOutIn(updateSelection, pathFunction);
        } else {
            updateSelection.attr("d", pathFunction);
        }
        // Record the mode just used, so later updates in the same mode skip the fade.
        _previousInterpolateMode = _interpolateMode;
    }
}
