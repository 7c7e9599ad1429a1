package com.ibm.vida.rave.render.internal.nodes.cache;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.rave.codegenerator.annotations.SwiftClosure;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.scene.SceneNode;

import java.util.List;

/**
 * Subclasses must set factory in their constructor, because add calls it when a key is first seen.
 */
public abstract class SceneNodeCache<V> {

  private final OMap<String, V> cache = new OMap<String, V>();
  /**
   * Always true, so every operation runs as long as its key is non-null.
   */
  private final boolean _isReady = true;
  protected SceneNodeCacheFactory<V> factory;

  SceneNodeCache() {
  }

  protected boolean isReady() {
    return _isReady;
  }

  /**
   * Add a key to the cache. If the key has been previously cached (associated to any node), this method will return the same object previously created.
   * 
   * @param key
   *          key to cache
   * 
   * @return cached value if the key was previously cached, otherwise the value associated
   */
  protected V add(String key, SceneNode node) {
    V container = null;

    if (isReady() && key != null) {
      container = get(key);
      // if nothing was previously cached for the key
      if (container == null) {
        container = factory.create(node);
        cache.put(key, container);
      }
    }

    return container;
  }

  /**
   * This returns the array of keys rather than the cached values, or null if keys is null.
   */
  protected Object[] addMany(List<String> keys, SceneNode node) {
    Object[] setValues = null;

    if (isReady() && keys != null) {
      setValues = keys.toArray();

      for (Object k : setValues) {
        add((String) k, node);
      }
    }

    return setValues;
  }

  protected V get(String key) {
    V container = null;

    if (isReady() && key != null) {
      container = cache.get(key);
    }

    return container;
  }

  /**
   * Remove a key from the cache.
   * 
   * @param key
   *          key to remove
   */
  protected void remove(String key, SceneNode node) {
    if (isReady() && key != null) {
      cache.remove(key);
    }
  }

  /**
   * Each key goes through the overridable single-key remove, so subclasses see every key.
   */
  protected void remove(List<String> keys, SceneNode node) {
    if (isReady() && keys != null) {
      Object[] setValues = keys.toArray();

      for (Object k : setValues) {
        remove((String) k, node);
      }
    }
  }
  
  @FunctionClass("create")
  @SwiftClosure("create")
  interface SceneNodeCacheFactory<V> {
    V create(SceneNode node);
  }
}
