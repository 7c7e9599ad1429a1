/*
 * Highlight operation that reuses the SetAttributes transition, with a default of a 2px stroke
 * drawn in each node's computed fill darkened by 0.3.
 */
package com.ibm.vida.rave.library.action.internal;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.ValueFunction;

public class HighlightOperation extends SetAttributes {
	
    HighlightOperation() {
        // Evaluated per node, so each highlighted shape gets a stroke derived from its own fill.
        primaryStyleDefault.put("stroke", new ValueFunction<SceneNode,Object>() {
			@Override
			public Object getValue(SceneNode context, Object datum,int index, int groupIndex) {
				return Rave.rgb(context.getComputedStyle("fill")).darker(.3);
			}
			});
		primaryStyleDefault.put("stroke-width", "2px");
    }

}
