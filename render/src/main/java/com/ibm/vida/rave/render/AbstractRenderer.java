package com.ibm.vida.rave.render;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.context.RaveOperationalMode;
import com.ibm.vida.rave.core.geom.RaveRect;
import com.ibm.vida.rave.core.internal.nativeImpl.Lang;
import com.ibm.vida.rave.core.nativeImpl.timer.TimerEvent;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.transform.Matrix;
import com.ibm.vida.rave.render.event.EventManager;
import com.ibm.vida.rave.render.internal.DirtyRegionManager;
import com.ibm.vida.rave.render.internal.nodes.AbstractSceneNode;
import com.ibm.vida.rave.render.internal.nodes.CircleSceneItem;
import com.ibm.vida.rave.render.internal.nodes.ClipPathSceneItem;
import com.ibm.vida.rave.render.internal.nodes.EllipseSceneItem;
import com.ibm.vida.rave.render.internal.nodes.ImageSceneItem;
import com.ibm.vida.rave.render.internal.nodes.LineSceneItem;
import com.ibm.vida.rave.render.internal.nodes.NodeUtil;
import com.ibm.vida.rave.render.internal.nodes.PathSceneItem;
import com.ibm.vida.rave.render.internal.nodes.RectSceneItem;
import com.ibm.vida.rave.render.internal.nodes.TextPathSceneItem;
import com.ibm.vida.rave.render.internal.nodes.TextSceneItem;
import com.ibm.vida.rave.render.internal.style.AbstractStyle;
import com.ibm.vida.rave.render.internal.style.RenderStyleManager;
import com.ibm.vida.rave.render.internal.style.StrokeStyle;

/**
 * Abstract Renderer that all Renderers extend.
 * <br>Contains general rendering code based on the abstract renderer API.
 */
public abstract class AbstractRenderer implements Renderer {
    /**
     * Present only while the root's "rave-dirtyRegions" property is true. When it is null, every
     * repaint paints the whole tree and nothing is tracked.
     */
    private DirtyRegionManager dirtyManager;
    public final SceneNode root;
    private EventManager eventManager;

    /**
     * These hold the size used by the previous repaint. Because they start at 0, the first repaint
     * that has a dirty manager and a nonzero size forces a full redraw.
     */
    private double lastWidth = 0.0d;
    private double lastHeight = 0.0d;

    public boolean isDirtyRegionEnabled() {
        // the flag is the presence of the dirtyManager
        return dirtyManager != null;
    }

    protected boolean getDirtyRegionFlagFromRoot() {
        // Hook in the dirty region flag from svg root
        return ObjectConverter.toBoolean(root.getProperty("rave-dirtyRegions"));
    }

    protected double getWidth() {
        // the width from the svg root
        return ObjectConverter.toDouble(root.getAttribute("width"));
    }
    
    protected double getHeight() {
        // the height from the svg root
        return ObjectConverter.toDouble(root.getAttribute("height"));
    }

    public void repaint()
    {
        // create/destroy the dirty region manager based on flag
        if (getDirtyRegionFlagFromRoot()) {
            // An existing manager is kept, so items marked dirty since the last repaint are not
            // lost.
            if (dirtyManager == null)
                dirtyManager = new DirtyRegionManager();
        } else {
            dirtyManager = null;
        }

        // Check if the dirtyManager was created and the
        // width & height are not the same as the last time:
        // inform the dirty manager of this fact which will
        // tell it to always do a full repaint for this
        // repaint (as it does when isDirty() == true)

        double width  = getWidth();
        double height = getHeight();

        if (dirtyManager != null)
            if ((width != lastWidth) || (height != lastHeight))
                dirtyManager.forceRedraw();

        // This is true when there is no dirty tracking or the whole surface is dirty, meaning a
        // full repaint.
        start(dirtyManager == null || dirtyManager.isGloballyDirty());
        render(root);
        finish();

        // remember last width & height to detect size changes
        // ready for next repaint
        lastWidth  = width;
        lastHeight = height;
    }

