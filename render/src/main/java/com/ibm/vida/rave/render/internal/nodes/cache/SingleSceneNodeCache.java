/*
 * Maps each key to one node. The first node added under a key stays until the key is removed.
 */
package com.ibm.vida.rave.render.internal.nodes.cache;

import com.ibm.vida.rave.core.scene.SceneNode;

public final class SingleSceneNodeCache extends SceneNodeCache<SceneNode> {

  public SingleSceneNodeCache() {
    factory = new SceneNodeCacheFactory<SceneNode>() {
      @Override
      public SceneNode create(SceneNode sn) {
        return sn;
      }
    };
  }
}
