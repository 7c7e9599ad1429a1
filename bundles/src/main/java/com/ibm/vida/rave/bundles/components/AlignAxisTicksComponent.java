package com.ibm.vida.rave.bundles.components;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scales.AbstractScale;
import com.ibm.vida.rave.library.framework.internal.CoordinateScaleImpl;

import java.util.ArrayList;
import java.util.List;

/**
 * Static helpers that adjust the domains of two linear coordinate scales so their axis ticks line
 * up.
 */
public class AlignAxisTicksComponent
{
    private static final int LINEAR_DEFAULT_TICKS = 10;

    public static void alignAxisScales(CoordinateScaleImpl scale1, CoordinateScaleImpl scale2,
                                          boolean isExplicit1, boolean isExplicit2) 
    {
        // Only pairs of linear scales are adjusted; any other pair is left untouched.
        if (scale1.isLinear() && scale2.isLinear()) {
            // Make sure the scales cover zero if possible
            alignScaleZero(scale1, scale2);
            
            // Count the default ticks of each axis
            double count1 = scale1.scale().getTicks().getValue(LINEAR_DEFAULT_TICKS).size();
            double count2 = scale2.scale().getTicks().getValue(LINEAR_DEFAULT_TICKS).size();

            List<?> domain1 = scale1.scale().domain();
            List<?> domain2 = scale2.scale().domain();
            // Snapshots of the zero-aligned domains, restored below if the expanded domains still
            // do not line up.
            List initialDomain1 = new ArrayEx<Object>(domain1.get(0), domain1.get(1));
            List initialDomain2 = new ArrayEx<Object>(domain2.get(0), domain2.get(1));
            
            double num1 = count1;
            double num2 = count2;
            if (count2 > count1) {
                num1 = count2;
                num2 = count1;
            }
            // Compares tick intervals, not ticks: 11 and 6 ticks give 10 % 5 == 0. With one tick
            // the modulo is NaN, so the check fails.
            if ( ((num1 - 1) % (num2 - 1)) == 0 ) {
                // both scale ticks match
                return;
            } else if (!isExplicit1 && !isExplicit2)  {
                // check scales with domains expanded to align lower bound, but only if they're not already auto-matched
                List<Double> expandedDomainMaxVal;
                List<Double> expandedDomainMinVal;
                double maxValue1 = ObjectConverter.toDouble(domain1.get(1));
                double maxValue2 = ObjectConverter.toDouble(domain2.get(1));
                // Stretches one bound of each pair toward a common multiple, e.g. maxima (10, 3)
                // become (10, 4).
                expandedDomainMaxVal = alignDomain(maxValue1, maxValue2);
                scale1.setMaxValue(expandedDomainMaxVal.get(0));
                scale2.setMaxValue(expandedDomainMaxVal.get(1));
                double minValue1 = ObjectConverter.toDouble(domain1.get(0));
                double minValue2 = ObjectConverter.toDouble(domain2.get(0));
                expandedDomainMinVal = alignDomain(minValue1, minValue2);
                scale1.setMinValue(expandedDomainMinVal.get(0));
                scale2.setMinValue(expandedDomainMinVal.get(1));
                
                // re-check if ticks are aligned for expanded scale
                count1 = alignScale(scale1, null);
                count2 = alignScale(scale2, null);
                num1 = count1;
                num2 = count2;
                if (count2 > count1) {
                    num1 = count2;
                    num2 = count1;
                }
                if ( (Math.round(num1) % Math.round(num2)) == 0 ) {
                    // both scale ticks match
                    return;
                } 
            }


            // reset domains to the original values for comparisons below
            scale1.scale().domain(initialDomain1);
            scale2.scale().domain(initialDomain2);
            
            // make sure smaller scale expands to the larger scale's axis ticks
            count1 = alignScale(scale1, null);
            count2 = alignScale(scale2, null);

            // The axis with fewer steps is stretched to the other's count, unless it is explicit.
            // Then the other axis is rebuilt from its extent by expandScaleTo. Equal counts change
            // nothing.
            if (count1 > count2) {
                if (isExplicit2) {
                    expandScaleTo(scale1, scale2, count2);
                } else
                    alignScale(scale2, count1);
            } else {
                if (count1 < count2) {
                    if (isExplicit1) {
                        expandScaleTo(scale2, scale1, count1);
                    } else
                        alignScale(scale1, count2);
                }
            }
        }
    }
    
