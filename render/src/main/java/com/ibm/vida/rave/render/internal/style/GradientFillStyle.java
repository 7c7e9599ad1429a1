package com.ibm.vida.rave.render.internal.style;

import com.ibm.vida.rave.core.color.RGB;

import java.util.ArrayList;
import java.util.List;

/**
 * Stops are kept in insertion order, and each added stop is forced to an offset no smaller than
 * any earlier one.
 */
public abstract class GradientFillStyle extends AbstractStyle {
    private final List<GradientStop> stops = new ArrayList<GradientStop>();
    private static final double EQUAL_DIFF = 0.00001;

    public GradientFillStyle addStop(GradientStop stop) {
        stops.add(updateOffset(stop));
        return this;
    }

    /**
     * Returns the live list, so callers see and can change later additions.
     */
    public List<GradientStop> getStops() {
        return stops;
    }

    public RGB getColor() {
        return null;
    }

    public RGB calculateColorWithOpacity() {
        return null;
    }

    /**
     * Mutates both the new stop and the current maximum. Example: with stops 0.2 and 0.6, adding
     * 0.4 moves it to 0.6 and the old 0.6 stop to 0.59999. If the maximum is 0, clamping keeps
     * both at 0.
     */
    private GradientStop updateOffset(GradientStop stop) {
        GradientStop maxStop = null;
        for (GradientStop s : stops) {
            if (maxStop == null || s.getOffset() > maxStop.getOffset())
                maxStop = s;
        }

        if (maxStop == null)
            // return new stop if no other
            return stop;

        double maxOffset = maxStop.getOffset();

        // this stop offset is <= the largest previous stop offset
        if (stop.getOffset() <= maxOffset) {
            // change this stop offset to be greater
            stop.setOffset(maxOffset);
            // shift existing max stop offset down
            maxStop.setOffset(maxOffset - EQUAL_DIFF);
        }

        return stop;
    }

}
