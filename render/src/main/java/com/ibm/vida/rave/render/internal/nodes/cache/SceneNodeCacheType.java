/*
 * Integer selectors passed as cacheId to matchId (ID) and matchClass (CLASS).
 */
package com.ibm.vida.rave.render.internal.nodes.cache;

public final class SceneNodeCacheType {
  public final static int ID = 1000;
  public final static int CLASS = 1001;
}