    /**
     * Returns the pair with at most one value moved, e.g. (3, 10) gives (4, 10).
     */
    private static List<Double> alignDomain(double domain1, double domain2) {
        List<Double> expanded = new ArrayEx<Double>();
        
        // A zero bound or an exact multiple needs no change; this also keeps the modulo below from
        // dividing by zero.
        if ((domain1 * domain2) == 0 || (domain1 % domain2) == 0) {
            // already aligned to zero or each other, no need to expand
            expanded.add(domain1);
            expanded.add(domain2);
            return expanded;
        }
        double expand1 = 0, expand2 = 0;
        if (Math.abs(domain1) > Math.abs(domain2)) {
            double remainder = domain1 % domain2;
            expand1 = domain2 - remainder;
            expand2 = remainder;
        } else {
            double remainder = domain2 % domain1;
            expand1 = remainder;
            expand2 = domain1 - remainder;
        }
        if (Math.abs(expand1) < Math.abs(expand2)) {
            // expand domain1
            expanded.add(domain1 + expand1);
            expanded.add(domain2);
        } else {
            // expand domain2
            expanded.add(domain1);
            expanded.add(domain2 + expand2);
        }
        return expanded;
    }

    /**
     * Extend the scale domains so they align at 0
     */
    @SuppressWarnings("unchecked")
    protected static void alignScaleZero(CoordinateScaleImpl scale1, CoordinateScaleImpl scale2)
    {
        // Sets max / |min| equal on both scales so zero falls at the same fraction of each axis.
        // E.g. [-10, 50] and [-20, 40]: ratios 5 and 2, so the second becomes [-20, 100].
        ArrayEx<Object> extent1 = AbstractScale.scaleExtent(scale1.scale().domain());
        ArrayEx<Object> extent2 = AbstractScale.scaleExtent(scale2.scale().domain());
        
        double s1min = ObjectConverter.toDouble(extent1.get(0));
        double s2min = ObjectConverter.toDouble(extent2.get(0));

        if (s1min >= 0 && s2min >= 0) {
            // no change needed, does not include negative values
            return; 
        }

        // check if at least one domain includes positive values
        double max1 = ObjectConverter.toDouble(extent1.get(1));
        double max2 = ObjectConverter.toDouble(extent2.get(1));
        if (max1 <= 0 && max2 <= 0) {
            // no change needed, does not include positive values
            return; 
        }

        // ensure that at least one zero after scales are aligned
        double ratio1 = 0;
        double ratio2 = 0;
        if (s1min < 0) {
            ratio1 = max1 / Math.abs(s1min);
            if (s2min < 0) {
                ratio2 = max2 / Math.abs(s2min);
                // maxs:mins relative to zero must be equal, so at least one zero is shown
                if (ratio1 > ratio2) {
                    extent2.set(1, Math.abs(s2min) * ratio1);
                }
                if (ratio2 > ratio1) {
                    extent1.set(1, Math.abs(s1min) * ratio2);
                }
            } else {
                // scale1 includes negative values, scale2 has no negative values
                if (ratio1 > 0) {
                    // Gives the non-negative scale a negative minimum at the same ratio: [-10, 50]
                    // with [0, 30] gives [-6, 30].
                    extent2.set(0, -max2 / ratio1);
                } else {
                    // inverse case, max1 <= 0, so preserve all negative values and adjust maxes
                    ratio1 = Math.abs(s1min) / max2;
                    // limit scale range adjustments to a factor between 0.25 and 4
                    ratio1 = ratio1 > 4 ? 4 : ratio1;
                    ratio1 = ratio1 < 0.25 ? 0.25 : ratio1;
                    // max2 > 0 here because both maxima <= 0 returned earlier. E.g. [-40, -5] with
                    // [0, 20]: ratio 2, both become [-40, 20].
                    extent1.set(1, -s1min /  ratio1);
                    extent2.set(0, -max2 *  ratio1);
                }
            }
        } else {
            // scale1 has no negative values, scale2 includes negative values
            if (s2min < 0) {
                if (max2 > 0) {
                    ratio2 = max2 / Math.abs(s2min);
                    extent1.set(0, -max1 / ratio2);
                } else {
                    // inverse case, max2 <= 0, so preserve all negative values and adjust maxes
                    ratio2 = Math.abs(s2min) / max1;
                    // limit scale range adjustments to a factor between 0.25 and 4
                    ratio2 = ratio2 > 4 ? 4 : ratio2;
                    ratio2 = ratio2 < 0.25 ? 0.25 : ratio2;
                    extent2.set(1, -s2min / ratio2);
                    extent1.set(0, -max1 * ratio2);
                }
            } 
        }
        
        List exList = new ArrayList();
        exList.add(0, extent2.get(0));
        exList.add(1, extent2.get(1));
        scale2.scale().domain(exList);
        exList.clear();
        exList.add(0, extent1.get(0));
        exList.add(1, extent1.get(1));
        scale1.scale().domain(exList);

    }

