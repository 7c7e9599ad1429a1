/*
 * Converts SVG-style path data and comma- or space-separated point lists into moveTo, lineTo,
 * curve, arc and closePath calls on a Path2DHandler. One global, case-insensitive RegExp splits
 * the input into command or separator tokens and number tokens. parsePath and parsePolygon each
 * reset the shared scan state (_pathRegex.lastIndex, _regexEnd, _path) and then pull tokens
 * through nextCommand and nextNumber. Each of those skips tokens of the other kind. An instance
 * can be reused, but one parse must finish before another starts on it.
 */
package com.ibm.vida.rave.library.ext.imagemap.internal.geom;

import com.ibm.vida.rave.core.geom.Path2DHandler;
import com.ibm.vida.rave.core.internal.nativeImpl.RegExp;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;

/**
 * Utility class to parse "&lt;area&gt;" "shape" and "coords" attributes into
 * calls on a {@link Path2DHandler}.
 */
public class ImageMapPathParser
{
	/**
	 * Constructs a new ImageMapPathParser.
	 */
	public ImageMapPathParser()
	{
	}

    /**
     * Group 1 matches a command letter or comma with any whitespace around it, or a bare
     * whitespace run. Group 2 matches a decimal number with an optional leading minus and
     * exponent. The "g" flag makes successive exec calls advance through the input via lastIndex.
     */
    private final RegExp _pathRegex;
    /**
     * Set once exec finds no further match; both parse loops stop on it.
     */
    private boolean _regexEnd;
    /**
     * Trimmed so that trailing whitespace cannot yield a final empty command token, which would
     * repeat the last command with 0.0 operands.
     */
    private String _path;

    {
       _pathRegex = new RegExp("([ \\t\\r\\n]*[MLHVACSTQZ,][ \\t\\r\\n]*|[ \\t\\r\\n]+)|(-?([0-9]+([.][0-9]*)?|[.][0-9]+)([Ee]-?[0-9]+)?)", "gi");
    }

