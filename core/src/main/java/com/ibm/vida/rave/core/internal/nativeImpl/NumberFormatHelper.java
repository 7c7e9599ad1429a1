/*
 * Static helpers that turn doubles into script-style strings or rounded doubles. Exponential
 * notation uses DecimalFormat with US symbols, fixed-scale output uses BigDecimal half-up
 * rounding, and significant-digit output uses String.format. Each call builds its own formatter or
 * BigDecimal.
 */
package com.ibm.vida.rave.core.internal.nativeImpl;

import com.ibm.vida.rave.core.format.Round;
import com.ibm.vida.rave.core.internal.format.Precision;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

/**
 * @private
 */
public class NumberFormatHelper {
    public static String toExponential(final double value, final Integer precision) {
        // Use US symbols
        final DecimalFormatSymbols SYMBOLS = DecimalFormatSymbols.getInstance(Locale.US);
        // Values with a magnitude between 0 and 1 have a negative exponent, so only the others get an explicit '+'
        if (Math.abs(value) > 0 && Math.abs(value) < 1) {
            SYMBOLS.setExponentSeparator("e");
        } else {
            SYMBOLS.setExponentSeparator("e+");
        }
        // With no precision the pattern keeps one integer digit and up to three fraction digits,
        // so 1500 formats as "1.5e+3" and 0 as "0e+0".
        final DecimalFormat format = new DecimalFormat("0.###E0",SYMBOLS);
        if (precision != null) {
            // Setting both bounds pads as well as trims, so precision 2 turns 1500 into "1.50e+3".
            format.setMaximumFractionDigits(precision);
            format.setMinimumFractionDigits(precision);
        }
        return format.format(value);
    }

    public static String toExponential(final double value) {
        return toExponential(value, null);
    }


    public static String toFixed(final double value, final int scale) {

        // The BigDecimal holds the exact binary value, so 2.675, stored just below, becomes "2.67"
        // at scale 2.
        final BigDecimal number = new BigDecimal(value);

        final BigDecimal bigNumber = number.setScale(scale, BigDecimal.ROUND_HALF_UP);

        return bigNumber.toString();
    }

    public static double toScale(final double value, final Integer precision, final int scale) {
        // we first round the value to the given precision (precision(value, precision)), then we scale the value
        final BigDecimal number = new BigDecimal(Round.round(value, Precision.precision(value, precision.intValue())));
        return number.setScale(scale, BigDecimal.ROUND_HALF_UP).doubleValue();
    }

    public static String toPrecision(final double value, final Integer precision) {
        String retval = null;
        if (precision != null) {
            // Zero or negative precision falls back to 16 significant digits; %g writes at least
            // two exponent digits, so the replaces turn "1.00e+05" into "1.00e+5".
            retval = String.format("%." + (precision.intValue() > 0 ? precision.intValue() : 16) + "g", new Object[] { Double.valueOf(value) });
            retval = retval.replace("e+0", "e+");
            retval = retval.replace("e-0", "e-");
        } else {
            // Finite whole numbers print without a fraction, so 42.0 gives "42"; other values, NaN
            // included, use Double.toString.
            if (value == Math.floor(value) && !Double.isInfinite(value)) {
                retval = String.format("%.0f", new Object[] { Double.valueOf(value) });
                retval = retval.replace("e+0", "e+");
                retval = retval.replace("e-0", "e-");
            } else {
                retval = Double.toString(value);
            }
        }
        return retval;
    }
   
    public static double fromExponential(final double value){
    	// Rounds to two decimals by formatting and parsing back, so 3.14159 returns 3.14.
    	DecimalFormat formatter = new DecimalFormat("#0.00");
    	return ObjectConverter.toDouble((formatter.format(value)));
    }
   
}