    /**
     * Extend the upper bound of the supplied scale to align with the desired number of ticks
     * as determined by the calculated minor unit.
     */
    protected static double alignScale(CoordinateScaleImpl coordScale, Double tickCount) 
    {
        // default linear ticks count
        double m = LINEAR_DEFAULT_TICKS;

        ArrayEx<Object> extent = AbstractScale.scaleExtent(coordScale.scale().domain());
        double span = ObjectConverter.toDouble(extent.get(1)) - ObjectConverter.toDouble(extent.get(0));
        
        // perform the D3 calculation for "m" ticks to determine an axis step
        // minor unit to determine the max value of the axis;
        // will result in an increased step (number of ticks is reduced to less than 'm');
        double step = Math.pow(10, Math.floor(Math.log(span / m) / Math.log(10)));
        double err = m / span * step;
        
        // Filter ticks to get closer to the desired count.
        if (err <= .15) step *= 10;
        else if (err <= .35) step *= 5;
        else if (err <= .75) step *= 2;
        
        double min = ObjectConverter.toDouble(extent.get(0));
        double max = ObjectConverter.toDouble(extent.get(1));
        // what is the natural number of ticks calculated from the min and max for the minor interval?
        double numSteps = (max - min)/step;
        // does the calculated number of ticks align with the desired tick marks count for the chart?
    
        if (tickCount != null) { 
            // The domain only grows, never shrinks. A null tickCount only measures. The return
            // value is a possibly fractional step count.
            if (numSteps < tickCount) {
                // Reset the upper bound of the axis to align with the *rounded up step value
                double domainMin = min;
                // A negative minimum is scaled by tickCount / numSteps, not rounded to a step: -20
                // with 8.7 of 10 steps becomes about -22.99.
                if (min < 0) domainMin = -1 * (Math.abs(min)/step * tickCount/numSteps) * step;
                
                List<Double> exList = new ArrayList();
                exList.add(0, domainMin);
                exList.add(1, (domainMin + tickCount*step));
                coordScale.scale().domain(exList);
                numSteps = tickCount;
            }
        }
        return numSteps;
    }

    @SuppressWarnings("unchecked")
    protected static void expandScaleTo(CoordinateScaleImpl coordScale, CoordinateScaleImpl primary, Double tickCount) 
    {
        ArrayEx<Object> primaryExtent = AbstractScale.scaleExtent(primary.scale().domain());
        ArrayEx<Object> coordExtent = AbstractScale.scaleExtent(coordScale.scale().domain());
        
        double pmin = ObjectConverter.toDouble(primaryExtent.get(0));
        double pmax = ObjectConverter.toDouble(primaryExtent.get(1));
        double smin = ObjectConverter.toDouble(coordExtent.get(0));
        double smax = ObjectConverter.toDouble(coordExtent.get(1));
        
        // Powers of ten of each span, used to compare extents independent of magnitude.
        double pmag = Math.pow(10, Math.floor(Math.log(pmax - pmin) / Math.log(10))); 
        double smag = Math.pow(10, Math.floor(Math.log(smax - smin) / Math.log(10))); 
        
        pmin = pmin/pmag;
        pmax = pmax/pmag;

        smin = smin/smag;
        smax = smax/smag;
        
        double factor = 1; // increase the range of the scale till it contains the target scale
        // Shrinks the secondary's normalized bounds by powers of ten until they fit inside the
        // primary's. The 1e+21 cap ends the loop.
        while ((((smin/factor) < pmin) || ((smax/factor) > pmax)) && factor < 1e+21) {
            factor = factor * 10;
        }
        
        List exList = new ArrayList();
        // Takes the primary's shape at the secondary's magnitude: primary [0, 250] and secondary
        // [0, 3] give factor 10 and domain [0, 25].
        exList.add(0, (pmin*smag*factor));
        exList.add(1, (pmax*smag*factor));
        coordScale.scale().domain(exList);
        
        alignScale(coordScale, tickCount);
    }
}
