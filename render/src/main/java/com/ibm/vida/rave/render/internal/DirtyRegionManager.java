/*
 * Tracks the area that needs repainting. Nodes passed to add are recorded, and their transformed
 * bounds are unioned into one dirty rectangle; the bounds are cached on each node under a property
 * key. getClip and intersects lazily recompute bounds for every recorded node, grow the union by
 * EXPAND on each side, round it outward, clamp it at zero and cache the result. While globally
 * dirty, add does nothing, getClip returns null and intersects returns true for every node. clear
 * must be called to start tracking, and forceRedraw drops the recorded nodes' caches and returns
 * to the globally dirty state.
 */
package com.ibm.vida.rave.render.internal;

import com.ibm.vida.rave.core.geom.RaveRect;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.transform.MatrixUtil;
import com.ibm.vida.rave.render.internal.nodes.AbstractSceneNode;

import java.util.ArrayList;
import java.util.List;

public final class DirtyRegionManager {

    private Rect dirtyRegion;

    private static final String DIRTY_CACHE = "__drc__";

    /**
     * Starts true, so nothing is tracked until clear is called.
     */
    private boolean globalDirty = true;

    /**
     * Nodes whose bounds are recomputed on the next normalize; the list is emptied afterwards.
     */
    private final List<AbstractSceneNode> dirtyNodes = new ArrayList<AbstractSceneNode>();

    /**
     * Expanded copy of dirtyRegion, reset to null whenever the union grows so it is rebuilt on the
     * next query.
     */
    private Rect normalizedRegion;

    public final static int EXPAND = 2;

    public boolean isGloballyDirty() {
        return globalDirty;
    }

    public void add(final AbstractSceneNode node) {
        if (!globalDirty) {
            dirtyNodes.add(node);
            // Uses the bounds cached from an earlier computation if present, so the union can
            // include the node's previously cached area; normalize later adds freshly computed
            // bounds.
            addBounds(node, (RectStruct) node.getProperty(DIRTY_CACHE));
        }
    }

    /**
     * With a null cache, fresh bounds are computed (and cached on the node); x, y, width and
     * height are turned into edges before the union.
     */
    private void addBounds(final AbstractSceneNode node, final RectStruct cache) {

        double left, right, top, bottom;
        if (cache == null) {
            final RectStruct r = computeBounds(node);
            left = r.x;
            right = r.x + r.width;
            top = r.y;
            bottom = r.y + r.height;
        } else {
            left = cache.x;
            right = cache.x + cache.width;
            top = cache.y;
            bottom = cache.y + cache.height;
        }

        if (!globalDirty) {
            normalizedRegion = null;
            if (dirtyRegion == null) {
                dirtyRegion = new Rect(left, right, top, bottom);
            } else {
                dirtyRegion.left = Math.min(dirtyRegion.left, left);
                dirtyRegion.top = Math.min(dirtyRegion.top, top);
                dirtyRegion.bottom = Math.max(dirtyRegion.bottom, bottom);
                dirtyRegion.right = Math.max(dirtyRegion.right, right);
            }
        }
    }

    private RectStruct getDirtyBounds(final AbstractSceneNode node) {
        RectStruct r = (RectStruct) node.getProperty(DIRTY_CACHE);
        if (r == null) {
            r = computeBounds(node);
        }
        return r;
    }

    private RectStruct computeBounds(final AbstractSceneNode node) {
        final RaveRect bBox = node.getBoundingClientRectBBox();

        double left = bBox.x;
        double top = bBox.y;
        double right = bBox.x + bBox.width;
        double bottom = bBox.y + bBox.height;

        // A positive computed size at index 31 grows each side by 0.75 times it; for example, 4
        // grows each side by 3 before the transform.
        final double strokeWidth = node.getComputedSizePx(31);
        if (strokeWidth > 0) {
            final double expand = 1.5 * strokeWidth / 2.0;
            left -= expand;
            top -= expand;
            right += expand;
            bottom += expand;
        }

        // Maps the local box through the node's CTM, then caches the result so later lookups skip
        // the computation.
        final RectStruct r = MatrixUtil.transformBounds(new RectStruct(left, top, right - left, bottom
                - top), node.getCTM());

		node.setProperty(DIRTY_CACHE, r);

        return r;
    }

    public void clear() {
        dirtyRegion = null;
        normalizedRegion = null;
        globalDirty = false;
        dirtyNodes.clear();
    }

    public void forceRedraw() {
        for (final AbstractSceneNode node : dirtyNodes) {
            node.removeProperty(DIRTY_CACHE);
        }

        clear();

        globalDirty = true;
    }

    /**
     * For example, left 10.4 and right 20.2 become floor(8.4)=8 and ceil(22.2)=23, while a left of
     * 1 gives floor(-1), which is clamped to 0.
     */
    private void normalize() {

        for (final AbstractSceneNode node : dirtyNodes) {
            addBounds(node, null);
        }

        dirtyNodes.clear();

        // compute and cache the normalized region
        normalizedRegion = new Rect(Math.max(0, Math.floor(dirtyRegion.left - EXPAND)), Math
                .max(0, Math.ceil(dirtyRegion.right + EXPAND)), Math.max(0,
                        Math.floor(dirtyRegion.top - EXPAND)), Math.max(0,
                                Math.ceil(dirtyRegion.bottom + EXPAND)));
    }

    public RaveRect getClip() {
        if (dirtyRegion != null) {
            if (normalizedRegion == null) {
                normalize();
            }

            return new RaveRect(normalizedRegion.left, normalizedRegion.top, normalizedRegion.right
                    - normalizedRegion.left, normalizedRegion.bottom - normalizedRegion.top);
        }
        return null;
    }

    /**
     * Overlap is tested on edges; boxes that only touch an edge count as not intersecting because
     * of the >= and <= checks.
     */
    public boolean intersects(final AbstractSceneNode node) {
        if (dirtyRegion != null) {

            if (normalizedRegion == null) {
                normalize();
            }

            // Dirty nodes were just refreshed by normalize, so their cached bounds are current;
            // other nodes use any earlier cache or compute one.
            final RectStruct r = getDirtyBounds(node);

            if (r.x >= normalizedRegion.right || r.y >= normalizedRegion.bottom
                    || r.y + r.height <= normalizedRegion.top
                    || r.x + r.width <= normalizedRegion.left) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stores edges, and the constructor takes them as left, right, top, bottom, not as x, y,
     * width, height.
     */
    private static class Rect {
        double left, right, top, bottom;

        Rect(final double left, final double right, final double top, final double bottom) {
            this.left = left;
            this.right = right;
            this.top = top;
            this.bottom = bottom;
        }
    }

}