    public void parsePath(String path, Path2DHandler handler)
    {
        // Without this reset a reused instance would resume scanning at the previous input's end
        // offset.
        _pathRegex.lastIndex = 0;
        _regexEnd = false;
        _path = path.trim();

        // Seeds implicit repetition, so input that starts with numbers is read as an absolute
        // moveTo.
        String lastCommand = "M";

        // The current point starts at the origin, so a leading relative "m" is taken relative to
        // (0,0).
        double lastX = 0.0;
        double lastY = 0.0;
        double x;
        double y;
        double cp1x;
        double cp1y;
        double cp2x;
        double cp2y;
        double cpx;
        double cpy;
        double rx;
        double ry;
        double angle;
        boolean arcflag;
        boolean sweepflag;
        // Last control point of the most recent cubic or quadratic command, reflected by S/s/T/t.
        // Cubic and quadratic commands share it, and every other command leaves it unchanged.
        double bX = 0.0;
        double bY = 0.0;
        double startX = 0.0;
        double startY = 0.0;
        
        boolean done = false;
        while (!done && !_regexEnd)
        {
            String cmd = nextCommand();
            if (cmd == null)
            {
                break;
            }
            // An empty token comes from a whitespace run between numbers, so the previous command
            // repeats; "M 10 20 30 40" gives moveTo(10,20) and then lineTo(30,40).
            if ("".equals(cmd) || ",".equals(cmd))
            {
                cmd = lastCommand;
            }
            // Following SVG, extra coordinate pairs after a moveTo are treated as lineTo, with
            // relative m giving relative l.
            lastCommand = "M".equals(cmd) ? "L" : "m".equals(cmd) ? "l" : cmd;

            // At the end of input nextNumber returns 0.0, so a command cut short still fires; "M0
            // 0L10" ends with lineTo(10,0).
            switch (cmd.charAt(0))
            {
                case 'M':
                    x = nextNumber();
                    y = nextNumber();
                    handler.moveTo(x, y);
                    lastX = x;
                    lastY = y;
                    startX = x;
                    startY = y;
                    break;

                case 'm':
                    // Relative coordinates are offsets from the current point, e.g. last (5,5) and
                    // "m 2 3" move to (7,8).
                    x = nextNumber() + lastX;
                    y = nextNumber() + lastY;
                    handler.moveTo(x, y);
                    lastX = x;
                    lastY = y;
                    startX = x;
                    startY = y;
                    break;

                case 'L':
                    x = nextNumber();
                    y = nextNumber();
                    handler.lineTo(x, y);
                    lastX = x;
                    lastY = y;
                    break;

                case 'l':
                    x = nextNumber() + lastX;
                    y = nextNumber() + lastY;
                    handler.lineTo(x, y);
                    lastX = x;
                    lastY = y;
                    break;

                case 'H':
                    x = nextNumber();
                    handler.lineTo(x, lastY);
                    lastX = x;
                    break;

                case 'h':
                    x = nextNumber() + lastX;
                    handler.lineTo(x, lastY);
                    lastX = x;
                    break;

                case 'V':
                    y = nextNumber();
                    handler.lineTo(lastX, y);
                    lastY = y;
                    break;

                case 'v':
                    y = nextNumber() + lastY;
                    handler.lineTo(lastX, y);
                    lastY = y;
                    break;

                case 'C':
                    cp1x = nextNumber();
                    cp1y = nextNumber();
                    cp2x = nextNumber();
                    cp2y = nextNumber();
                    x = nextNumber();
                    y = nextNumber();
                    handler.bezierCurveTo(cp1x, cp1y, cp2x, cp2y, x, y);
                    lastX = x;
                    lastY = y;
                    // The second control point is kept so that a following S/s can reflect it.
                    bX = cp2x;
                    bY = cp2y;
                    break;
                case 'c':
                    cp1x = nextNumber() + lastX;
                    cp1y = nextNumber() + lastY;
                    cp2x = nextNumber() + lastX;
                    cp2y = nextNumber() + lastY;
                    x = nextNumber() + lastX;
                    y = nextNumber() + lastY;
                    handler.bezierCurveTo(cp1x, cp1y, cp2x, cp2y, x, y);
                    lastX = x;
                    lastY = y;
                    bX = cp2x;
                    bY = cp2y;
                    break;

                case 'S':
                    // The first control point is the reflection of the previous one about the
                    // current point: last (10,10) and bX,bY (5,0) give (15,20).
                    cp1x = 2.0 * lastX - bX;
                    cp1y = 2.0 * lastY - bY;
                    cp2x = nextNumber();
                    cp2y = nextNumber();
                    x = nextNumber();
                    y = nextNumber();
                    handler.bezierCurveTo(cp1x, cp1y, cp2x, cp2y, x, y);
                    lastX = x;
                    lastY = y;
                    bX = cp2x;
                    bY = cp2y;
                    break;
                case 's':
                    cp1x = 2.0 * lastX - bX;
                    cp1y = 2.0 * lastY - bY;
                    // All three relative pairs are offsets from the same starting point, not
                    // chained.
                    cp2x = nextNumber() + lastX;
                    cp2y = nextNumber() + lastY;
                    x = nextNumber() + lastX;
                    y = nextNumber() + lastY;
                    handler.bezierCurveTo(cp1x, cp1y, cp2x, cp2y, x, y);
                    lastX = x;
                    lastY = y;
                    bX = cp2x;
                    bY = cp2y;
                    break;

                case 'Q':
                    cpx = nextNumber();
                    cpy = nextNumber();
                    x = nextNumber();
                    y = nextNumber();
                    handler.quadraticCurveTo(cpx, cpy, x, y);
                    lastX = x;
                    lastY = y;
                    bX = cpx;
                    bY = cpy;
                    break;
                case 'q':
                    cpx = nextNumber() + lastX;
                    cpy = nextNumber() + lastY;
                    x = nextNumber() + lastX;
                    y = nextNumber() + lastY;
                    handler.quadraticCurveTo(cpx, cpy, x, y);
                    lastX = x;
                    lastY = y;
                    bX = cpx;
                    bY = cpy;
                    break;
                case 'T':
                    cpx = 2.0 * lastX - bX;
                    cpy = 2.0 * lastY - bY;
                    x = nextNumber();
                    y = nextNumber();
                    handler.quadraticCurveTo(cpx, cpy, x, y);
                    lastX = x;
                    lastY = y;
                    bX = cpx;
                    bY = cpy;
                    break;
                case 't':
                    cpx = 2.0 * lastX - bX;
                    cpy = 2.0 * lastY - bY;
                    x = nextNumber() + lastX;
                    y = nextNumber() + lastY;
                    handler.quadraticCurveTo(cpx, cpy, x, y);
                    lastX = x;
                    lastY = y;
                    bX = cpx;
                    bY = cpy;
                    break;

                case 'A':
                    rx = nextNumber();
                    ry = nextNumber();
                    angle = nextNumber();
                    // Any nonzero flag value reads as true.
                    arcflag = nextNumber() != 0.0;
                    sweepflag = nextNumber() != 0.0;
                    x = nextNumber();
                    y = nextNumber();
                    // The handler receives the arc's start point as well as its radii, rotation,
                    // flags and end point.
                    handler.arcTo(lastX, lastY, rx, ry, angle, arcflag, sweepflag, x, y );
                    lastX = x;
                    lastY = y;
                    break;
                case 'a':
                    rx = nextNumber();
                    ry = nextNumber();
                    angle = nextNumber();
                    arcflag = nextNumber() != 0.0;
                    sweepflag = nextNumber() != 0.0;
                    // Only the end point is relative; the radii and angle are taken as given.
                    x = nextNumber() + lastX;
                    y = nextNumber() + lastY;
                    handler.arcTo(lastX, lastY, rx, ry, angle, arcflag, sweepflag, x, y );
                    lastX = x;
                    lastY = y;
                    break;

                case 'Z':
                case 'z':
                    handler.closePath();
                    // After closing, the current point returns to the subpath start recorded by
                    // the last moveTo.
                    lastX = startX;
                    lastY = startY;
                    break;

                default:
                    // Any other command character ends parsing without an error.
                    done = true;
                    break;
            }
        }
    }

