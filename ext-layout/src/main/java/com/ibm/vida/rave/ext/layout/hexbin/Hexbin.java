package com.ibm.vida.rave.ext.layout.hexbin;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.rave.codegenerator.annotations.JsonArray;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.geom.Point;
import com.ibm.vida.rave.core.nativeImpl.arrays.ES6Map;

import java.util.List;

@FunctionClass("hexbin")
public final class Hexbin
{
    /**
     * Corner angles in steps of π/3, starting at 0 and stopping before 2π; each angle gives one
     * hexagon corner.
     */
    private static final ArrayEx<Number> rave_hexbinAngles = Rave.range(0, 2 * Math.PI, Math.PI / 3);

    @FunctionClass("bin")
    public interface HexbinFunction
    {
        public double bin(Point d, int i);
    }

    /**
     * Default accessors read the point's own coordinates and ignore the index.
     */
    private static final HexbinFunction hexbinX = new HexbinFunction()
    {
        public double bin(Point d, int i)
        {
            return d.getX();
        }
    };

    private static final HexbinFunction hexbinY = new HexbinFunction()
    {
        public double bin(Point d, int i)
        {
            return d.getY();
        }
    };

    @JsonArray
    public class HexbinNode extends ArrayEx<Point>
    {

        public double i;
        public double j;

        public double x;
        public double y;
    }

    private HexbinFunction xFunc = hexbinX;
    private HexbinFunction yFunc = hexbinY;

    private double width = 1.0;
    private double height = 1.0;
    private double r;

    /**
     * Column spacing and row spacing, always recomputed together by radius().
     */
    private double dx, dy;

    public Hexbin()
    {
        // Sets dx and dy; without this, hexbin() would divide by zero.
        radius(1.0);
    }

    public List<HexbinNode> hexbin(List<Point> points)
    {
        ES6Map<String, HexbinNode> binsById = ES6Map.create();

        for (int i = 0; i < points.size(); i++)
        {
            Point point = points.get(i);
            // Coordinates are scaled to grid units, so the row is the rounded y. Odd rows are
            // shifted half a column, so 0.5 is removed before the column is rounded. For example,
            // with radius 1 (dx≈1.732, dy=1.5), point (2, 1.6) gives py≈1.067, so pj=1 (an odd
            // row), px≈0.655 and pi=1.
            double py = yFunc.bin(point, i) / dy;
            double pj = Math.round(py);
            double px = xFunc.bin(point, i) / dx - (((int) pj & 1) == 1 ? 0.5 : 0.0);
            double pi = Math.round(px);
            double py1 = py - pj;

            // Only a point in the outer third of its row band can lie nearer a hexagon in the next
            // row. Both candidate centres are compared by squared distance in grid units. In the
            // example, |0.067|·3 is below 1, so the first guess stands.
            if (Math.abs(py1) * 3.0 > 1.0)
            {
                double px1 = px - pi;
                double pi2 = pi + (px < pi ? -1 : 1) / 2.0;
                double pj2 = pj + (py < pj ? -1 : 1);
                double px2 = px - pi2;
                double py2 = py - pj2;
                if (px1 * px1 + py1 * py1 > px2 * px2 + py2 * py2)
                {
                    // pi2 sits half a column off, so the half step is undone according to the
                    // parity of the current row.
                    pi = pi2 + (((int) pj & 1) == 1 ? 1 : -1) / 2.0;
                    pj = pj2;
                }
            }

            // The key is built from doubles, e.g. "1.0-1.0". Negative indices still give distinct
            // keys, such as "-1.0--1.0".
            String id = pi + "-" + pj;
            HexbinNode bin = binsById.get(id);
            if (bin != null)
            {
                bin.push(point);
            }
            else
            {
                bin = new HexbinNode();
                bin.push(point);
                binsById.set(id, bin);
                bin.i = pi;
                bin.j = pj;
                // Converts grid indices back to pixels, adding the odd-row shift. The example's
                // bin centre is (≈2.598, 1.5).
                bin.x = (pi + (((int) pj & 1) == 1 ? 0.5 : 0.0)) * dx;
                bin.y = pj * dy;
            }
        }

        return binsById.values();
    }

