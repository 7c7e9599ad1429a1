/*
 * Turns colour values into RGB, HSL, L*a*b* or HCL objects and holds the conversion formulas
 * between those spaces. Each newX(Object) entry returns the value itself when it already has the
 * target class, and otherwise reaches it through newRGB, except that newLAB converts an HCL
 * directly and newHCL goes through newLAB. newRGB tries functional notation first, then the name
 * table, then "transparent", then hex, and falls back to opaque black. The name table is filled
 * once when the class loads and is only read after that.
 */
package com.ibm.vida.rave.core.color;

import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Creates colours (what Rave.rgb, Rave.hsl, Rave.lab and Rave.hcl hand out) and converts between the colour
 * spaces, as d3 v3 does. Colours are parsed from colour objects or from CSS strings: named colours, #rgb,
 * #rrggbb, rgb(), rgba(), hsl() and hsla(); any other value is black.
 */
public final class Colors {

    /** The L*a*b* lightness step of brighter() and darker(). */
    static final double lab_K = 18;

    // the D65 white point
    private static final double lab_X = 0.950470, lab_Y = 1, lab_Z = 1.088830;

    /**
     * Matches an optional sign, digits with an optional fraction or a bare fraction, and an
     * optional exponent; it is used with lookingAt, so trailing text such as "%" or "deg" is
     * ignored.
     */
    private static final Pattern LEADING_NUMBER = Pattern.compile("[-+]?(?:\\d+\\.?\\d*|\\.\\d+)(?:[eE][-+]?\\d+)?");
    /**
     * Captures the function name and everything inside the parentheses; matches() needs the whole
     * trimmed string, so "rgb(1,2,3) x" does not match and ends up black.
     */
    private static final Pattern FUNCTION = Pattern.compile("([a-z]+)\\((.*)\\)");