    public AbstractRenderer(SceneNode root) {
        this.root=root;
    }

    /**
     * This does nothing when dirty regions are off, because every repaint is then full.
     */
    public final void makeDirty(AbstractSceneNode sceneItem) {
        if (dirtyManager!=null) {
            dirtyManager.add(sceneItem);
        }
    }

    /**
     * Creates an EventManager specific to this renderer
     * @return {@link EventManager}
     */
    protected abstract EventManager createEventManager();
    
    /**
     * Registers an event in the native listeners list
     * @param eventType 
     * @param matchedNode
     */
    public void registerEvent(String eventType, SceneNode matchedNode) {
        // The manager is created on the first registration. Calling unregisterEvent before that
        // does nothing.
        if( eventManager == null ) {
            eventManager = createEventManager();
        }
        eventManager.registerEvent(eventType, matchedNode);
    }
    
    /**
     * Removes an event from the native listeners list
     * @param eventType
     * @param matchedNode
     */
    public void unregisterEvent(String eventType, SceneNode matchedNode) {
        if( eventManager != null ) {
            eventManager.unregisterEvent(eventType, matchedNode);
        }
    }

    private boolean drawRunning;
    private double lastDrawTime;

    /**
     * Schedules an asynchronous repaint on the timer unless one is
     * already pending or the operational mode is 1. The repaint runs
     * without delay when more than 15 ms have passed since the last draw.
     */    
    public void handleDrawEvent(int operationalMode, SceneNode matchTarget) {         
        // The flag is set before scheduling and cleared only after the repaint has run, so calls
        // made in between schedule no second event.
        if ((RaveOperationalMode.MODE != 1) && (drawRunning == false)) {
            drawRunning = true;
            
            final AbstractRenderer renderer = this;
            
            TimerEvent drawEvent = new TimerEvent() {
                @Override
                public boolean run(double time) {
                    renderer.repaint();
                    renderer.lastDrawTime = Lang.now();
                    renderer.drawRunning = false;
                    return true;
                }
            };
        
            // This is the time elapsed since the last draw. For example, 20 ms elapsed gives a
            // delay of 0, while 10 ms elapsed gives a delay of 10.
            double now = Lang.now() - lastDrawTime;
            double ms = (now > 15) ? 0 : now;
            Rave.timer.addEvent(drawEvent, ms);
        }
    }
    
    public final void render(SceneNode view) {
        AbstractSceneNode aview = (AbstractSceneNode)view;
        
        // Walk to the root of the scene graph, start at this
        // node and compute styles for the whole tree so
        // default values for style inheritance are handled
        // correctly.
        
        SceneNode tnode = view;
        while (tnode.getParentNode() != null)
            tnode = tnode.getParentNode();

        // Styles are computed from the topmost ancestor, not from view, so the whole tree is up to
        // date even when only a subtree is rendered.
        recursiveComputeStyles((AbstractSceneNode)tnode);

        // This stays null unless only part of the surface is dirty and the manager returns a clip.
        // The restoreGraphicsState below pairs with the save only in that case.
        RaveRect dirtyClip = null;

        if (dirtyManager != null) {
            if (!dirtyManager.isGloballyDirty()) {
                dirtyClip = dirtyManager.getClip();

                if (dirtyClip != null) {
                    saveGraphicsState();
                    addRectClip(dirtyClip);
                    // The area is cleared inside the clip, so content left in the dirty area is
                    // wiped before it is redrawn.
                    clearRect(dirtyClip);
                }
            }
        }

        doRender(aview);

        if (dirtyManager != null) {
            // The dirty set is consumed by this pass. Items marked after this point belong to the
            // next repaint.
            dirtyManager.clear();

            if (dirtyClip != null)
                restoreGraphicsState();
        }
    }

    /**
     * This is a pre-order walk: each node's styles are computed before its children's.
     */
    private void recursiveComputeStyles(AbstractSceneNode node) {
        node.computeStyles();

        for (SceneNode child : node.getChildNodes())
            recursiveComputeStyles((AbstractSceneNode)child);
    }

