/*
 * Detects outliers by Peirce's criterion. outliers() turns each item into a number through the
 * inherited value function, then identifyOutliers runs rounds of findOutliers until a round flags
 * nothing. Each round asks calculateMaxDeviation for the squared ratio of allowed deviation to
 * standard deviation, assuming one more outlier than has been found so far. It then flags the
 * remaining values that lie farther than that from the mean. The mean, the standard deviation and
 * the count stay those of the full list in every round; only the list of indexes still under test
 * shrinks.
 */
package com.ibm.vida.rave.ext.statistics.outliersUtility;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;

import java.util.ArrayList;
import java.util.List;

@FunctionClass("peirceCriterion")
public class PeirceCriterion extends RaveOutlier {

    /**
     * Model unknowns subtracted from N in the criterion. It is read on each findOutliers call, so
     * set it before calling outliers().
     */
    private int mUnknowns = 1;

    /* Approximates the error function erf(x)
     */
    private static double pNorm(double x) {
        double _x = x;
        double a1 = 0.254829592,
               a2 = -0.284496736,
               a3 = 1.421413741;
        double a4 = -1.453152027,
               a5 = 1.061405429;
        double p = 0.3275911;

        double t, y, sign = 1;

        /*Normalize the input*/
        if(_x < 0)
            sign = -1;

        // erf(-x) = -erf(x), so the polynomial is evaluated for |x| only and the sign is restored
        // at the end.
        _x = Math.abs(_x);
        t = 1.0/(1.0 + p * _x); /* erf(x) = 1 - (a1t + a2t^2 + a3t^3 + a4t^4 + a5t^5)e^(-x^2)*/
        y = 1.0 - (((((a5 * t + a4) * t) + a3) * t + a2) * t + a1) * t * Math.exp(-_x * _x);

        return sign * y;
    }

    /**
     * Get the modelUnknowns property.
     */
    public double modelUnknowns() {
        return mUnknowns;
    }

    /**
     * Set the modelUnknowns property.
     * @param modelUnknowns
     * @return
     */
    public PeirceCriterion modelUnknowns(int modelUnknowns) {
        mUnknowns = modelUnknowns;
        return this;
    }
    
    private ArrayEx<Integer> identifyOutliers(List<Number> values) {
        Object[] dataArray = values.toArray();
        // Mean and spread are computed once from the whole list and reused unchanged in every
        // round.
        double mean = Rave.mean(dataArray).doubleValue();
        double variance = Rave.variance(dataArray).doubleValue();
        double std = Math.sqrt(variance);
        
        // Positions of values not yet flagged; findOutliers shrinks this list in place.
        List<Number> remainingDataIndexes = Rave.range(0, values.size());
        ArrayEx<Integer> outliers = new ArrayEx<Integer>();
        boolean foundOutliers = true;
        int lastOutlierSize = 0;
        // Each round assumes lastOutlierSize+1 outliers. For example, if round 1 flags 2 values,
        // round 2 tests with 3, and the loop ends at the first round that flags none.
        while(foundOutliers){
            foundOutliers = findOutliers(values, remainingDataIndexes, outliers, mean, std, lastOutlierSize+1);
            lastOutlierSize = outliers.size();
        }
        return outliers;
    }
    
    private boolean findOutliers(List<Number> originalData, List<Number> remainingDataIndexes, List<Integer> outliers, double originalMean, double standardDev, int outliersToRemove){
    
        // Passes the full list size rather than the remaining count, so N stays fixed across
        // rounds.
        double r = Math.sqrt(calculateMaxDeviation(originalData.size(), outliersToRemove, mUnknowns));
        double maxDeviation = (r)*standardDev;
        
        List<Integer> foundOutliers = new ArrayList<Integer>();
        
        for(int i=0; i<remainingDataIndexes.size(); i++){
            int dataIndex = remainingDataIndexes.get(i).intValue();
            double input = originalData.get(dataIndex).doubleValue();
            // Calculate the deviation from the normal distribution
            // if more than the given deviation, then these data points are outliers.
            if(Math.abs(input-originalMean)>maxDeviation) {
                outliers.add(dataIndex);
                // Records the position inside remainingDataIndexes rather than the data index,
                // because that position is what gets removed below.
                foundOutliers.add(i);
            }
        }
        
        // remove the outliers from the remaining
        for(int i=foundOutliers.size()-1; i>=0;i--){
            int index = foundOutliers.get(i).intValue();
            // Removing from last to first keeps the earlier positions valid while the list
            // shrinks; the int argument selects removal by position.
            remainingDataIndexes.remove(index);
        }
        return foundOutliers.size()>0;
    
    }
    
    /**
     * Returns x², the square of the ratio R, found by fixed-point iteration. outliers must be at
     * least 1 because it is a divisor below.
     */
    private static double calculateMaxDeviation(int size, int outliers, int model_unknowns){
         double _outliers = outliers;
        //Calculate Q (Nth root of the ratio of the probability of an outlier occurring)
        // R (ratio of the largest allowable deviation to the standard deviation)
        double q, x2;
        double rNew = 0.0,rOld = 0.0;
        x2 = 0.0;
        // With one value or none, the result is 0.
        if (size <=1) {
            return x2;
        }
        // For example, size 10 and 1 outlier give 1 * 9^0.9 / 10, about 0.72.
        q = Math.pow(_outliers,_outliers/size) * Math.pow(size-_outliers,(size-_outliers)/size)/size;
        rNew = 1.0;

        while(Math.abs(rNew-rOld) > size * 2e-16){
            double ldiv = Math.pow(rNew,_outliers);

            // Avoids dividing by zero when R^n underflows.
            if (ldiv == 0) {ldiv = 1e-06;}

            double lamda = Math.pow(Math.pow(q,size)/ldiv,1.0/(size-_outliers));

            x2 = 1 + (size - model_unknowns - _outliers)/_outliers * (1 - Math.pow(lamda,2));
            // A negative x² is clamped to 0, and setting rOld equal to rNew makes the loop
            // condition false, which ends the iteration.
            if (x2 < 0){
                x2 = 0.0;
                rOld = rNew;
            }
            else {
                rOld = rNew;
                rNew = Math.exp((x2 -1)/2) * (1-pNorm(Math.sqrt(x2)/Math.sqrt(2)));
            }
        }

         
        return x2;
    }
    

    /**
     * Find the outliers in the given list.
     */
    @Override
    public <E> ArrayEx<Integer> outliers(List<E> data) {
        final PeirceCriterion self = this;
        List<Number> values = ArrayEx.map(data, new ArrayEx.ArrayValueFunction<E, Number>() {
            @Override
            public Number getValue(E currentValue, int i, ArrayEx<E> array) {
                // Each item is converted with its position and group index -1; the returned
                // indexes are positions in data.
                return self._value.getValue(self, currentValue, i, -1);
            }
        });
        
        return identifyOutliers(values);
    }
}
