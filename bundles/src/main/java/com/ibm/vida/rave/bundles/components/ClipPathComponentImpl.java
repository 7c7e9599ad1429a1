/*
 * Maintains one SVG clipPath element with a fixed id that holds either a rect or, when a path
 * string is set, a path. Containers point at it through their clip-path attribute; set clipRect or
 * clipPath before execute, then applyTo references the clip by its #id url.
 */
package com.ibm.vida.rave.bundles.components;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.Selector;

public class ClipPathComponentImpl extends BundleComponentImpl<ClipPathComponentImpl> {

	final String _id;
	
	RectStruct _clipRect = new RectStruct(0, 0, 100, 100);
	String _clipPath = null;
	
	public ClipPathComponentImpl(String id){
		_id = id;
	}
	
	@Override
	public String type() {
		return "ClipPathComponent";
	}
	
	public final ClipPathComponentImpl clipRect(RectStruct rect){
		// Copies the values so later changes to the passed rectangle do not move the clip.
		_clipRect = new RectStruct(rect.x, rect.y, rect.width, rect.height);
		
		return this;
	}
	
	public final ClipPathComponentImpl clipPath(String path){
		_clipPath = path;
		
		return this;
	}
	
	public final ClipPathComponentImpl applyTo(Selector container){
		
		container.attr("clip-path", "url(" + url() + ")");
		
		return this;
	}
	
	public final ClipPathComponentImpl removeFrom(Selector container){
		
		container.attr("clip-path", null);
		
		return this;
	}
	
	public final String id(){
		return _id;
	}
	
	public final String url(){
		return "#"+_id;
	}
	
	@Override
	protected void execute(Selector selector) {
		
		
		// Binding a single datum means enter creates the clipPath only on the first run; later
		// runs reuse it.
		Selector clipPathG = selector.selectAll("#"+_id).data(new Object[]{0});
		
		clipPathG.enter().append("clipPath").attr("id", _id).append(_clipPath != null ? "path" : "rect");
		
		// swap the clip shape when switching between path and rect
		if(!clipPathG.select(_clipPath != null ? "rect" : "path").remove().empty())
		{
			// The removed shape is replaced by the one now wanted, so the clipPath does not keep
			// the old shape.
			clipPathG.append(_clipPath != null ? "path" : "rect");
		}
		
		if(_clipPath != null){
			Rave.transition((Selection) clipPathG.select("path")).attr("d", _clipPath);
		}
		else{
			Rave.transition((Selection) clipPathG.select("rect"))
				.attr("x", _clipRect.x)
				.attr("y", _clipRect.y)
				.attr("width", _clipRect.width)
				.attr("height", _clipRect.height);
		}
	}
	
}
