package com.ibm.vida.rave.render.internal.nodes.path;

import com.ibm.vida.rave.core.geom.Path2DHandler;

/**
 * Helpers for path handlers.
 */
public final class Path2DUtil {

    private Path2DUtil() {
    }

    /**
     * Draws an SVG elliptical arc (endpoint parameterization, as in the path data "A" command) as cubic
     * bezier curves, one per quarter turn at most, through {@link Path2DHandler#bezierCurveTo}. Out of range
     * radii are handled as the SVG specification says: a zero radius draws a line, too small radii are
     * scaled up until the arc reaches the end point.
     * 
     * @param handler
     *            receives the curves; its current point is (x0, y0)
     * @param xAxisRotation
     *            the rotation of the ellipse's x axis, in degrees
     */
    public static void arcToBezier(Path2DHandler handler, double x0, double y0, double rx, double ry,
            double xAxisRotation, boolean largeArcFlag, boolean sweepFlag, double x, double y) {
        // Equal end points draw nothing, as the SVG specification says. Returning here also keeps
        // den below from being zero, since x1p and y1p would both be 0.
        if (x0 == x && y0 == y) {
            return;
        }
        rx = Math.abs(rx);
        ry = Math.abs(ry);
        if (rx == 0 || ry == 0) {
            handler.lineTo(x, y);
            return;
        }
        // The rotation is reduced modulo 360 before conversion, and its sign is kept. Only the
        // cosine and sine are used after this.
        double phi = Math.toRadians(xAxisRotation % 360);
        double cos = Math.cos(phi);
        double sin = Math.sin(phi);

        // the start point in the coordinates of the ellipse's axes, relative to the chord's middle
        double dx2 = (x0 - x) / 2;
        double dy2 = (y0 - y) / 2;
        double x1p = cos * dx2 + sin * dy2;
        double y1p = -sin * dx2 + cos * dy2;

        // A lambda above 1 means the radii are too small to span the chord. Scaling both by
        // sqrt(lambda) makes lambda exactly 1. For example, a half chord of 2 along the x axis
        // with rx = ry = 1 gives lambda 4, and the radii become 2.
        double lambda = (x1p * x1p) / (rx * rx) + (y1p * y1p) / (ry * ry);
        if (lambda > 1) {
            double s = Math.sqrt(lambda);
            rx *= s;
            ry *= s;
        }

        // the centre
        double rx2 = rx * rx;
        double ry2 = ry * ry;
        double den = rx2 * y1p * y1p + ry2 * x1p * x1p;
        // After the scaling the numerator is 0 only in theory. Math.max keeps a slightly negative
        // rounding result from making sqrt return NaN.
        double coef = Math.sqrt(Math.max(0, (rx2 * ry2 - den) / den));
        // Equal flags put the centre on the other side of the chord.
        if (largeArcFlag == sweepFlag) {
            coef = -coef;
        }
        double cxp = coef * rx * y1p / ry;
        double cyp = -coef * ry * x1p / rx;
        double cx = cos * cxp - sin * cyp + (x0 + x) / 2;
        double cy = sin * cxp + cos * cyp + (y0 + y) / 2;

        // the start angle and the sweep, on the unit circle
        double theta = Math.atan2((y1p - cyp) / ry, (x1p - cxp) / rx);
        double dTheta = Math.atan2((-y1p - cyp) / ry, (-x1p - cxp) / rx) - theta;
        // The sweep is made positive when sweepFlag is set and negative otherwise, so the arc runs
        // in the requested direction.
        if (sweepFlag && dTheta < 0) {
            dTheta += 2 * Math.PI;
        } else if (!sweepFlag && dTheta > 0) {
            dTheta -= 2 * Math.PI;
        }

        // Each curve covers at most a quarter turn. The epsilon keeps an exact quarter turn that
        // rounds just above PI/2 to a single curve, and Math.max gives at least one curve for a
        // tiny sweep. A half turn gives 2 curves.
        int segments = Math.max(1, (int) Math.ceil(Math.abs(dTheta) / (Math.PI / 2) - 1e-9));
        double delta = dTheta / segments;
        // This is the tangent length of a cubic that approximates a circular arc of angle delta. A
        // quarter turn gives about 0.5523.
        double t = 4.0 / 3.0 * Math.tan(delta / 4);
        double cosA = Math.cos(theta);
        double sinA = Math.sin(theta);
        for (int i = 0; i < segments; i++) {
            double a2 = theta + (i + 1) * delta;
            double cosB = Math.cos(a2);
            double sinB = Math.sin(a2);
            // control points on the unit circle, mapped to the ellipse
            double u1 = cosA - t * sinA, v1 = sinA + t * cosA;
            double u2 = cosB + t * sinB, v2 = sinB - t * cosB;
            // The last curve ends exactly at (x, y), so rounding leaves no gap before the next
            // path command.
            double ex = i == segments - 1 ? x : cx + cos * rx * cosB - sin * ry * sinB;
            double ey = i == segments - 1 ? y : cy + sin * rx * cosB + cos * ry * sinB;
            handler.bezierCurveTo(cx + cos * rx * u1 - sin * ry * v1, cy + sin * rx * u1 + cos * ry * v1,
                    cx + cos * rx * u2 - sin * ry * v2, cy + sin * rx * u2 + cos * ry * v2, ex, ey);
            cosA = cosB;
            sinA = sinB;
        }
    }
}
