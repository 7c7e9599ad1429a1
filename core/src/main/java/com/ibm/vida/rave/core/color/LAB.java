/*
 * Immutable LAB color with lightness l and channels a and b, whose RGB and HCL conversions are
 * delegated to Colors. Brighter and darker move lightness by the fixed step Colors.lab_K per unit
 * of k and clamp it to the range 0 to 100, leaving a and b unchanged. Contrast shifting runs on
 * the RGB form and converts the outcome back to LAB.
 */
package com.ibm.vida.rave.core.color;

import com.ibm.rave.codegenerator.annotations.SwiftMethodOverload;
import com.ibm.vida.rave.core.internal.color.ContrastShift;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;

public final class LAB extends Color {
    final double l, a, b;
    LAB(double l, double a, double b) {
        this.l = ObjectConverter.toDouble(l);
        this.a = ObjectConverter.toDouble(a);
        this.b = ObjectConverter.toDouble(b);
    }
    
    @Override
    public RGB rgb() {
        return Colors.lab_rgb(l, a, b);
    }
    
    @Override
    public Color brighter(double k) {
        // The step is additive, unlike HSL's multiplicative factor, and Math.min keeps l at or
        // below 100 however large k is.
        return new LAB(Math.min(100, l + Colors.lab_K * k), a, b);
    }
    
    @Override
    public Color darker(double k) {
        // Math.max stops lightness at 0, so a large k gives the darkest lightness rather than a
        // negative one.
        return new LAB(Math.max(0, l - Colors.lab_K * k), a, b);
    }
    
    HCL hcl() {
        return Colors.lab_hcl(l, a, b);
    }
    
    public double getL() {
        return l;
    }
    public double getA() {
        return a;
    }
    public double getB() {
        return b;
    }
    @Override
    public Color contrastShift() {
        // The shift happens on the RGB form and .lab() converts it back, so the returned Color is
        // still a LAB.
        return ContrastShift.updateColor(this.rgb(), this.rgb()).lab();
    }
    @Override
    @SwiftMethodOverload(overloads = "String")
    public Color contrastShift(Object color) {
        return ContrastShift.updateColor(this.rgb(), Colors.newRGB(color)).lab();
    }
    @Override
    public Color contrastShift(double ratio) {
        return ContrastShift.updateColor(this.rgb(), this.rgb(), ratio).lab();
    }
    @Override
    @SwiftMethodOverload(overloads = "String")
    public Color contrastShift(Object color, double ratio) {
        return ContrastShift.updateColor(this.rgb(), Colors.newRGB(color), ratio).lab();
    }
    @Override
    public double getLuminance() {
        return ContrastShift.getLuminance(this.rgb());
    }
}
