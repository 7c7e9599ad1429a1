package com.ibm.vida.rave.navigation.internal;

import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selector;

/**
 * This class is responsible for managing focus within an scene based on key
 * inputs.
 * 
 */
public interface Keyboard extends RunFunction<Object> {
        /**
         * Binds key handling to the given selection.
         */
        public void bind(Selector selector);
}
