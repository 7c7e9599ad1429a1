/*
 * Wraps a force-layout node as a bundle datum. It exposes the node's data as the original row and
 * its layout position through x and y. Those read the node on every call, so they follow the
 * layout as it updates.
 */
package com.ibm.vida.rave.bundles.data;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.layout.force.ForceNode;
import com.ibm.vida.rave.library.framework.internal.BundleDatum;

import java.util.List;

public class NetworkNodeDatum implements BundleDatum {

    private ForceNode forceNode;

    public Object originalData() {
        return forceNode.data;
    }

    public List<Object> originalDataList() {
        ArrayEx<Object> list = new ArrayEx<Object>();
        list.add(forceNode.data);

        return list;
    }                                                                 

    public NetworkNodeDatum(ForceNode f) {
        this.forceNode = f;
        // The connected node list starts empty and is filled by the code that builds the network.
        this.connectedNodes = new ArrayEx<NetworkNodeDatum>();
    }

    public List<NetworkNodeDatum> connectedNodes;

    public double x() { return forceNode.x; }

    public double y() { return forceNode.y; }

}
