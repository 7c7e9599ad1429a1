/*
 * Integer RGB color with a double alpha that acts as the hub for the other color classes: rgb()
 * returns the object itself, and HSL and LAB conversions start here. toString emits a hex string
 * when alpha is exactly 1 and an rgba() string otherwise. Brighter and darker scale the channels
 * by powers of 0.7, with a floor so that black and dim channels can still brighten. Contrast
 * shifting works on this object directly and returns RGB.
 */
package com.ibm.vida.rave.core.color;

import com.ibm.rave.codegenerator.annotations.SwiftMethodOverload;
import com.ibm.vida.rave.core.internal.color.ContrastShift;

public class RGB extends Color {
    final int r, g, b;
    final double a;
    
    RGB(int r, int g, int b, double a) {
        // For any int x, x | 0 equals x, so channels are stored exactly as given, with no range
        // clamp.
        this.r = r | 0;
        this.g = g | 0;
        this.b = b | 0;
        this.a = a;
    }
    
    @Override
    public RGB rgb() {
        return this;
    }
    
    @Override
    public Color brighter(double k) {
        int r = this.r, g = this.g, b = this.b;
        int i = 30;
        // Scaling would leave pure black black, so it jumps straight to gray (30,30,30) whatever k
        // is.
        if (r == 0 && g == 0 && b == 0) return new RGB(i, i, i, a);
        // Nonzero channels below 30 are first raised to 30 so that the division makes visible
        // progress, while zero channels stay zero.
        if (r != 0 && r < i) r = i;
        if (g != 0 && g < i) g = i;
        if (b != 0 && b < i) b = i;
        double _k = Math.pow(0.7, k);
        // At k=1 a channel of 100 becomes 100/0.7 = 142.86, which truncates to 142, and Math.min
        // caps each channel at 255.
        return new RGB((int) Math.min(255, r / _k), (int)Math.min(255, g / _k), (int)Math.min(255, b / _k), a);
    }
    
    @Override
    public Color darker(double k) {
        double _k = Math.pow(0.7, k);
        // The casts truncate toward zero, so 100 at k=1 becomes 70.
        return new RGB((int)(_k * r), (int)(_k * g), (int)(_k * b), a);
    }
    
    @Override
    public String toString() {
        // Any alpha other than exactly 1 uses the rgba form, e.g. rgba(255,0,0,0.5).
        if (a != 1) return "rgba(" + r + "," + g + "," + b + "," + a + ")";
        // The output is # followed by the Colors.rgb_hex result for each of the three channels.
        return "#" + Colors.rgb_hex(r) + Colors.rgb_hex(g) + Colors.rgb_hex(b);
    }
    
    public HSL hsl() {
        return Colors.rgb_hsl(r, g, b, a);
    }
    
    LAB lab() {
        return Colors.rgb_lab(r, g, b);
    }
    
    public final int getR() {
        return r;
    }
    public final int getG() {
        return g;
    }
    public final int getB() {
        return b;
    }
    public final double getA() {
        return a;
    }
    @Override
    public Color contrastShift() {
        // Unlike HSL and LAB, the shifted RGB is returned directly, with no conversion back.
        return ContrastShift.updateColor(this.rgb(), this.rgb());
    }
    @Override
    @SwiftMethodOverload(overloads = "String")
    public Color contrastShift(Object color) {
        return ContrastShift.updateColor(this.rgb(), Colors.newRGB(color));
    }
    @Override
    public Color contrastShift(double ratio) {
        return ContrastShift.updateColor(this.rgb(), this.rgb(), ratio);
    }
    @Override
    @SwiftMethodOverload(overloads = "String")
    public Color contrastShift(Object color, double ratio) {
        return ContrastShift.updateColor(this.rgb(), Colors.newRGB(color), ratio);
    }
    @Override
    public double getLuminance() {
        return ContrastShift.getLuminance(this.rgb());
    }
}
