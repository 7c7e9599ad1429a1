/*
 * Keeps one shared, mutable list of root providers and finds the provider for a scene node by
 * comparing owners. Providers are added and removed explicitly, and lookups scan the list in
 * insertion order.
 */
package com.ibm.vida.rave.render.internal;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.render.internal.nodes.RootProvider;

import java.util.List;

/**
 * Keeps track of all root providers.
 */
public class RendererConfiguration {
	
	/**
	 * Single shared instance held in a public, non-final static field.
	 */
	public static RendererConfiguration INSTANCE = new RendererConfiguration();
	
    private final List<RootProvider> roots = new ArrayEx<RootProvider>();

    public List<RootProvider> getRootProviders() {
        return roots;
    }

    /**
     * @param node - scene node
     * @return the root provider whose root has the same owner as the node, or null
     */
    public RootProvider getRootProviderForNode(final SceneNode node) {
        // Owners are compared by identity, and the first matching provider in insertion order wins
        // if several share an owner.
        for (final RootProvider root : roots) {
            if (node.getOwner() == root.getRoot().getOwner()) {
                return root;
            }
        }
        return null;
    }

    public void addRootProvider(final RootProvider rootProvider) {
        roots.add(rootProvider);
    }
    
    public void removeRootProvider(final RootProvider rootProvider) {
        // indexOf matches by equals, so only the first equal entry is removed.
        final int i = roots.indexOf(rootProvider);
        if (i >= 0) {
            roots.remove(i);
        }
    }

	/**
	 * Unlike getRootProviderForNode, this compares the node itself with the root's owner, so the
	 * owner node must be passed. The index is removed after the loop ends rather than during
	 * iteration.
	 */
	public void removeRootProviderForNode(final SceneNode node) {
        boolean found = false;
        int i = -1;
        for (final RootProvider root : roots) {
            i++;
            if (node == root.getRoot().getOwner()) {
    			found = true;
            	break;
            }
        }
        if ( found ) {
        	roots.remove(i);
        }		
	}
}
