/*
 * Singleton helpers that forward CSS size parsing to CSSUtil and read a scene node's bounding box
 * with fallbacks.
 */
package com.ibm.vida.rave.core.util;

import com.ibm.rave.codegenerator.annotations.SwiftMethodOverload;
import com.ibm.vida.rave.core.css.CSSSize;
import com.ibm.vida.rave.core.geom.RaveRect;
import com.ibm.vida.rave.core.internal.css.CSSUtil;
import com.ibm.vida.rave.core.scene.SceneNode;

public class RaveUtil {

	private static final RaveUtil INSTANCE = new RaveUtil();

	public static final RaveUtil getInstance() {
		return INSTANCE;
	}
	
	private RaveUtil() { }
	
	@SwiftMethodOverload(skipOverloads="Bool")
	public final CSSSize parseCSSSize(Object o) {
		return CSSUtil.parseSize(o);
	}
	
	/**
	 * A null node yields null, while any Throwable from getBBox, errors included, yields a zero
	 * rect at the origin, so callers must handle both.
	 */
	public RaveRect getBBox(SceneNode sceneNode){
		RaveRect rtn = null;
		try{
			if(sceneNode!=null){
				rtn = sceneNode.getBBox();
			}
		}catch(Throwable th){
			rtn = new RaveRect(0,0,0,0);
		}
		return rtn;
	}
}
