package com.ibm.vida.rave.render.internal.nodes;

import com.ibm.vida.rave.core.geo.DrawingContext;
import com.ibm.vida.rave.core.geo.PathGenerator;
import com.ibm.vida.rave.core.geom.PointStruct;
import com.ibm.vida.rave.core.geom.RaveRect;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.internal.geo.PathActionDrawingContext;
import com.ibm.vida.rave.core.internal.geo.PathActionPathGenerator;
import com.ibm.vida.rave.core.internal.nativeImpl.Lang;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.render.AbstractRenderer;
import com.ibm.vida.rave.render.internal.nodes.path.StringPathGenerator;
import com.ibm.vida.rave.render.internal.style.RenderStyleManager;

import java.util.ArrayList;

/**
 * Node whose geometry comes from its "d" or "points" attribute. The attribute value becomes the
 * path generator d, and bounds and hit tests replay that path.
 */
public class PathSceneItem extends AbstractSceneNode {
	protected PathGenerator d;
	private String pathString;

	public PathSceneItem(String nsuri, SceneNode context) {
		super(nsuri, context);
	}

	@Override
	protected RaveRect calculateBBox() {
		// With no path set yet, the bounds are an empty box at the origin.
		if(d == null) {
			return new RaveRect(0, 0, 0, 0);
		}
		GeometricHelper.PathHandler pathHandler = new GeometricHelper.PathHandler();
		d.draw(pathHandler);
		
		ArrayList<GeometricHelper.PathShape> shapes = pathHandler.getShapes();
		if (shapes.size() == 0) {
			return new RaveRect(0, 0, 0, 0);
		} else {
			// Each shape's bounds are its min and max corners. The union starts from the first
			// shape and grows. For example, (0,0)-(2,2) and (1,-1)-(5,1) give x 0, y -1, width 5,
			// height 3.
			PointStruct[] bounds = shapes.get(0).getBounds();
			double xMin = bounds[0].x, yMin = bounds[0].y;
			double xMax = bounds[1].x, yMax = bounds[1].y;
			for (int i=1;i<shapes.size();i++) {
				bounds = shapes.get(i).getBounds();
				if (bounds[0].x < xMin) 
					xMin = bounds[0].x;
				
				if (bounds[1].x > xMax) 
					xMax = bounds[1].x;
				
				if (bounds[0].y < yMin) 
					yMin = bounds[0].y;
				
				if (bounds[1].y > yMax) 
					yMax = bounds[1].y;
				
			}
			
			return new RaveRect(xMin, yMin, xMax - xMin, yMax - yMin);
		}
	}

	@Override
	public int getDrawType() {
		return 1006;
	}

	@Override
	public String getName() {
		return "path";
	}

	@Override
	protected boolean intersects(RectStruct rect) {

		boolean intersection = false;
		if (d != null) {
			GeometricHelper.PathHandler pathHandler = new GeometricHelper.PathHandler();
			d.draw(pathHandler);

			ArrayList<GeometricHelper.PathShape> shapes = pathHandler.getShapes();
			if (shapes.size() == 0) {
				return false;
			} else {
				// A filled path is tested as closed shapes, so the area inside an open subpath
				// still counts as a hit.
				boolean hasFill = RenderStyleManager.getFill(this) != null;
				for (GeometricHelper.PathShape shape : shapes) {
					if (hasFill) {
						shape.setClosed();
					}
					if (shape.intersect(rect) && intersectsClip(rect)) {
						intersection = !intersection; // even number of
														// occurrences of
														// intersection is not
														// fillable.
					}
				}
			}
		}
		return intersection;
	}

	@Override
	public void paint(AbstractRenderer renderer) {
		if (this.getPath() != null) {
			renderer.setStrokeAndFill(this);
			renderer.drawPath(this);
		}
	}

	/**
	 * Null until a non-null "d" or "points" value has been set.
	 */
	public PathGenerator<?> getPath() {
		return d;
	}

	@Override
	public void doLayout() {
	}

	protected String getPathString() {
		return pathString;
	}

	@Override
	public void initExtensions() {
		super.initExtensions();
		final PathSceneItem pathItem = this;

		final SceneNode.SetAttributeExtension origSetAttr = setAttributeExt;
		setAttributeExt = new SceneNode.SetAttributeExtension() {
			@Override
			public void setAttribute(SceneNode context, String key, Object value) {
				// The wrapped extension runs first, so the new value is already stored when it is
				// read back by index below.
				origSetAttr.setAttribute(context, key, value);
				// A null value leaves d and pathString as they were.
				if (value != null && "d".equals(key)) {
					// index of the declared "d" attribute
					Object internalVal = pathItem.attributes
							.getByIndex(16);
					// Cleared first so a non-string "d" does not keep the previous string.
					pathItem.pathString = null;
					if (Lang.isString(internalVal)) {
						pathItem.pathString = ObjectConverter.toString(internalVal);
						pathItem.d = new StringPathGenerator(pathItem.getPathString());
					} else {
						// A non-string value gets an action-based generator. It gets a drawing
						// context only when the value is a PathActionDrawingContext.
						pathItem.d = (PathGenerator) new PathActionPathGenerator();
						if (internalVal instanceof PathActionDrawingContext) {
							pathItem.d.context((DrawingContext) internalVal);
						}
					}
				} else if (value != null && "points".equals(key)) {
					// index of the declared "points" attribute
					Object internalVal = pathItem.attributes
							.getByIndex(17);
					pathItem.pathString = ObjectConverter.toString(internalVal);
					pathItem.d = new StringPathGenerator(pathItem.getPathString());
				}
			}
		};
	}
}
