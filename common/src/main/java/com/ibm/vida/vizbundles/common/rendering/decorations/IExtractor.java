/*
 * Turns a node of type T1 into a T2, given a notify handler.
 */
package com.ibm.vida.vizbundles.common.rendering.decorations;

@FunctionalInterface
public interface IExtractor<T1, T2> {

    T2 extract(T1 _node, INotifyHandler _warnings);
}
