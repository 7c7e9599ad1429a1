/*
 * Draws data of type T into the given scene node, possibly throwing PositionTypeError or
 * DecorationError.
 */
package com.ibm.vida.vizbundles.common.rendering.decorations;

import com.ibm.vida.rave.core.scene.SceneNode;

public interface IRenderer<T> {

    void render(SceneNode _renderGroup, T _data) throws PositionTypeError, DecorationError;
}
