/*
 * Wraps a force-layout link as a bundle datum and exposes the link's data as the original row.
 * source and target are separate public fields that are not taken from the link. Each call to
 * originalDataList builds a new one-element list.
 */
package com.ibm.vida.rave.bundles.data;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.layout.force.ForceLink;
import com.ibm.vida.rave.core.layout.force.ForceNode;
import com.ibm.vida.rave.library.framework.internal.BundleDatum;

import java.util.List;

public class NetworkLinkDatum implements BundleDatum {

    public ForceLink _forceLink;

    public Object originalData() {
        return _forceLink.data;
    }

    public List<Object> originalDataList() {
        ArrayEx<Object> list = new ArrayEx<Object>();
        list.add(_forceLink.data);
        return list;
    }

    public ForceNode source;
    public ForceNode target;

}
