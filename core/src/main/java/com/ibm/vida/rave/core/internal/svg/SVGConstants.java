/*
 * Holds SVG element and attribute names plus the path command letters used to build path strings.
 * The last four constants carry @InlineStringConstant.
 */
package com.ibm.vida.rave.core.internal.svg;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;

public final class SVGConstants {
    public static final String ELLIPSE = "ellipse";
    public static final String RECT = "rect";
    public static final String CIRCLE = "circle";
    public static final String LINE = "line";
    public static final String TEXT = "text";
    public static final String TEXTPATH = "textPath";
    public static final String G = "g";
    public static final String PATH = "path";
    public static final String POLYGON = "polygon";
    public static final String POLYLINE = "polyline";
    public static final String DEFS = "defs";

    public static final String LINEARGRADIENT = "linearGradient";
    public static final String STOP = "stop";
    public static final String RADIALGRADIENT = "radialGradient";
    public static final String IMAGE = "image";
    public static final String CLIP_PATH = "clipPath";
    public static final String STOP_COLOR = "stop-color";
    public static final String OFFSET = "offset";
    public static final String TSPAN = "tspan";


    /**
     * In SVG path data, "M" is moveto, "L" is lineto and "Z" is closepath. PATH_SEPARATOR goes
     * between a point's coordinates.
     */
    @InlineStringConstant public static final String MOVE_TO = "M";

    @InlineStringConstant public static final String LINE_TO = "L";

    @InlineStringConstant public static final String CLOSE_PATH = "Z";

    @InlineStringConstant public static final String PATH_SEPARATOR = ",";

}
