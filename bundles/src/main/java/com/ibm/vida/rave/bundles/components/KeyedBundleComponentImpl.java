package com.ibm.vida.rave.bundles.components;

import com.ibm.vida.rave.core.functions.SingleValueFunction;
import com.ibm.vida.rave.core.selector.ValueFunction;

/**
 * A class allowing the specification of a key function for a BundleComponent. The key function is used to create the mark's
 * data keys.
 */
public abstract class KeyedBundleComponentImpl<T extends KeyedBundleComponentImpl<T>> extends BundleComponentImpl<T> {

  private SingleValueFunction<Object, Object> keyFunction = null;

  /**
   * Set the key function. Use null to clear the key function. The key function is used to produce the keys used for the items in
   * the result mark.
   * 
   * @param f - the new key function or null to clear
   * @return this
   */
  public T key(SingleValueFunction<Object, Object> f) {
    keyFunction = f;
    // The unchecked cast relies on T being the concrete subclass.
    return (T)this;
  }

  /**
   * Returns null when no key is set. Otherwise it wraps the one-argument key in a ValueFunction
   * that ignores ctx, index and group.
   */
  public ValueFunction<Object, Object> getKey() {
    if (keyFunction == null) {
      return null;
    }

    final KeyedBundleComponentImpl<T> self = this;

    // The wrapper reads keyFunction on every call, so a later key() call changes what it returns.
    return new ValueFunction<Object, Object>() {
      public Object getValue(Object ctx, Object input, int index, int group) {
        return self.keyFunction.getValue(input);
      }
    };
  }

}
