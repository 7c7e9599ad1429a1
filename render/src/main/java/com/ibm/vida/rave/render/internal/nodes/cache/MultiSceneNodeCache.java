/*
 * Maps a class name to a list of nodes. The base add creates an empty list the first time a name
 * is seen, and this add appends the node to it. Remove deletes the first occurrence of the node
 * but keeps the list, even when it becomes empty.
 */
package com.ibm.vida.rave.render.internal.nodes.cache;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.scene.SceneNode;

import java.util.List;

public final class MultiSceneNodeCache extends SceneNodeCache<ArrayEx<SceneNode>> {

  public MultiSceneNodeCache() {
    factory = new SceneNodeCacheFactory<ArrayEx<SceneNode>>() {
      @Override
      public ArrayEx<SceneNode> create(SceneNode node) {
        return new ArrayEx<SceneNode>();
      }
    };
  }

  @Override
  protected ArrayEx<SceneNode> add(String className, SceneNode node) {
    ArrayEx<SceneNode> container = super.add(className, node);
    // The base add returns null for a null name, so this check keeps the append from dereferencing
    // null.
    if (className != null) {
      container.add(node);
    }
    return container;
  }

  @Override
  protected void remove(String className, SceneNode node) {
    List<SceneNode> list = get(className);
    if (list != null) {
      // indexOf finds the first equal entry, so a node added twice needs two removals.
      int index = list.indexOf(node);
      if (index >= 0) {
        list.remove(index);
      }
    }
  }
}
