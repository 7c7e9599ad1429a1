/*
 * Styles a selection of label scene nodes when invoked through run, using settings given
 * beforehand by the chained setters. It first applies the font style map. It then creates or
 * removes two drop-shadow filters in the owner's defs, marks each node with a filter attribute and
 * a _rave_drop_shadow property, and finally sets font-size and fill. All filter ids carry the
 * context id as a prefix.
 */
package com.ibm.vida.rave.bundles.utilities;

import com.ibm.vida.rave.bundles.components.FilterComponentImpl;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.CallbackFunction;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.ValueFunction;

public class LabelStyleUtil implements RunFunction<Selection<?>>{
	private OMap<String, Object> _labelFontStyle = null;
	private FilterComponentImpl _contrastLabelColorfilter;
	private FilterComponentImpl _sameLabelColorfilter;
	private ValueFunction<SceneNode, String> _labelFillColor=null;
	private ValueFunction<SceneNode, String> _labelFontSize = null;
	private boolean _labelShadow=false;
	
	//The context id from the parent that created this object, used as
	//prefix for the filter ids
	private String _contextId = null;
	
	public LabelStyleUtil(String contextId){
		_contextId = contextId;
	}
	public Object run(Selection<?> context, Object... arguments) {
		if(context.empty()){
			return null;
		}
		
		
		if(_labelFontStyle != null){
			//Apply font styles first since some of the filters need access to the applied fill color
			for(String stylenName : _labelFontStyle.keySet()){
				//dont apply the fill or fontsize style if it has already been set
				if(((stylenName.equals("fill") || stylenName.equals("color")) && _labelFillColor != null) || (stylenName.equals("font-size") && _labelFontSize != null) || stylenName.equals("text-shadow") && _labelShadow == true){
					continue;
				}
				
				context.style(stylenName, _labelFontStyle.get(stylenName));
			}
		}
		
		final LabelStyleUtil self = this;
		// The base colour for both shadow filters and the fallback fill is taken from the map's
		// fill entry, then its color entry, then "#000000".
		final Object defaultLabelFill= getDefaultLabelColor(_labelFontStyle);

		SceneNode owner = context.node().getOwner();  
		// For example, context id "bar_" gives "bar_contrast_label_drop_shadow".
		final String contrastFilterId = _contextId + "contrast_label_drop_shadow";
		final String filterId = _contextId + "same_label_drop_shadow";
		final Selector defs = Rave.select(owner).select("defs");
		// With the shadow on, each run rebuilds both filters: one with a shadow in the contrast
		// colour of the default fill, one with a shadow in the default fill itself. With it off,
		// filters left by an earlier run are removed.
		if(_labelShadow){
			_contrastLabelColorfilter = new FilterComponentImpl(contrastFilterId);
			_contrastLabelColorfilter.setDropshadow("1px", "1px", "0px", Rave.rgb(ColorUtil.getContrastColor(defaultLabelFill) ));
		
			_sameLabelColorfilter = new FilterComponentImpl(filterId);
			_sameLabelColorfilter.setDropshadow("1px", "1px", "0px", Rave.rgb(defaultLabelFill ));
			
			defs.call(_contrastLabelColorfilter);
			defs.call(_sameLabelColorfilter);
		}else{
			defs.selectAll("#"+filterId).remove();
			defs.selectAll("#"+contrastFilterId).remove();		
		}
		context.each(new CallbackFunction<SceneNode>(){
			public void run(SceneNode data, Object datum, int index, int groupIndex) {
				if(self._labelShadow){
					if(self._labelFillColor != null){
							double contrastRatio = ColorUtil.getContrastRatio(Rave.rgb(self._labelFillColor.getValue(data, datum, index, groupIndex)	), defaultLabelFill	);
							// A node whose own fill has a contrast ratio below 4.5 against the
							// default fill gets the contrast-coloured shadow; any other node gets
							// the same-colour shadow.
							if(contrastRatio < 4.5){
								data.setAttribute("filter","url(#"+contrastFilterId + ")");
							}else{
								data.setAttribute("filter","url(#"+filterId + ")");
							}
							data.setProperty("_rave_drop_shadow", "1px 1px 0px "+ColorUtil.getContrastColor(self._labelFillColor.getValue(data, datum, index, groupIndex)	).toString());
					}else{
						// With no per-node fill function, every node gets the contrast filter.
						data.setAttribute("filter","url(#"+contrastFilterId + ")");
						data.setProperty("_rave_drop_shadow", "1px 1px 0px "+ColorUtil.getContrastColor(defaultLabelFill).toString()+"");
					}
				}else{
					// Clearing both the property and the attribute stops a node restyled without a
					// shadow from keeping an earlier one.
					data.setProperty("_rave_drop_shadow", null);
					data.removeAttribute("filter");
				}
			}
		});
		
		if(_labelFontSize != null){
			context.style("font-size", _labelFontSize);
		}
		
		// Fill is styled last, so it overrides any fill or color already set from the map.
		if(_labelFillColor != null){
			context.style("fill", _labelFillColor);
		}else{
			context.style("fill", defaultLabelFill);
		}

		return null;
	}

	/**
	 * The label font style. 
	 * Its fill and font-size entries are ignored when labelFillColor or labelFontSize are set.
	 */
	public LabelStyleUtil labelFont(OMap<String, Object> labelFontStyle){
		_labelFontStyle = labelFontStyle;
		return this;
	}
	
	public LabelStyleUtil labelFillColor(ValueFunction<SceneNode, String> labelFillColor){
		_labelFillColor = labelFillColor;
		return this;
	}
	public LabelStyleUtil labelFontSize(ValueFunction<SceneNode, String> labelFontSize){
		_labelFontSize = labelFontSize;
		return this;
	}
	public LabelStyleUtil labelShadow(boolean dropshadow){
		_labelShadow  = dropshadow;
		return this;
	}
	
	
	
	
	
	
	public String getDefaultLabelColor(OMap<String, Object> _labelStyle){

		// A null map gives black.
		if(_labelStyle == null){
			return "#000000";
		}
		Object defaultFillColor = null;
		//get the default label color
		if(_labelStyle != null){
			defaultFillColor = _labelStyle.get("fill");
			if(defaultFillColor == null){
				defaultFillColor = _labelStyle.get("color");
			}
		}
		
		if(defaultFillColor == null){
			defaultFillColor = "#000000";
		}
		
		
		return defaultFillColor.toString();
	}
}
