/*
 * Turns one scene node into the polygon that outlines it for an image map. The constructor clamps
 * the tuning arguments. Then `points` picks a branch by the node's name and replays that shape on
 * a fresh ImageMapPathHandler built from the node's CTM, as moveTo, lineTo, arcTo and closePath
 * calls, or by passing path data or a point list to the shared parser. It returns whatever polygon
 * the handler builds. An unrecognised name records code 5 and the name in the result, and still
 * returns the handler's fallback polygon.
 */
package com.ibm.vida.rave.library.ext.imagemap.internal.geom;

import com.ibm.vida.rave.core.geom.PointStruct;
import com.ibm.vida.rave.core.geom.RaveRect;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.library.ext.imagemap.ImageMapArguments;
import com.ibm.vida.rave.library.ext.imagemap.internal.ImageMapResultImpl;

import java.util.List;

@SuppressWarnings("nls")
public class ImageMapNodeGeometry {
	/**
	 * One parser is reused for every node, but each call gets its own handler, so points collected
	 * for one node never carry into the next.
	 */
	private ImageMapPathParser _parser = new ImageMapPathParser();
	private final double _flattenPixels;
	private final double _outlinePixels;
	private final double _expandPixels;

	public ImageMapNodeGeometry(ImageMapArguments args) {
		// Floors: the flattening tolerance is at least 2, the outline half-width at least 0.5, and
		// expansion is never negative. The handler applies the same floors again.
		_flattenPixels = Math.max(2, args.flattenPixels);
		_outlinePixels = Math.max(0.5, args.outlinePixels);
		_expandPixels = Math.max(0.0, args.expandPixels);
	}

	public List<PointStruct>  points(SceneNode node, ImageMapResultImpl result) {
		// A new handler per node, so its point list, closed flag and first-subpath state start
		// fresh.
		ImageMapPathHandler handler = new ImageMapPathHandler(node.getCTM(), _flattenPixels, _outlinePixels, _expandPixels);
		String type = node.getName();
		if ("rect".equals(type)) {
			double x = ObjectConverter.toDouble(node.getAttribute("x"));
			double y = ObjectConverter.toDouble(node.getAttribute("y"));
			double w = ObjectConverter.toDouble(node.getAttribute("width"));
			double h = ObjectConverter.toDouble(node.getAttribute("height"));
			double rx = ObjectConverter.toDouble(node.getAttribute("rx"));
			double ry = ObjectConverter.toDouble(node.getAttribute("ry"));
			if (rx > 0.0 || ry > 0.0) {
				// A single given radius serves for both, then each is capped at half its side; for
				// example w=10 and rx=8 give rx=5.
				if (rx == 0.0) rx = ry; else if (ry == 0.0) ry = rx;
				rx = Math.min(rx, w / 2.0);
				ry = Math.min(ry, h / 2.0);

				// rounded corners as quarter arcs between the straight edges
				handler.moveTo(x + w - rx, y);
				// Each arcTo repeats the current point as its start, because the handler's arc
				// math uses that argument rather than its own current point. With sweep true, the
				// four quarter arcs run in the positive-angle direction.
				handler.arcTo(x + w - rx, y, rx, ry, 0.0, false, true, x + w, y + ry);
				handler.lineTo(x + w, y + h - ry);
				handler.arcTo(x + w, y + h - ry, rx, ry, 0.0, false, true, x + w - rx, y + h);
				handler.lineTo(x + rx, y + h);
				handler.arcTo(x + rx, y + h, rx, ry, 0.0, false, true, x, y + h - ry);
				handler.lineTo(x, y + ry);
				handler.arcTo(x, y + ry, rx, ry, 0.0, false, true, x + rx, y);
				handler.closePath();
			} else {
				handler.moveTo(x, y);
				handler.lineTo(x + w, y);
				handler.lineTo(x + w, y + h);
				handler.lineTo(x, y + h);
				handler.closePath();
			}
		} else if ("line".equals(type)) {
			double x1 = ObjectConverter.toDouble(node.getAttribute("x1"));
			double y1 = ObjectConverter.toDouble(node.getAttribute("y1"));
			double x2 = ObjectConverter.toDouble(node.getAttribute("x2"));
			double y2 = ObjectConverter.toDouble(node.getAttribute("y2"));
			handler.moveTo(x1, y1);
			handler.lineTo(x2, y2);
		} else if ("circle".equals(type)) {
			double cx = ObjectConverter.toDouble(node.getAttribute("cx"));
			double cy = ObjectConverter.toDouble(node.getAttribute("cy"));
			double r = ObjectConverter.toDouble(node.getAttribute("r"));
			handler.moveTo(cx, cy + r);
			// Drawn as two half arcs because the handler treats an arc whose start and end
			// coincide as a plain line. The points at cy+r and cy-r are opposite, so each half is
			// a semicircle.
			handler.arcTo(cx, cy + r, r, r, 0.0, true, true, cx, cy - r);
			handler.arcTo(cx, cy - r, r, r, 0.0, true, true, cx, cy + r);
			handler.closePath();
		} else if ("ellipse".equals(type)) {
			double cx = ObjectConverter.toDouble(node.getAttribute("cx"));
			double cy = ObjectConverter.toDouble(node.getAttribute("cy"));
			double rx = ObjectConverter.toDouble(node.getAttribute("rx"));
			double ry = ObjectConverter.toDouble(node.getAttribute("ry"));
			handler.moveTo(cx, cy + ry);
			handler.arcTo(cx, cy + ry, rx, ry, 0.0, true, true, cx, cy - ry);
			handler.arcTo(cx, cy - ry, rx, ry, 0.0, true, true, cx, cy + ry);
			handler.closePath();
		} else if ("path".equals(type)) {
			_parser.parsePath(ObjectConverter.toString(node.getAttribute("d")), handler);
		} else if ("polygon".equals(type)) {
			// Polygon differs from polyline only by this closePath: a closed shape is expanded
			// outward, while an open one is outlined as a band.
			_parser.parsePolygon(ObjectConverter.toString(node.getAttribute("points")), handler);
			handler.closePath();
		} else if ("polyline".equals(type)) {
			_parser.parsePolygon(ObjectConverter.toString(node.getAttribute("points")), handler);
		} else if ("text".equals(type) || "g".equals(type)) {
			// Text and groups are mapped by their bounding box, drawn as a closed rectangle.
			RaveRect r = node.getBBox();
			handler.moveTo(r.x, r.y);
			handler.lineTo(r.x + r.width, r.y);
			handler.lineTo(r.x + r.width, r.y + r.height);
			handler.lineTo(r.x, r.y + r.height);
			handler.closePath();
		} else {
			// unsupported shape type
			result._code = 5;
			result._location = type;
		}
		return handler.points();
	}
}
