/*
 * Holds a colour as hue, chroma and luminance. Output goes through Lab to RGB, and every
 * contrast-shifted result comes back from RGB through Lab to HCL, so callers keep an HCL colour.
 * Brighter and darker change luminance alone.
 */
package com.ibm.vida.rave.core.color;

import com.ibm.rave.codegenerator.annotations.SwiftMethodOverload;
import com.ibm.vida.rave.core.internal.color.ContrastShift;

/**
 * A colour in the HCL space (hue, chroma, luminance): the polar form of L*a*b*.
 */
public final class HCL extends Color {
    final double h, c, l;
    HCL(double h, double c, double l) {
        this.h = h;
        this.c = c;
        this.l = l;
    }

    @Override
    public RGB rgb() {
        return Colors.hcl_lab(h, c, l).rgb();
    }

    @Override
    public Color brighter(double k) {
        // Luminance rises by Colors.lab_K per unit of k and is capped at 100, while hue and chroma
        // stay as they are.
        return new HCL(h, c, Math.min(100, l + Colors.lab_K * k));
    }

    @Override
    public Color darker(double k) {
        // Luminance falls by the same step and is floored at 0.
        return new HCL(h, c, Math.max(0, l - Colors.lab_K * k));
    }

    public double getH() {
        return h;
    }
    public double getC() {
        return c;
    }
    public double getL() {
        return l;
    }
    @Override
    public Color contrastShift() {
        // Without a second colour, the colour's own RGB is passed as both arguments.
        return ContrastShift.updateColor(this.rgb(), this.rgb()).lab().hcl();
    }
    @Override
    @SwiftMethodOverload(overloads = "String")
    public Color contrastShift(Object color) {
        return ContrastShift.updateColor(this.rgb(), Colors.newRGB(color)).lab().hcl();
    }
    @Override
    public Color contrastShift(double ratio) {
        return ContrastShift.updateColor(this.rgb(), this.rgb(), ratio).lab().hcl();
    }
    @Override
    @SwiftMethodOverload(overloads = "String")
    public Color contrastShift(Object color, double ratio) {
        return ContrastShift.updateColor(this.rgb(), Colors.newRGB(color), ratio).lab().hcl();
    }
    @Override
    public double getLuminance() {
        return ContrastShift.getLuminance(this.rgb());
    }
}
