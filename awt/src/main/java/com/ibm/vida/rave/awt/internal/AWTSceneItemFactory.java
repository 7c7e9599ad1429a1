/*
 * Maps element names to the AWT-drawing scene node classes, passing the namespace and parent
 * context along unchanged; any other name goes to SceneItemFactory.create. RavePanelDelegate and
 * the image service context register it under the awt namespace.
 */
package com.ibm.vida.rave.awt.internal;

import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.render.SceneItemFactory;
import com.ibm.vida.rave.render.internal.nodes.awt.AWTCircleSceneNode;
import com.ibm.vida.rave.render.internal.nodes.awt.AWTEllipseSceneNode;
import com.ibm.vida.rave.render.internal.nodes.awt.AWTLineSceneNode;
import com.ibm.vida.rave.render.internal.nodes.awt.AWTPathSceneNode;
import com.ibm.vida.rave.render.internal.nodes.awt.AWTPolygonSceneNode;
import com.ibm.vida.rave.render.internal.nodes.awt.AWTPolylineSceneNode;
import com.ibm.vida.rave.render.internal.nodes.awt.AWTRectSceneNode;
import com.ibm.vida.rave.render.internal.nodes.awt.AWTTextPathSceneNode;
import com.ibm.vida.rave.render.internal.nodes.awt.AWTTextSceneNode;

public class AWTSceneItemFactory extends SceneItemFactory {

	@Override
	public SceneNode create(String nsuri, String name, SceneNode parentContext) {

		// Matching is exact and case-sensitive: "textPath" yields AWTTextPathSceneNode while
		// "textpath" falls through to the superclass; a null name matches nothing, since the
		// literal is the receiver of equals.
		if ("rect".equals(name)) {
			return new AWTRectSceneNode(nsuri, parentContext);
		} else if ("circle".equals(name)) {
			return new AWTCircleSceneNode(nsuri, parentContext);
		} else if ("line".equals(name)) {
			return new AWTLineSceneNode(nsuri, parentContext);
		} else if ("text".equals(name)) {
			return new AWTTextSceneNode(nsuri, parentContext);
		} else if ("textPath".equals(name)) {
			return new AWTTextPathSceneNode(nsuri, parentContext);
		} else if ("path".equals(name)) {
			return new AWTPathSceneNode(nsuri, parentContext);
		} else if ("polygon".equals(name)) {
			return new AWTPolygonSceneNode(nsuri, parentContext);
		} else if ("polyline".equals(name)) {
			return new AWTPolylineSceneNode(nsuri, parentContext);
		} else if ("ellipse".equals(name)) {
			return new AWTEllipseSceneNode(nsuri, parentContext);
		}

		// fallback
		return super.create(nsuri, name, parentContext);
	}
}
