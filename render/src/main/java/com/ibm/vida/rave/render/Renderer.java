/*
 * Declares the drawing surface that scene items paint through: shape, text and image primitives,
 * fill and stroke, transforms, clipping and saved graphics state, plus repaint entry points and
 * event registration. AbstractRenderer implements it, and its repaint calls start, then render on
 * the root, then finish.
 */
package com.ibm.vida.rave.render;

import com.ibm.vida.rave.core.geom.RaveRect;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.render.internal.nodes.CircleSceneItem;
import com.ibm.vida.rave.render.internal.nodes.ClipPathSceneItem;
import com.ibm.vida.rave.render.internal.nodes.EllipseSceneItem;
import com.ibm.vida.rave.render.internal.nodes.ImageSceneItem;
import com.ibm.vida.rave.render.internal.nodes.LineSceneItem;
import com.ibm.vida.rave.render.internal.nodes.RectSceneItem;
import com.ibm.vida.rave.render.internal.nodes.TextPathSceneItem;
import com.ibm.vida.rave.render.internal.nodes.TextSceneItem;
import com.ibm.vida.rave.render.internal.style.AbstractStyle;
import com.ibm.vida.rave.render.internal.style.StrokeStyle;

public interface Renderer {

    public void addClip(ClipPathSceneItem clippath);

    public void drawEllipse(EllipseSceneItem ellipseSceneItem);

    public void drawRect(RectSceneItem rectSceneItem);

    public void drawLine(LineSceneItem lineSceneItem);

    public void drawText(TextSceneItem textSceneItem);
    
    public void drawTextPath(TextPathSceneItem textPathSceneItem, Selector element);

    public void drawCircle(CircleSceneItem circleSceneItem);

    public void drawImage(ImageSceneItem imageSceneItem);

    public void fill(AbstractStyle fill);

    public void stroke(StrokeStyle stroke);

    /**
     * AbstractRenderer passes a Matrix's fields a through f in this order.
     */
    public void transform(double a, double b, double c, double d, double e,
            double f);

    /**
     * Calls must pair with restoreGraphicsState; AbstractRenderer brackets each node's transform,
     * clip and painting between them.
     */
    public void saveGraphicsState();

    public void restoreGraphicsState();

    public void addRectClip(RaveRect clip);

    /**
     * AbstractRenderer clips to a dirty rectangle and then clears it, so only that area is
     * redrawn.
     */
    public void clearRect(RaveRect clip);

    public void repaint();

    public void render(SceneNode view);

    public void handleDrawEvent(int operationalMode, SceneNode matchedNode);

    public void registerEvent(String eventType, SceneNode matchedNode);

    public void unregisterEvent(String eventType, SceneNode matchedNode);

    /**
     * AbstractRenderer passes true when there is no dirty-region manager or the whole surface is
     * dirty.
     */
    public void start(boolean useAADrawing);
    
    public void finish();

    public void shapeRendering(String shapeRendering);

    public void push();

    public void pop(double mx);

}