    /** The CSS named colours, as 0xRRGGBB. */
    private static final Map<String, Integer> NAMES = new HashMap<>();
    static {
        // Name and value entries alternate; the loader reads them in pairs, so the array must keep
        // an even length, with a String at each even index and an Integer after it.
        final Object[] names = {
            "aliceblue", 0xf0f8ff, "antiquewhite", 0xfaebd7, "aqua", 0x00ffff, "aquamarine", 0x7fffd4,
            "azure", 0xf0ffff, "beige", 0xf5f5dc, "bisque", 0xffe4c4, "black", 0x000000,
            "blanchedalmond", 0xffebcd, "blue", 0x0000ff, "blueviolet", 0x8a2be2, "brown", 0xa52a2a,
            "burlywood", 0xdeb887, "cadetblue", 0x5f9ea0, "chartreuse", 0x7fff00, "chocolate", 0xd2691e,
            "coral", 0xff7f50, "cornflowerblue", 0x6495ed, "cornsilk", 0xfff8dc, "crimson", 0xdc143c,
            "cyan", 0x00ffff, "darkblue", 0x00008b, "darkcyan", 0x008b8b, "darkgoldenrod", 0xb8860b,
            "darkgray", 0xa9a9a9, "darkgreen", 0x006400, "darkgrey", 0xa9a9a9, "darkkhaki", 0xbdb76b,
            "darkmagenta", 0x8b008b, "darkolivegreen", 0x556b2f, "darkorange", 0xff8c00, "darkorchid", 0x9932cc,
            "darkred", 0x8b0000, "darksalmon", 0xe9967a, "darkseagreen", 0x8fbc8f, "darkslateblue", 0x483d8b,
            "darkslategray", 0x2f4f4f, "darkslategrey", 0x2f4f4f, "darkturquoise", 0x00ced1, "darkviolet", 0x9400d3,
            "deeppink", 0xff1493, "deepskyblue", 0x00bfff, "dimgray", 0x696969, "dimgrey", 0x696969,
            "dodgerblue", 0x1e90ff, "firebrick", 0xb22222, "floralwhite", 0xfffaf0, "forestgreen", 0x228b22,
            "fuchsia", 0xff00ff, "gainsboro", 0xdcdcdc, "ghostwhite", 0xf8f8ff, "gold", 0xffd700,
            "goldenrod", 0xdaa520, "gray", 0x808080, "green", 0x008000, "greenyellow", 0xadff2f,
            "grey", 0x808080, "honeydew", 0xf0fff0, "hotpink", 0xff69b4, "indianred", 0xcd5c5c,
            "indigo", 0x4b0082, "ivory", 0xfffff0, "khaki", 0xf0e68c, "lavender", 0xe6e6fa,
            "lavenderblush", 0xfff0f5, "lawngreen", 0x7cfc00, "lemonchiffon", 0xfffacd, "lightblue", 0xadd8e6,
            "lightcoral", 0xf08080, "lightcyan", 0xe0ffff, "lightgoldenrodyellow", 0xfafad2, "lightgray", 0xd3d3d3,
            "lightgreen", 0x90ee90, "lightgrey", 0xd3d3d3, "lightpink", 0xffb6c1, "lightsalmon", 0xffa07a,
            "lightseagreen", 0x20b2aa, "lightskyblue", 0x87cefa, "lightslategray", 0x778899, "lightslategrey", 0x778899,
            "lightsteelblue", 0xb0c4de, "lightyellow", 0xffffe0, "lime", 0x00ff00, "limegreen", 0x32cd32,
            "linen", 0xfaf0e6, "magenta", 0xff00ff, "maroon", 0x800000, "mediumaquamarine", 0x66cdaa,
            "mediumblue", 0x0000cd, "mediumorchid", 0xba55d3, "mediumpurple", 0x9370db, "mediumseagreen", 0x3cb371,
            "mediumslateblue", 0x7b68ee, "mediumspringgreen", 0x00fa9a, "mediumturquoise", 0x48d1cc, "mediumvioletred", 0xc71585,
            "midnightblue", 0x191970, "mintcream", 0xf5fffa, "mistyrose", 0xffe4e1, "moccasin", 0xffe4b5,
            "navajowhite", 0xffdead, "navy", 0x000080, "oldlace", 0xfdf5e6, "olive", 0x808000,
            "olivedrab", 0x6b8e23, "orange", 0xffa500, "orangered", 0xff4500, "orchid", 0xda70d6,
            "palegoldenrod", 0xeee8aa, "palegreen", 0x98fb98, "paleturquoise", 0xafeeee, "palevioletred", 0xdb7093,
            "papayawhip", 0xffefd5, "peachpuff", 0xffdab9, "peru", 0xcd853f, "pink", 0xffc0cb,
            "plum", 0xdda0dd, "powderblue", 0xb0e0e6, "purple", 0x800080, "rebeccapurple", 0x663399,
            "red", 0xff0000, "rosybrown", 0xbc8f8f, "royalblue", 0x4169e1, "saddlebrown", 0x8b4513,
            "salmon", 0xfa8072, "sandybrown", 0xf4a460, "seagreen", 0x2e8b57, "seashell", 0xfff5ee,
            "sienna", 0xa0522d, "silver", 0xc0c0c0, "skyblue", 0x87ceeb, "slateblue", 0x6a5acd,
            "slategray", 0x708090, "slategrey", 0x708090, "snow", 0xfffafa, "springgreen", 0x00ff7f,
            "steelblue", 0x4682b4, "tan", 0xd2b48c, "teal", 0x008080, "thistle", 0xd8bfd8,
            "tomato", 0xff6347, "turquoise", 0x40e0d0, "violet", 0xee82ee, "wheat", 0xf5deb3,
            "white", 0xffffff, "whitesmoke", 0xf5f5f5, "yellow", 0xffff00, "yellowgreen", 0x9acd32
        };
        for (int i = 0; i < names.length; i += 2) {
            NAMES.put((String) names[i], (Integer) names[i + 1]);
        }
    }

    private Colors() {
    }

    /** @return whether the string is a CSS colour name (in any case) */
    public static boolean isNamedColor(String name) {
        // Locale.ROOT keeps the lowercasing free of locale-specific case rules; "transparent" is
        // accepted separately because it is not in the table and newRGB handles it on its own.
        return name != null && (NAMES.containsKey(name.toLowerCase(Locale.ROOT)) || "transparent".equalsIgnoreCase(name));
    }

