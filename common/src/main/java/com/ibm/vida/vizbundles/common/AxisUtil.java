/*
 * Maps an axis role to the side of the chart it is drawn on. axisPositionForRole takes a fixed
 * default side for the role, rotates it when the chart is transposed, and then applies the X and Y
 * swap helpers. All methods are static and keep no state.
 */
package com.ibm.vida.vizbundles.common;

public class AxisUtil {
    private AxisUtil() {
    }

    /**
     * Get the position of an axis based on its role. Start with defaults and
     * adjust based on the values of _transpose, _swapX, and _swapY.
     */
    public static Orientation axisPositionForRole(AxisRole _role, boolean _transpose, boolean _swapX, boolean _swapY) {
        // True when exactly one of _transpose and _swapY is set, e.g. _transpose=false and
        // _swapY=true gives true.
        boolean swapY = _transpose != _swapY;

        /* Start with default axis position based on role. */
        Orientation defaultAxisPosition;
        // Each of the four constants has a case, so the default branch is not reached by current
        // values; a null _role throws NullPointerException here.
        switch (_role) {
        case X1:
            defaultAxisPosition = Orientation.Bottom;
            break;

        case X2:
            defaultAxisPosition = Orientation.Top;
            break;

        case Y1:
            defaultAxisPosition = Orientation.Left;
            break;

        case Y2:
            defaultAxisPosition = Orientation.Right;
            break;

        default:
        	defaultAxisPosition = Orientation.Bottom;
        }

        /* Adjust the position based on the transpose. */
        Orientation currentAxisPosition = defaultAxisPosition;
        // Transposing moves X roles to vertical sides and Y roles to horizontal ones, e.g. X1 goes
        // from Bottom to Left.
        if (_transpose)
            currentAxisPosition = AxisUtil.transposedAxisPosition(currentAxisPosition);

        /* Adjust the position based on swapX. */
        if (_swapX && _role == AxisRole.X1 || _role == AxisRole.X2)
            currentAxisPosition = AxisUtil.swappedXAxisPosition(currentAxisPosition, _swapX);

        /* Adjust the position based on swapY. */
        if (swapY && _role == AxisRole.Y1 || _role == AxisRole.Y2)
            currentAxisPosition = AxisUtil.swappedYAxisPosition(currentAxisPosition, swapY);

        // Example: Y1 with _transpose=false and _swapY=true gives swapY=true, so Left becomes
        // Right.
        return currentAxisPosition;
    }

    /**
     * Pairs Bottom with Left and Top with Right, so applying it twice returns the input side.
     */
    private static Orientation transposedAxisPosition(Orientation _axisPosition) {
        switch (_axisPosition) {
        case Bottom:
            return Orientation.Left;

        case Left:
            return Orientation.Bottom;

        case Top:
            return Orientation.Right;

        case Right:
            return Orientation.Top;

        default:
            return _axisPosition;
        }
    }

    /**
     * Changes only Bottom and Top, and only when _swapX is true; Left and Right pass through
     * unchanged.
     */
    private static Orientation swappedXAxisPosition(Orientation _axisPosition, boolean _swapX) {
        if (_swapX) {
            if (Orientation.Bottom == _axisPosition) {
                return Orientation.Top;
            } else if (Orientation.Top == _axisPosition) {
                return Orientation.Bottom;
            }
        }
        return _axisPosition;
    }

    /**
     * Changes only Left and Right, and only when _swapY is true; Bottom and Top pass through
     * unchanged.
     */
    private static Orientation swappedYAxisPosition(Orientation _axisPosition, boolean _swapY) {
        if (_swapY) {
            if (Orientation.Left == _axisPosition) {
                return Orientation.Right;
            } else if (Orientation.Right == _axisPosition) {
                return Orientation.Left;
            }
        }
        return _axisPosition;
    }
}
