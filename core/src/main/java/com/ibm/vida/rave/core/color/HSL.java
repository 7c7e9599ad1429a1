/*
 * Immutable HSL color with alpha that converts to RGB through Colors for contrast and luminance
 * work, then converts the result back so callers keep an HSL value. Brighter and darker scale only
 * the lightness by powers of 0.7, and hue, saturation and alpha pass through unchanged.
 */
package com.ibm.vida.rave.core.color;

import com.ibm.rave.codegenerator.annotations.SwiftMethodOverload;
import com.ibm.vida.rave.core.internal.color.ContrastShift;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;

public final class HSL extends Color {
    final double h, s, l, a;
    HSL(double h, double s, double l, double a) {
        this.h = ObjectConverter.toDouble(h);
        this.s = ObjectConverter.toDouble(s);
        this.l = ObjectConverter.toDouble(l);
        this.a = ObjectConverter.toDouble(a);
    }
    @Override
    public RGB rgb() {
        return Colors.hsl_rgb(h, s, l, a);
    }
    
    @Override
    public Color brighter(double k) {
        // The factor is 0.7 to the power k, and lightness is divided by it with no clamp: l=0.6
        // gives about 0.857 at k=1 and about 1.22 at k=2.
        double _k = Math.pow(0.7, k);
        return new HSL(h, s, l / _k, a);
    }
    
    @Override
    public Color darker(double k) {
        double _k = Math.pow(0.7, k);
        // The same factor is multiplied in here, so l=0.6 with k=1 gives 0.42.
        return new HSL(h, s, _k * l, a);
    }
    
    public double getH() {
        return h;
    }
    public double getS() {
        return s;
    }
    public double getL() {
        return l;
    }
    public double getA() {
        return a;
    }
    @Override
    public Color contrastShift() {
        // The color's own RGB is passed as both arguments, and the shifted RGB is turned back into
        // HSL.
        return ContrastShift.updateColor(this.rgb(), this.rgb()).hsl();
    }
    @Override
    @SwiftMethodOverload(overloads = "String")
    public Color contrastShift(Object color) {
        // Colors.newRGB converts the argument (a String, per the Swift overload) to RGB before the
        // shift.
        return ContrastShift.updateColor(this.rgb(), Colors.newRGB(color)).hsl();
    }
    @Override
    public Color contrastShift(double ratio) {
        return ContrastShift.updateColor(this.rgb(), this.rgb(), ratio).hsl();
    }
    @Override
    @SwiftMethodOverload(overloads = "String")
    public Color contrastShift(Object color, double ratio) {
        return ContrastShift.updateColor(this.rgb(), Colors.newRGB(color), ratio).hsl();
    }
    @Override
    public double getLuminance() {
        return ContrastShift.getLuminance(this.rgb());
    }
}