    public static RGB newRGB(int r, int g, int b) {
        return new RGB(r, g, b, 1);
    }

    public static RGB newRGBA(int r, int g, int b, double opacity) {
        return new RGB(r, g, b, opacity);
    }

    /** @return the RGB form of a colour object or colour string */
    public static RGB newRGB(Object color) {
        // Any Color already converts itself, so it skips the string parsing.
        if (color instanceof Color) {
            return ((Color) color).rgb();
        }
        final String format = ObjectConverter.toString(color);
        // A null string gives opaque black, the same result as any value that cannot be parsed.
        if (format == null) {
            return newRGB(0, 0, 0);
        }
        final String f = format.trim().toLowerCase(Locale.ROOT);
        final Matcher m = FUNCTION.matcher(f);
        if (m.matches()) {
            // For "rgba(255, 0, 0, 50%)" the name is "rgba" and there are four arguments, so the
            // alpha is parseAlpha(" 50%") = 0.5; with three arguments the alpha is 1, and with
            // fewer than three the string falls through to lookups that cannot match it, giving
            // black.
            final String[] args = m.group(2).split(",");
            final double a = args.length > 3 ? parseAlpha(args[3]) : 1;
            if (args.length >= 3) {
                switch (m.group(1)) {
                case "hsl":
                case "hsla":
                    // Saturation and lightness are read as percentages: "hsl(120, 50%, 25%)" gives
                    // s 0.5 and l 0.25, because parseFloat stops before the "%" sign.
                    return hsl_rgb(parseFloat(args[0]), parseFloat(args[1]) / 100, parseFloat(args[2]) / 100, a);
                case "rgb":
                case "rgba":
                    return new RGB(channel(args[0]), channel(args[1]), channel(args[2]), a);
                default:
                    break;
                }
            }
        }
        // The string is already trimmed and lowercased, so "  Red " finds the "red" entry.
        final Integer named = NAMES.get(f);
        if (named != null) {
            return fromHex(named);
        }
        if ("transparent".equals(f)) {
            return new RGB(0, 0, 0, 0);
        }
        if (f.startsWith("#")) {
            final String hex = f.substring(1);
            if (hex.matches("[0-9a-f]{6}")) {
                return fromHex(Integer.parseInt(hex, 16));
            }
            if (hex.matches("[0-9a-f]{3}")) {
                // Each hex digit is doubled: for "#f80", c is 0xf80, so r 0xf becomes 0xff, g 0x8
                // becomes 0x88 and b 0x0 stays 0.
                final int c = Integer.parseInt(hex, 16);
                final int r = (c & 0xf00) >> 8, g = (c & 0xf0) >> 4, b = c & 0xf;
                return newRGB(r << 4 | r, g << 4 | g, b << 4 | b);
            }
        }
        return newRGB(0, 0, 0);
    }

    public static HSL newHSL(double h, double s, double l) {
        return new HSL(h, s, l, 1);
    }

    /** @return the HSL form of a colour object or colour string */
    public static HSL newHSL(Object color) {
        if (color instanceof HSL) {
            return (HSL) color;
        }
        return newRGB(color).hsl();
    }

    public static LAB newLAB(double l, double a, double b) {
        return new LAB(l, a, b);
    }

    /** @return the L*a*b* form of a colour object or colour string */
    public static LAB newLAB(Object color) {
        if (color instanceof LAB) {
            return (LAB) color;
        }
        if (color instanceof HCL) {
            final HCL hcl = (HCL) color;
            return hcl_lab(hcl.h, hcl.c, hcl.l);
        }
        return newRGB(color).lab();
    }

    public static HCL newHCL(double h, double c, double l) {
        return new HCL(h, c, l);
    }

    /** @return the HCL form of a colour object or colour string */
    public static HCL newHCL(Object color) {
        if (color instanceof HCL) {
            return (HCL) color;
        }
        return newLAB(color).hcl();
    }

