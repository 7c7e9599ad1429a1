package com.ibm.vida.rave.accessibility.internal.nativeImpl;

import com.ibm.vida.rave.accessibility.ShadowTreeBuilder;
import com.ibm.vida.rave.awt.internal.AWTRavePanelSceneNode;
import com.ibm.vida.rave.core.scene.SceneNode;

/**
 * The AccessibleContext
 */
public final class AccessibleContext {

    private AccessibleContext() {
    }

    public static final String DESCRIPTION_ATTR = "description";

    /**
     * Gets the accessible description of the panel if the item is a panel.
     * Gets the accessible description of the item by the attribute named as `description`.
     *
     * @param item The target node.
     * @return The accessible description of the item.
     */
    public static String getDescription(SceneNode item) {
        // Casting to Object lets the instanceof test compile however the two types relate. A panel
        // keeps its description on its AWT accessible context, not in an attribute.
        if ((Object) item instanceof AWTRavePanelSceneNode) {
            return ((AWTRavePanelSceneNode) (Object) item).getPanel().getAccessibleContext().getAccessibleDescription();
        }
        // Other nodes keep it in their owner's description attribute. The cast fails if that
        // attribute holds a non-String.
        return (String) item.getOwner().getAttribute(DESCRIPTION_ATTR);
    }

    /**
     * Sets the accessible description of the panel if the item is a panel.
     * Or sets the attribute named as `description` of the item.
     *
     * @param item The target node.
     * @param description The description value.
     */
    public static void setDescription(SceneNode item, String description) {
        if ((Object) item instanceof AWTRavePanelSceneNode) {
            ((AWTRavePanelSceneNode) (Object) item).getPanel().getAccessibleContext().setAccessibleDescription(description);
        } else {
            item.getOwner().setAttribute(DESCRIPTION_ATTR, description);
        }
    }

    /**
     * Creates no ShadowTreeBuilder.
     *
     * @return Always null.
     */
    public static ShadowTreeBuilder createShadowTreeBuilder() {
        // Callers must treat null as no builder.
        return null;
    }
}
