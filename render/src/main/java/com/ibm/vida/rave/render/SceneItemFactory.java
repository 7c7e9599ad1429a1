/*
 * Maps an element name to the scene item class that models it, so the scene graph gets typed,
 * renderable nodes. Names are compared case-sensitively with equals and the first match wins. The
 * namespace URI and creating host go unchanged to the new node. Names with no match, including
 * null, fall back to a GenericSceneNode that keeps the name.
 */
package com.ibm.vida.rave.render;

import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.scene.SceneNodeFactory;
import com.ibm.vida.rave.render.internal.nodes.CircleSceneItem;
import com.ibm.vida.rave.render.internal.nodes.ClipPathSceneItem;
import com.ibm.vida.rave.render.internal.nodes.DefsSceneItem;
import com.ibm.vida.rave.render.internal.nodes.EllipseSceneItem;
import com.ibm.vida.rave.render.internal.nodes.GenericSceneNode;
import com.ibm.vida.rave.render.internal.nodes.GroupSceneItem;
import com.ibm.vida.rave.render.internal.nodes.ImageSceneItem;
import com.ibm.vida.rave.render.internal.nodes.LineSceneItem;
import com.ibm.vida.rave.render.internal.nodes.LinearGradientSceneItem;
import com.ibm.vida.rave.render.internal.nodes.PathSceneItem;
import com.ibm.vida.rave.render.internal.nodes.PolygonSceneItem;
import com.ibm.vida.rave.render.internal.nodes.PolylineSceneItem;
import com.ibm.vida.rave.render.internal.nodes.RadialGradientSceneItem;
import com.ibm.vida.rave.render.internal.nodes.RectSceneItem;
import com.ibm.vida.rave.render.internal.nodes.StopSceneItem;
import com.ibm.vida.rave.render.internal.nodes.TSpanSceneItem;
import com.ibm.vida.rave.render.internal.nodes.TextPathSceneItem;
import com.ibm.vida.rave.render.internal.nodes.TextSceneItem;

public class SceneItemFactory implements SceneNodeFactory
{
    /**
     * Returns a new node on every call, so two calls with the same name give distinct items.
     */
    public SceneNode create(String elemNSURI, String node, SceneNode creatingHost) {
        // The literal sits on the left of equals so a null name does not throw and simply reaches
        // the generic fallback.
        if ("rect".equals(node))
            return new RectSceneItem(elemNSURI, creatingHost);

        if ("circle".equals(node))
            return new CircleSceneItem(elemNSURI, creatingHost);

        if ("line".equals(node))
            return new LineSceneItem(elemNSURI, creatingHost);

        if ("text".equals(node))
            return new TextSceneItem(elemNSURI, creatingHost);

        // Matching is exact, so "textpath" or "TEXTPATH" would not match here and would become a
        // generic node.
        if ("textPath".equals(node))
            return new TextPathSceneItem(elemNSURI, creatingHost);
        
        if ("g".equals(node))
            return new GroupSceneItem(elemNSURI, creatingHost);

        if ("path".equals(node))
            return new PathSceneItem(elemNSURI, creatingHost);

        if ("polygon".equals(node))
            return new PolygonSceneItem(elemNSURI, creatingHost);

        if ("polyline".equals(node))
            return new PolylineSceneItem(elemNSURI, creatingHost);

        if ("defs".equals(node))
            return new DefsSceneItem(elemNSURI, creatingHost);
        
        if ("linearGradient".equals(node))
            return new LinearGradientSceneItem(elemNSURI, creatingHost);
        
        if ("radialGradient".equals(node))
            return new RadialGradientSceneItem(elemNSURI, creatingHost);
        
        if ("stop".equals(node))
            return new StopSceneItem(elemNSURI, creatingHost);
        
        if ("image".equals(node)) 
            return new ImageSceneItem(elemNSURI, creatingHost);
        
        if ("ellipse".equals(node)) 
            return new EllipseSceneItem(elemNSURI, creatingHost);
        
        // AbstractRenderer casts its clip-path lookup result to this class, then lays it out and
        // paints it before the node draws.
        if ("clipPath".equals(node))
            return new ClipPathSceneItem(elemNSURI, creatingHost);
        
        if ("tspan".equals(node))
            return new TSpanSceneItem(elemNSURI, creatingHost);

        // Unknown names, such as "svg" or a misspelt tag, keep their name on the generic node
        // rather than being dropped.
        return new GenericSceneNode(elemNSURI, creatingHost, node);
    }
}
