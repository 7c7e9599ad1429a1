/*
 * Exposes a hierarchy node's data as a bundle datum. Both accessors read the public node field,
 * which must be set before they are called, and the list form wraps the data in a new one-element
 * list on each call.
 */
package com.ibm.vida.rave.bundles.data;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.layout.hierarchy.HierarchyNode;
import com.ibm.vida.rave.library.framework.internal.BundleDatum;

import java.util.List;

public class HierarchyBundleDatum<T extends HierarchyNode<T>> implements BundleDatum {
    public T _hierarchyNode;

    public Object originalData() {
        return _hierarchyNode.data;
    }
 
    public List<Object> originalDataList() {
        ArrayEx<Object> list = new ArrayEx<Object>();
        list.add(_hierarchyNode.data);
        return list;
    }
}
