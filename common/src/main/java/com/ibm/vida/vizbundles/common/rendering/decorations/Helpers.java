/*
 * Static utility holder; the private constructor prevents instances.
 */
package com.ibm.vida.vizbundles.common.rendering.decorations;

import java.util.List;

public class Helpers {

    private Helpers() {
    };

    /**
     * True only for 0 <= index < size; for size 3 that is 0, 1 and 2.
     */
    public static boolean indexInBounds(List<Object> _arr, int _index) {
        return (_index >= 0 && _index < _arr.size()) ? true : false;
    }

}
