/*
 * Keeps a lookup from id strings to nodes current by reacting to scene notifications in
 * afterUpdate, and answers id and class queries from its caches. Both queries keep only cached
 * nodes that lie inside the subtree of the given root, found by walking parent links. A cached
 * node elsewhere in the scene is therefore not returned. The id cache holds one node per id
 * string, and the class cache holds a list of nodes per class name.
 */
package com.ibm.vida.rave.render.internal.nodes.cache;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.render.internal.nodes.AbstractSceneNode;
import com.ibm.vida.rave.render.internal.query.SceneNodeNotificationListener;

import java.util.List;

public class SceneNodeCacheManager implements SceneNodeNotificationListener {

  /**
   * Attribute key that afterUpdate compares against to recognise id changes.
   */
  @InlineStringConstant
  private final static String ID = "id";

  private final SingleSceneNodeCache idCache = new SingleSceneNodeCache();
  private final MultiSceneNodeCache classCache = new MultiSceneNodeCache();

  /**
   * Returns null for any cacheId other than SceneNodeCacheType.ID, when nothing is cached under
   * idString, or when the cached node lies outside root's subtree.
   */
  public SceneNode matchId(int cacheId, String idString, SceneNode root) {
    switch (cacheId) {
      case SceneNodeCacheType.ID:
        SceneNode cachedNode = idCache.get(idString);
        if (isDescendant(cachedNode, root)) {
          return cachedNode;
        }
        break;
      default:
        break;
    }
    return null;
  }

  /**
   * Inclusive check: a node counts as its own descendant, and a null node counts as nobody's. It
   * walks up parent links until it meets root or runs out of parents.
   */
  private boolean isDescendant(SceneNode toCheck, SceneNode root) {
    SceneNode pn = toCheck;
    if (pn != null) {
      do {
        if (pn == root) {
          return true;
        }
      } while ((pn = pn.getParentNode()) != null);
    }

    return false;
  }

  /**
   * Returns null rather than an empty list when cacheId is not CLASS or when no cached node lies
   * under root. Matches keep the order of the cached list.
   */
  public List<SceneNode> matchClass(int cacheId, String clsName, SceneNode root) {
    ArrayEx<SceneNode> results = null;

    switch (cacheId) {
      case SceneNodeCacheType.CLASS:

        ArrayEx<SceneNode> cached = classCache.get(clsName);
        if (cached != null) {
          for (SceneNode sn : cached) {
            if (isDescendant(sn, root)) {
              if (results == null) {
                results = new ArrayEx<SceneNode>();
              }
              results.add(sn);
            }
          }
        }

        break;
      default:
        break;
    }

    return results;
  }

  /**
   * A null id is skipped, but with includeChildren the descendants are still visited, so a node
   * without an id still exposes its children's ids. The cache keeps the first node stored under a
   * key, so a second node with the same id string does not replace it.
   */
  private void addToIDCache(SceneNode node, Object id, boolean includeChildren) {
    if (id != null) {
      idCache.add(ObjectConverter.toString(id), node);
    }
    if (includeChildren && node.hasChildNodes()) {
      for (SceneNode n : node.getChildNodes()) {
        // Every child must be an AbstractSceneNode, otherwise the cast throws ClassCastException.
        AbstractSceneNode sceneNode = (AbstractSceneNode) n; // cast to access id

        addToIDCache(n, sceneNode.getId(), true);
      }
    }
  }

  /**
   * Removes the entry for the id string whichever node it points to, because the cache's remove
   * ignores the node argument. With includeChildren it also clears every descendant's id.
   */
  private void removeFromIdCache(SceneNode node, Object id, boolean includeChildren) {
    idCache.remove(ObjectConverter.toString(id), node);
    if (includeChildren && node.hasChildNodes()) {
      for (SceneNode n : node.getChildNodes()) {
        AbstractSceneNode sceneNode = (AbstractSceneNode) n; // cast to access id

        removeFromIdCache(n, sceneNode.getId(), true);
      }
    }
  }

  @Override
  public void afterUpdate(int nodeType, int eventType, String key, Object newValue, Object oldValue, AbstractSceneNode node) {
    switch (nodeType) {
      // With key equal to ID and eventType 2000, the old mapping is dropped before the new one is
      // added. A null newValue leaves the node out of the cache.
      case 1000:
        if ((eventType == 2000) && (key != null) && key.equals(ID)) {
          if (oldValue != null) {
            // remove old id from cache
            removeFromIdCache(node, oldValue, false);
          }
          // add new id to cache
          addToIDCache(node, newValue, false);
        }
        break;
      case 1001:
        if (eventType == 2000) {
          if ((key != null) && key.equals(ID)) {
            // add new id to cache
            addToIDCache(node, newValue, false);
          }
        } else if (eventType == 2001) {
          // NOP
        } else if (eventType == 3000) {
          // Adds the node and its whole subtree. The guard skips leaf nodes without an id, which
          // would add nothing.
          Object id = node.getId();
          if (id != null || node.hasChildNodes()) {
            addToIDCache(node, id, true);
          }
        }
        break;
      case 1002:
        if (eventType == 2000) {
          if ((key != null) && key.equals(ID)) {
            // remove old id from cache
            removeFromIdCache(node, oldValue, false);
          }
        } else if (eventType == 2001) {
          // NOP
        } else if (eventType == 3000) {
          // The node's current id and every descendant's id are removed, even when this id is
          // null.
          Object id = node.getId();

          // remove from id cache and all descendants
          removeFromIdCache(node, id, true);
        }
        break;
    }
  }
}