    /** @return a colour channel as two hexadecimal digits, clamped to 0..255 */
    static String rgb_hex(int v) {
        // Out-of-range values are clamped before formatting, and one-digit results are padded: 5
        // gives "05", 300 gives "ff" and -4 gives "00".
        final String hex = Integer.toHexString(Math.max(0, Math.min(255, v)));
        return hex.length() < 2 ? "0" + hex : hex;
    }

    static HSL rgb_hsl(int ri, int gi, int bi, double a) {
        // For (255, 0, 0): r is 1, g and b are 0, d is 1 and l is 0.5; since l is not below 0.5, s
        // is d / (2 - 1 - 0) = 1, and r is the max, so h is (0 - 0) / 1 + 0 = 0.
        final double r = ri / 255.0, g = gi / 255.0, b = bi / 255.0;
        final double min = Math.min(r, Math.min(g, b)), max = Math.max(r, Math.max(g, b)), d = max - min;
        final double l = (max + min) / 2;
        double h, s;
        if (d != 0) {
            s = l < 0.5 ? d / (max + min) : d / (2 - max - min);
            if (r == max) {
                h = (g - b) / d + (g < b ? 6 : 0);
            } else if (g == max) {
                h = (b - r) / d + 2;
            } else {
                h = (r - g) / d + 4;
            }
            h *= 60;
        } else {
            // grey: the hue is undefined, and so is the saturation of black and white
            h = Double.NaN;
            // Assigning h here makes the saturation NaN for black and white (l of 0 or 1) and 0
            // for every other grey.
            s = l > 0 && l < 1 ? 0 : h;
        }
        return new HSL(h, s, l, a);
    }

    public static RGB hsl_rgb(double h, double s, double l, double a) {
        // The hue wraps into 0..360, so -30 becomes 330; a NaN hue or saturation becomes 0, so
        // greys from rgb_hsl convert back.
        h = Double.isNaN(h) ? 0 : (h %= 360) < 0 ? h + 360 : h;
        s = Double.isNaN(s) ? 0 : s < 0 ? 0 : s > 1 ? 1 : s;
        l = l < 0 ? 0 : l > 1 ? 1 : l;
        // For hsl(0, 100%, 50%): m2 is 0.5 * 2 = 1 and m1 is 0, so red gets hsl_value(120) = 1
        // (255), green gets hsl_value(0) = 0 and blue gets hsl_value(-120), wrapped to 240, = m1 =
        // 0.
        final double m2 = l <= 0.5 ? l * (1 + s) : l + s - l * s;
        final double m1 = 2 * l - m2;
        return new RGB(hsl_value(h + 120, m1, m2), hsl_value(h, m1, m2), hsl_value(h - 120, m1, m2), a);
    }

    private static int hsl_value(double h, double m1, double m2) {
        // The hue given to hsl_rgb is in 0..360 before the ±120 shift, so arguments stay within
        // -120..480 and one wrap is enough.
        if (h > 360) {
            h -= 360;
        } else if (h < 0) {
            h += 360;
        }
        final double v;
        // The channel ramps from m1 to m2 over the first 60 degrees, stays at m2 up to 180, ramps
        // back down to m1 by 240, and stays at m1 after that.
        if (h < 60) {
            v = m1 + (m2 - m1) * h / 60;
        } else if (h < 180) {
            v = m2;
        } else if (h < 240) {
            v = m1 + (m2 - m1) * (240 - h) / 60;
        } else {
            v = m1;
        }
        return (int) Math.round(v * 255);
    }

    static LAB rgb_lab(int ri, int gi, int bi) {
        final double r = rgb_xyz(ri), g = rgb_xyz(gi), b = rgb_xyz(bi);
        // The channels are linearised, multiplied by the matrix rows, divided by the white point
        // and passed through xyz_lab; L* depends on y alone.
        final double x = xyz_lab((0.4124564 * r + 0.3575761 * g + 0.1804375 * b) / lab_X);
        final double y = xyz_lab((0.2126729 * r + 0.7151522 * g + 0.0721750 * b) / lab_Y);
        final double z = xyz_lab((0.0193339 * r + 0.1191920 * g + 0.9503041 * b) / lab_Z);
        return new LAB(116 * y - 16, 500 * (x - y), 200 * (y - z));
    }

