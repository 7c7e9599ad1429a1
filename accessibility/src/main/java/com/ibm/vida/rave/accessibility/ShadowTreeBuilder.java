package com.ibm.vida.rave.accessibility;

import com.ibm.vida.rave.core.behavior.FocusEventHandler;
import com.ibm.vida.rave.core.scene.SceneNode;

/**
 * The ShadowTreeBuilder interface.
 *
 * @remarks
 * The interface for implementing the Shadow Tree Builder.<br/>
 * The Shadow Tree Builder is a builder for building the shadow tree for different platforms.
 */
public interface ShadowTreeBuilder {

    /** @remarks
     * Appends a node to a parent node.
     *
     * @param parent The parent node.
     * @param node The node need to append.
     */
    void onAppend(SceneNode parent, SceneNode node);

    /** @remarks
     * Inserts a node as a child node of a parent node before another child node.
     *
     * @param parent The parent node.
     * @param node The node need to insert.
     * @param before The node that `node` will be inserted before.
     */
    void onInsert(SceneNode parent, SceneNode node, SceneNode before);

    /** @remarks
     * Removes a node from the parent node.
     *
     * @param parent The parent node.
     * @param node The node need to be removed.
     * @param index The index of the node in the parent node.
     */
    void onRemove(SceneNode parent, SceneNode node, int index);

    /** @remarks
     * Updates the properties of a node.
     *
     * @param node The node.
     */
    void onChange(SceneNode node);

    /** @remarks
     * Sets up the builder.
     *
     * @param node The target node.
     * @param focusEventHandler The FocusEventHandler.
     */
    void setUp(SceneNode node, FocusEventHandler focusEventHandler);

    /** @remarks
     * Tears down the builder.
     *
     * @param node The target node.
     */
    void tearDown(SceneNode node);

    /** @remarks
     * Focuses the node.
     *
     * @param node The target node.
     */
    void focus(SceneNode node);
}
