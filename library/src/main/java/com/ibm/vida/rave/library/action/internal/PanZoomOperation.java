package com.ibm.vida.rave.library.action.internal;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.vida.rave.core.behavior.Zoom;
import com.ibm.vida.rave.core.geom.Dim;
import com.ibm.vida.rave.core.geom.Point;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.library.action.ActionOperation;

/**
 * Pans by an offset, then scales about the zoom center as d3's zoom behavior does, and finally
 * fires the zoom event.
 */
public class PanZoomOperation extends ActionOperation {

    
    private final Zoom _zoom;
    private ZoomContextFunction _contextSelectionFn;

    public PanZoomOperation(Zoom z, ZoomContextFunction selectionContext) {
        _zoom = z;
        _contextSelectionFn = selectionContext;
    }

    @Override
    public Object get(String id){
        if (id.equals("zoom")) {
            return _zoom;
        }
        return null;
    }

    @Override
    public void call(Object... args) {
        // Without a zoom, every call does nothing.
        if (_zoom == null) {
            return;
        }

        // Snippet below follows d3 to allow equivalent behavior
        
        double scaleFactor = 1.0;
        double translate_x = 0.0;
        double translate_y = 0.0;
        if ( args.length > 0 ) {
            Double scaleBy = ObjectConverter.asDouble(args[0]);
            // A scale argument that asDouble cannot convert counts as 1.0, which means no scaling.
            scaleFactor = (null != scaleBy) ? scaleBy.doubleValue() : 1.0;
        }
        if ( args.length > 1 ) {
            // to x
            Object translateXObj = args[1];
            translate_x = ObjectConverter.toDouble(translateXObj);
        }
        if ( args.length > 2 ) {
            // to y
            Object translateYObj = args[2];
            translate_y = ObjectConverter.toDouble(translateYObj);
        }
        // pan by the requested offset
        Point t = _zoom.translate();
        // The offset is subtracted: arguments (1, 10, 5) on translate (100, 50) give (90, 45).
        _zoom.translate(new Point(t.getX() - translate_x, t.getY() - translate_y));

        // With no explicit center, the middle of the zoom size is used; size 400x300 gives (200,
        // 150).
        Point center0 = (_zoom.center() != null) ? _zoom.center()
                : new Point(_zoom.size().getX() / 2.0, _zoom.size().getY() / 2.0);
        Point translate0 = _zoom.translate();
        Point coordinates0 = coordinates(center0);

        Dim extent = _zoom.scaleExtent();
        // The extent's width is the minimum and its height the maximum. With extent [0.5, 8],
        // scale 6 and factor 2 clamp to 8.
        double scaleTo = Math
                .max(extent.getWidth(), Math.min(extent.getHeight(),
                        _zoom.scale() * scaleFactor));
        // scale within the allowed extent
        _zoom.scale(scaleTo);

        // The center is mapped into unscaled coordinates before scaling and back after. The
        // difference moves translate. Center (200, 150) with translate (0, 0) and scale going from
        // 1 to 2 gives center1 (400, 300) and new translate (-200, -150).
        Point center1 = point(coordinates0);
        // keep the center point fixed while scaling
        _zoom.translate(new Point(translate0.getX() + center0.getX() - center1.getX(), translate0.getY()
                + center0.getY() - center1.getY()));

        // the context selection is determined by the configured resolver, this
        // code is equivalent to what occurs in
        // rect[0] in d3.behavior.zoom()'s zoom function - this is the default
        // selection it operates on if not overridden by a subsequent dispatch
        // of the zoom action
        final Selection<?> zoomContext = _contextSelectionFn.getContextSelection();
        // Fired only after scale and translate are both final.
        _zoom.event.run(null, new Object[]{zoomContext}); // event function in d3
    }

    // returns x, y within the reference frame of the current scale and
    // translation
    private Point coordinates(final Point p) {
        double scale = _zoom.scale();
        Point translate = _zoom.translate();
        return new Point((p.getX() - translate.getX()) / scale,
                (p.getY() - translate.getY()) / scale);
    }

    private Point point(final Point p) {
        final double scale = _zoom.scale();
        Point translate = _zoom.translate();
        return new Point((p.getX() * scale) + translate.getX(), (p.getY() * scale)
                + translate.getY());
    }

    @FunctionClass("getContextSelection")
    public interface ZoomContextFunction {
        Selection<?> getContextSelection();
    }
    
}
