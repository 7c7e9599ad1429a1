/*
 * Scene node that draws an open polyline: it wraps the points string from attribute index 17 as
 * path data for the renderer's drawPath, and paints only when that string is present and not
 * empty.
 */
package com.ibm.vida.rave.render.internal.nodes;

import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.render.AbstractRenderer;

public class PolylineSceneItem extends PathSceneItem {
	public PolylineSceneItem(String nsuri, SceneNode context) {
		super(nsuri, context);
	}

	@Override
	public int getDrawType() {
		return 1009;
	}

	@Override
	public String getName() {
		return "polyline";
	}

	@Override
	public void paint(AbstractRenderer renderer) {
		String points = (String)this.attributes
				.getByIndex(17);
		if(points != null && points.length() > 0) {
			renderer.setStrokeAndFill(this);
			renderer.drawPath(this);
		}
	}
	
	@Override
	public String getPathString() {
		String points = (String)this.attributes
				.getByIndex(17);
		// No trailing 'Z' is added, so the path stays open and the last point is not joined back
		// to the first: "0,0 10,10" becomes "M0,0 10,10".
		return 'M' + points;
	}
}