    public static RGB lab_rgb(double l, double a, double b) {
        double y = (l + 16) / 116, x = y + a / 500, z = y - b / 200;
        x = lab_xyz(x) * lab_X;
        y = lab_xyz(y) * lab_Y;
        z = lab_xyz(z) * lab_Z;
        return newRGB(xyz_rgb(3.2404542 * x - 1.5371385 * y - 0.4985314 * z),
                xyz_rgb(-0.9692660 * x + 1.8760108 * y + 0.0415560 * z),
                xyz_rgb(0.0556434 * x - 0.2040259 * y + 1.0572252 * z));
    }

    static HCL lab_hcl(double l, double a, double b) {
        // atan2 gives a hue between -180 and 180 degrees, which is not normalised; a lightness of
        // zero or less gives NaN hue and chroma, which hcl_lab turns back into 0.
        return l > 0 ? new HCL(Math.toDegrees(Math.atan2(b, a)), Math.sqrt(a * a + b * b), l)
                : new HCL(Double.NaN, Double.NaN, l);
    }

    public static LAB hcl_lab(double h, double c, double l) {
        if (Double.isNaN(h)) {
            h = 0;
        }
        if (Double.isNaN(c)) {
            c = 0;
        }
        final double rad = Math.toRadians(h);
        return new LAB(l, Math.cos(rad) * c, Math.sin(rad) * c);
    }

    private static double rgb_xyz(int v) {
        final double r = v / 255.0;
        // Channels at or below the threshold lie on a linear segment; the others follow the power
        // curve.
        return r <= 0.04045 ? r / 12.92 : Math.pow((r + 0.055) / 1.055, 2.4);
    }

    private static double xyz_lab(double x) {
        // A cube root above the threshold and a linear segment below it, so values near zero stay
        // finite and continuous.
        return x > 0.008856 ? Math.pow(x, 1.0 / 3) : 7.787037 * x + 4.0 / 29;
    }

    private static double lab_xyz(double x) {
        // Inverts xyz_lab: it cubes above its threshold and otherwise undoes the linear segment.
        return x > 0.206893034 ? x * x * x : (x - 4.0 / 29) / 7.787037;
    }

    private static int xyz_rgb(double r) {
        // The rounded result is not clamped here, so L*a*b* values outside the RGB gamut can give
        // channels below 0 or above 255.
        return (int) Math.round(255 * (r <= 0.00304 ? 12.92 * r : 1.055 * Math.pow(r, 1 / 2.4) - 0.055));
    }

    private static RGB fromHex(int c) {
        // Each channel is one byte of the packed value: 0x123456 gives r 0x12, g 0x34 and b 0x56.
        return newRGB(c >> 16 & 0xff, c >> 8 & 0xff, c & 0xff);
    }

    /** A number at the start of the string, as parseFloat reads it (NaN if none). */
    private static double parseFloat(String s) {
        final Matcher m = LEADING_NUMBER.matcher(s.trim());
        // " 12.5px" gives 12.5 and "abc" gives NaN.
        return m.lookingAt() ? Double.parseDouble(m.group()) : Double.NaN;
    }

    /** An rgb() channel: a number, or a percentage of 255. */
    private static int channel(String s) {
        final double f = parseFloat(s);
        // "50%" gives 50 * 2.55 = 127.5, which rounds to 128; a NaN channel rounds to 0.
        return (int) Math.round(s.trim().endsWith("%") ? f * 2.55 : f);
    }

    /** An opacity: a number, or a percentage, clamped to 0..1. */
    private static double parseAlpha(String s) {
        double f = parseFloat(s);
        if (s.trim().endsWith("%")) {
            f /= 100;
        }
        // "150%" becomes 1.5 and is clamped to 1; a value that cannot be parsed gives 1, so the
        // colour stays fully opaque.
        return Double.isNaN(f) ? 1 : Math.max(0, Math.min(1, f));
    }
}
