/*
 * Acts as the single shared entry point to the built-in layouts, and identifies itself to the
 * registry by a fixed service id.
 */
package com.ibm.vida.rave.core.layout;

import com.ibm.vida.rave.core.RegistryService;
import com.ibm.vida.rave.core.layout.chord.ChordLayout;
import com.ibm.vida.rave.core.layout.cluster.Cluster;
import com.ibm.vida.rave.core.layout.force.Force;
import com.ibm.vida.rave.core.layout.tree.Tree;
import com.ibm.vida.rave.core.layout.treemap.Treemap;

/**
 * The layouts of the rave.layout package ({@code Rave.layout}); further layouts are registered as
 * extensions by id.
 */
public final class Layout extends RegistryService {

	public static final Layout INSTANCE = new Layout();

	/**
	 * The private constructor keeps INSTANCE the only Layout.
	 */
	private Layout() {
	}

	@Override
	public String getServiceId() {
		return "Layout";
	}

	/**
	 * Each of these methods returns a new layout per call, so settings made on one layout never
	 * affect another.
	 */
	public ChordLayout chord() {
		return new ChordLayout();
	}

	public Cluster cluster() {
		return new Cluster();
	}

	public Force force() {
		return new Force();
	}

	public PackLayout pack() {
		return new PackLayout();
	}

	public PieLayout pie() {
		return new PieLayout();
	}

	public StackLayout stack() {
		return new StackLayout();
	}

	public Tree tree() {
		return new Tree();
	}

	public Treemap treemap() {
		return new Treemap();
	}
}