    public void parsePolygon(String points, Path2DHandler handler)
    {
        _pathRegex.lastIndex = 0;
        _regexEnd = false;
        _path = points.trim();

        double x;
        double y = 0.0;

        // Get first coordinate with moveTo
        x = nextNumber();
        // Input with fewer than two numbers issues no calls.
        if (_regexEnd)
        {
            return;
        }
        y = nextNumber();
        if (_regexEnd)
        {
            return;
        }
        // The polygon is emitted as a moveTo plus lineTo calls, and no closePath is issued.
        handler.moveTo(x, y);

        // Get remaining coordinates with lineTo
        while (!_regexEnd)
        {
            x = nextNumber();
            if ( _regexEnd )
            {
                // Leaves the loop only when no number remains for a new x. A trailing odd value
                // still yields a line: "0,0,5" gives lineTo(5,0.0).
                break;
            }
            y = nextNumber();
            handler.lineTo(x, y);
        }
    }

    // Returns the next command token (skipping numbers), or null at the end of the input.
    private String nextCommand()
    {
    	RegExp.RegExpResult rr;
        while ((rr = _pathRegex.exec(_path)) != null)
        {
            // Group 1 is non-null for commands, commas and whitespace runs, so numbers are skipped
            // and whitespace returns "" after trimming.
            String cmd = (String) rr.get(1);
            if (cmd != null)
            {
                return cmd.trim();
            }
        }
        // Exhaustion is recorded here so that the callers' loops stop.
        _regexEnd = true;
        return null;
    }

    // Returns the next number token (skipping commands), or 0.0 at the end of the input.
    private double nextNumber()
    {
    	RegExp.RegExpResult rr;
        while ((rr = _pathRegex.exec(_path)) != null)
        {
            // Separator and command matches have a null group 2 and are passed over, so "10,20"
            // yields 10 and then 20. A command letter met here is consumed and lost.
            String n = (String) rr.get(2);
            if (n != null)
            {
                return ObjectConverter.toDouble(n);
            }
        }
        _regexEnd = true;
        // 0.0 stands in for missing operands; callers test _regexEnd to tell this apart from a
        // real zero.
        return 0.0;
    }	

}
