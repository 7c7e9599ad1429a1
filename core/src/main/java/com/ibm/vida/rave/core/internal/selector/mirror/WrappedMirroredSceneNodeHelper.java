/*
 * Schedules a timer callback through MirroredSceneNodeUtils.wrapTimer that mirrors a node
 * horizontally across its own bounding box. On the first run it saves the node's transform
 * attribute and style as properties, with "" when absent. Every run first restores those saved
 * values. Unwrappable or unmirrored nodes keep them. Mirrored nodes get a new transform attribute
 * that reflects the node. The raw-node flag is set for the whole callback and cleared at its end.
 */
package com.ibm.vida.rave.core.internal.selector.mirror;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.vida.rave.core.geom.RaveRect;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.internal.css.CSSTransformParser;
import com.ibm.vida.rave.core.nativeImpl.timer.TimerEvent;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.transform.Matrix;
import com.ibm.vida.rave.core.transform.MatrixUtil;

public class WrappedMirroredSceneNodeHelper {

    @InlineStringConstant private static final String TRANSFORM = "transform";

    protected static void update(final SceneNode node) {

        MirroredSceneNodeUtils.wrapTimer(new TimerEvent() {

            public boolean run(double elapsed) {
                MirrorUtil.setRawNode(node, true);
                String originalTransform = getOriginalTransformAttribute(node);
                if (originalTransform == null) {
                    //first time through, save off original transform
                    originalTransform = storeOriginalTransformAttr(node);
                }
                // An empty saved value means the node had no transform, so the attribute is
                // removed instead of being set to "".
                if (originalTransform.equals("")) {
                    node.removeAttribute(TRANSFORM);
                } else {
                    node.setAttribute(TRANSFORM, originalTransform);
                }

                originalTransform = getOriginalStyleTransform(node);
                if (originalTransform == null) {
                    //first time through, save off original transform
                    originalTransform = storeOriginalStyleTransform(node);
                }
                if (originalTransform.equals("")) {
                    node.removeStyle(TRANSFORM);
                } else {
                    node.setStyle(TRANSFORM, originalTransform, "");
                }

                // Nodes that are not wrappable or not mirrored end with their saved transforms,
                // which undoes any earlier mirror.
                if (!MirrorUtil.isWrappableNode(node) || !MirrorUtil.isMirrored(node)) {
                    String orig = getOriginalTransformAttribute(node);
                    if (orig != null && orig.length() > 0) {
                        node.setAttribute(TRANSFORM, orig);
                    } else {
                        node.removeAttribute(TRANSFORM);
                    }

                    orig = getOriginalStyleTransform(node);
                    if (orig != null && orig.length() > 0) {
                        node.setStyle(TRANSFORM, orig);
                    }
                } else {

                    // Any Throwable in the mirror block is discarded, so the raw flag is still
                    // cleared and the callback returns true.
                    try {
                        RaveRect rect = node.getBBox();
                        RectStruct bb = new RectStruct(rect.x, rect.y, rect.width, rect.height);

                        // Reflection offset: with bbox x = 10 and width = 40, tx = 60. After the
                        // translate and the scale by -1, local x maps to 60 - x, so the left edge
                        // 10 goes to 50 and the right edge 50 goes to 10.
                        double tx = bb.width + 2 * bb.x;
                        //remove node transforms
                        Matrix transform = CSSTransformParser.parse("matrix(1,0,0,1,0,0)");
                        Matrix existing = null;
                        Matrix attr = null;
                        Matrix style = CSSTransformParser.parse((String)node.getComputedStyle(TRANSFORM));
                        if (style != null) {
                            existing = style;
                            node.removeStyle(TRANSFORM);
                        }
                        String orig = (String)node.getAttribute(TRANSFORM);
                        if (orig != null) {
                            Matrix t = CSSTransformParser.parse(orig);
                            if (t != null) {
                                attr = t;
                                node.removeAttribute(TRANSFORM);
                            }
                        }
                        // A computed style transform is preferred over the attribute. Both are
                        // removed from the node, so the mirrored matrix set below is the only
                        // transform left.
                        if (existing != null) {
                            transform = existing;
                        } else if (attr != null) {
                            transform = attr;
                        }
                        //do wrapped mirror
                        transform = transform.translate(tx, 0);
                        transform = transform.scaleNonUniform(-1, 1);
                        String m = MatrixUtil.matrixToString(transform);
                        node.setAttribute(TRANSFORM, m);

                    } catch (Throwable t) {
                    }
                }
                MirrorUtil.setRawNode(node, false);
                return true;
            }
        });
    }

    /**
     * Null from the getter means "not yet stored", while the stored "" means "no original". This
     * lets the first run happen only once per node.
     */
    private static String storeOriginalStyleTransform(SceneNode node) {
        Object style = node.getStyle(TRANSFORM);
        String v = style != null ? (String)style : "";
        node.setProperty("__rave-original-style__", v);
        return v;
    }

    private static String getOriginalStyleTransform(SceneNode node) {
        return (String)node.getProperty("__rave-original-style__");
    }

    /**
     * Works the same way as the style version, but for the transform attribute, under its own
     * property key.
     */
    private static String storeOriginalTransformAttr(SceneNode node) {
        Object style = node.getAttribute(TRANSFORM);
        String v = style != null ? (String)style : "";
        node.setProperty("__rave-original-transform__", v);
        return v;
    }

    private static String getOriginalTransformAttribute(SceneNode node) {
        return (String)node.getProperty("__rave-original-transform__");
    }
}
