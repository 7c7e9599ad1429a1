/*
 * Re-declares java.util.Comparator's compare method under an interface annotated as a function
 * class.
 */
package com.ibm.vida.rave.core.util;

import com.ibm.rave.codegenerator.annotations.FunctionClass;

@FunctionClass("compare")
public interface Comparator<T> extends java.util.Comparator<T>{
    @Override
    int compare(T o1, T o2);
}
