/*
 * Gives access to a list of Tween objects that animate SceneNode values.
 */
package com.ibm.vida.rave.core.transition;

import com.ibm.vida.rave.core.scene.SceneNode;

import java.util.List;

public interface ITransitionInfo {
	public List<Tween<SceneNode>> getTweens();
}
