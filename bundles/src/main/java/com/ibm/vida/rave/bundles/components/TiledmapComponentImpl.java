/*
 * Wraps a native tiled-map subcomponent that the constructor creates. `setup` stores the context
 * and passes its node to that subcomponent. `execute` clears the group, draws the map, then
 * applies the "tiledmap.style" property. `execute` reads `_context`, so `setup` has to be called
 * first.
 */
package com.ibm.vida.rave.bundles.components;

import com.ibm.vida.rave.bundles.component.TiledmapComponent;
import com.ibm.vida.rave.bundles.nativeImpl.components.TiledmapNativeSubComponentImpl;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.library.framework.internal.BundleContext;

public class TiledmapComponentImpl extends BundleComponentImpl<TiledmapComponentImpl> implements
TiledmapComponent{

	TiledmapNativeSubComponentImpl comp = null;
	private BundleContext _context = null;
	
	public TiledmapComponentImpl(){
		super();
		comp = new TiledmapNativeSubComponentImpl();
	}
	
	@Override
	public String type() {
		return "TiledmapComponent";
	}

	@Override
	protected void execute(Selector g) {
		preExecute();
		g.selectAll("*").remove();
		comp.draw(g);
		comp.mapStyle((String) _context.getPropertyValue("tiledmap.style"));
	}
	
	public void setup(BundleContext context) {
         _context = context;
         comp.setup(context.node);
    }
	
}
