/*
 * Tracks at most one focused scene node. Changes of focus are announced by dispatching raveblur to
 * the node losing focus and ravefocus to the node gaining it. focused(node) only records the node,
 * while the fire methods both update the record and dispatch events.
 */
package com.ibm.vida.rave.core.behavior;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.vida.rave.core.event.UIEvent;
import com.ibm.vida.rave.core.scene.SceneNode;

/**
 * Provides tracking of focused nodes for a UI
 */
public final class FocusEventHandler {
    
    @InlineStringConstant
    public static final String FOCUS_EVENT_TYPE = "ravefocus";
    
    @InlineStringConstant
    public static final String BLUR_EVENT_TYPE = "raveblur";
    
    private SceneNode focusedNode;
    
    public FocusEventHandler() {
        
    }
    
    /**
     * Get the currently focused node
     * @return The focused node
     */
    public SceneNode focused() {
        return this.focusedNode;
    }
    
    public void focused(SceneNode node) {
        this.focusedNode = node;
    }
    
    /**
     * Returns false whenever nothing is focused, including for a null node.
     */
    public boolean isFocused(SceneNode node) {
        return this.focusedNode != null ? this.focusedNode == node : false;
    }
    
    /**
     * Refocusing the current node does nothing. Otherwise the old node is blurred before the new
     * one is focused, so listeners see the blur first.
     */
    public void fireFocus(SceneNode node) {
        if (!isFocused(node)) {
            if (this.focusedNode != null) {
                this.focusedNode.dispatchEvent(createEvent(BLUR_EVENT_TYPE));
            }
            this.focusedNode = node;
            node.dispatchEvent(createEvent(FOCUS_EVENT_TYPE));
        }
    }
    
    /**
     * Only the currently focused node can be blurred. Any other node is ignored, and focus is left
     * unchanged.
     */
    public void fireBlur(SceneNode node) {
        if (isFocused(node)) {
            this.focusedNode = null;
            node.dispatchEvent(createEvent(BLUR_EVENT_TYPE));
        }
    }
    
    private static final UIEvent createEvent(String type) {
        return new UIEvent(type, true, false);
    }

}