    /**
     * Paints one node and its subtree. The transform, clip and shape rendering set here stay in
     * effect for descendants until the matching restoreGraphicsState at the end.
     */
    private void doRender(AbstractSceneNode aview) {
        // Don't render things that are invisible
        if (!aview.isDrawable())
            return;

        // A non-drawable node has already returned with its whole subtree, without saving state or
        // clearing its dirty flag.
        saveGraphicsState();

        // style index 11: transform
        Matrix transform = (Matrix) aview
                .getComputedStyleValue(11);

        if (transform != null) {
            applyMatrix(transform);
        }

        // process the clip path (style index 44, node type 1014), there is only one:
        ClipPathSceneItem clippath = (ClipPathSceneItem) NodeUtil
            .findSceneNode(aview, (String) aview
                    .getComputedStyleValue(44),
                    new int[] {1014});

        // The clip is applied before this node paints, so it limits both the node and its
        // children.
        if (clippath != null) {
            clippath.layout();
            clippath.paint(this);
        }

        // style index 47: shape rendering
        shapeRendering((String) aview
                .getComputedStyleValue(47));

        // This is set only when paint() ran, so postPaint() is never called for a node that was
        // skipped.
        boolean paintThis = false;

        // dont paint what doesnt draw, doesn't overlap the dirtyRect and isnt dirty:
        boolean viewIsDirty = (aview.getDrawType() != -1) &&
                              ((dirtyManager == null) || 
                               aview.isDirty() || 
                               dirtyManager.intersects(aview));
        
        // layout() runs only for nodes that will be considered for painting. A draw type of -1
        // skips the node itself, but its children are still walked.
        if (viewIsDirty) {
            aview.layout();

            if (aview.isVisible()) {
                aview.paint(this);
                paintThis = true;
            }
        }

        // Each child is tested against the dirty region on its own, so a clean parent can still
        // have dirty children repainted.
        if (aview.hasChildNodes()) {
            for (SceneNode node : aview.getChildrenArray())
                doRender((AbstractSceneNode)node);
        }

        // postPaint runs after all children have painted.
        if (paintThis) {
            aview.postPaint(this);
        }

        // The dirty flag is cleared even when the node was not painted, so a node outside the
        // dirty region does not carry its flag into later repaints.
        aview.setDirty(false, false);
        restoreGraphicsState();
    }

    public abstract void start(boolean emptyDirtyRegion);

    public abstract void finish();

    private void applyMatrix(Matrix m) {
        transform(m.a, m.b, m.c, m.d, m.e, m.f);
    }

    public void setStrokeAndFill(AbstractSceneNode viewItem) {        
        AbstractStyle fillStyle = RenderStyleManager.getFill(viewItem);
        fill( fillStyle );        
        stroke(RenderStyleManager.getStroke(viewItem));
    }

    public abstract void drawPath(PathSceneItem tolines);

    public abstract void addClip(ClipPathSceneItem clippath);

    public abstract void drawEllipse(EllipseSceneItem ellipseSceneItem);

    public abstract void drawRect(RectSceneItem rectSceneItem);

    public abstract void drawLine(LineSceneItem lineSceneItem);

    public abstract void drawText(TextSceneItem textSceneItem);

    public abstract void drawTextPath(TextPathSceneItem textPathSceneItem, Selector element);

    public abstract void drawCircle(CircleSceneItem circleSceneItem);

    public abstract void push();

    public abstract void pop(double endX);

    public abstract void drawImage(ImageSceneItem imageSceneItem);

    public abstract void fill(AbstractStyle fill);

    public abstract void stroke(StrokeStyle stroke);

    public abstract void transform(double a, double b, double c, double d, double e,
            double f);

    public abstract void saveGraphicsState();

    public abstract void restoreGraphicsState();

    public abstract void addRectClip(RaveRect clip);

    public abstract void clearRect(RaveRect clip);

    public abstract void shapeRendering(String shapeRendering);
}