    public Hexbin x(HexbinFunction accessor)
    {
        xFunc = accessor;
        return this;
    }

    public HexbinFunction x()
    {
        return xFunc;
    }

    public Hexbin y(HexbinFunction accessor)
    {
        yFunc = accessor;
        return this;
    }

    public HexbinFunction y()
    {
        return yFunc;
    }

    public String hexagon(double radius)
    {
        // Relative path: the first vector moves from the centre to a corner, the rest are edge
        // deltas, and "z" closes the outline.
        return "m" + Hexbin._hexagon(radius).join("l") + "z";
    }

    public String hexagon()
    {
        return "m" + Hexbin._hexagon(r).join("l") + "z";
    }

    private static ArrayEx<ArrayEx<Number>> _hexagon(final double radius)
    {

        return rave_hexbinAngles.map(new ArrayEx.ArrayValueFunction<Number, ArrayEx<Number>>()
        {
            // Keeps the previous corner between callbacks, so each entry is a delta from it. The
            // first delta is taken from the centre.
            double x0 = 0.0, y0 = 0.0;

            public ArrayEx<Number> getValue(Number currentValue, int index, ArrayEx<Number> array)
            {
                double angle = currentValue.doubleValue();
                double x1 = Math.sin(angle) * radius;
                // Angle 0 gives the corner (0, -radius).
                double y1 = -Math.cos(angle) * radius;
                double dx = x1 - x0;
                double dy = y1 - y0;
                x0 = x1;
                y0 = y1;
                return new ArrayEx<Number>(dx, dy);
            }
        });
    }

    public ArrayEx<HexbinNode> centers()
    {
        ArrayEx<HexbinNode> centers = new ArrayEx<HexbinNode>();
        boolean odd = false;
        // Rows continue past the height by r, so hexagons cut off at the bottom edge are included.
        // Odd rows start at dx/2, the same offset hexbin() uses.
        for (double y = 0.0, j = 0.0; y < height + r; y += dy, odd = !odd, j++)
        {
            for (double x = odd ? dx / 2 : 0, i = 0.0; x < width + dx / 2; x += dx, i++)
            {
                HexbinNode center = new HexbinNode();
                center.x = x;
                center.y = y;
                center.i = i;
                center.j = j;
                centers.push(center);
            }
        }
        return centers;
    }

    public String mesh()
    {
        // Keeps the move to the first corner plus the next three edge deltas, so each cell draws
        // only part of its outline.
        final String fragment = Hexbin._hexagon(r).slice(0, 4).join("l");

        return this.centers()
                .map(new ArrayEx.ArrayValueFunction<HexbinNode, Object>()
                {
                    public String getValue(HexbinNode currentValue, int index, ArrayEx<HexbinNode> array)
                    {
                        HexbinNode p = (HexbinNode) currentValue;
                        // An absolute move to the centre followed by the relative fragment places
                        // the same shape at each centre.
                        return "M" + p.x + "," + p.y + "m" + fragment;
                    }
                }).join("");
    }

    /**
     * Reads the first two entries as width and height, so a shorter list fails.
     */
    public Hexbin size(List<Number> size)
    {
        width = size.get(0).doubleValue();
        height = size.get(1).doubleValue();
        return this;
    }

    public ArrayEx<Number> size()
    {
        return new ArrayEx<Number>(width, height);
    }

    /**
     * Example: r=1 gives dx=√3≈1.732 and dy=1.5.
     */
    public Hexbin radius(double radius)
    {
        r = radius;
        dx = r * 2 * Math.sin(Math.PI / 3);
        dy = r * 1.5;
        return this;
    }

    public double radius()
    {
        return r;
    }
}
