/*
 * Builds or reconfigures a zoom behavior for a chart whose x, y, x2 and y2 coordinate scales are
 * zoomed one at a time or all together, as chosen by the zoomOps string. The translates and scales
 * arrays, indexed 0 for x, 1 for y, 2 for x2 and 3 for y2, carry the zoom state. They are read to
 * restore a single-axis zoom and written back on every zoom event, so the same arrays must be
 * passed on each call for zoom to persist. Each event clamps the pan to the chart rectangle before
 * the caller's callback runs.
 */
package com.ibm.vida.rave.bundles.components;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.behavior.Zoom;
import com.ibm.vida.rave.core.geom.Dim;
import com.ibm.vida.rave.core.geom.Point;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.scales.AbstractScale;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.RunFunction;
import com.ibm.vida.rave.core.selector.Selection;
import com.ibm.vida.rave.library.framework.internal.CoordinateScaleImpl;

public final class ComponentConfiguration{
	
	private ComponentConfiguration(){
	}
	
	public static Zoom configureZoom(
			final Selection<?> chart, 
			Zoom zoom,
			final CoordinateScaleImpl xScale, 
			final CoordinateScaleImpl yScale,
			final CoordinateScaleImpl x2Scale,
			final CoordinateScaleImpl y2Scale,
			Dim scaleExtent,
			final RectStruct chartRect,
			final double[] translates, 
			final double[] scales, 
			final String zoomOps, 
			final RunFunction<SceneNode> callback)
	{
		// zoomOps must not be null; a second behavior exists only in all mode when an x2 or y2
		// scale is present, and it is driven from the first one's events.
		final Zoom zoomBehavior = zoom != null ? zoom : Rave.behavior.zoom();
		
		final Zoom secondZoom = (x2Scale != null || y2Scale != null) && zoomOps.equals("all") ? Rave.behavior.zoom() : null;
		
		// Both axes start on a throwaway linear scale so that an axis not named by zoomOps is not
		// zoomed.
		AbstractScale<?,Number> dummyScale = Rave.scale.linear();
		
		zoomBehavior.x(dummyScale);
		zoomBehavior.y(dummyScale);
		
		// Apply the translation/scale to the new scale, which is very like changing the domain.
		if (xScale != null && zoomOps.equals("x"))
		{								
			zoomBehavior.x(xScale.scale());
			
			zoomBehavior.scale(scales[0]);
			
			zoomBehavior.translate(new Point(translates[0], 0));
		}
		if (yScale != null && zoomOps.equals("y"))
		{								
			zoomBehavior.y(yScale.scale());
			
			zoomBehavior.scale(scales[1]);
			
			zoomBehavior.translate(new Point(0, translates[1]));
		}
		if (x2Scale != null && zoomOps.equals("x2"))
		{								
			zoomBehavior.x(x2Scale.scale());
			
			zoomBehavior.scale(scales[2]);
			
			zoomBehavior.translate(new Point(translates[2], 0));
		}
		if (y2Scale != null && zoomOps.equals("y2"))
		{								
			zoomBehavior.y(y2Scale.scale());
			
			zoomBehavior.scale(scales[3]);
			
			zoomBehavior.translate(new Point(0, translates[3]));
		}
		if (zoomOps.equals("all"))
		{								
			if (xScale != null){
				zoomBehavior.x(xScale.scale());
			}
			if (yScale != null){
				zoomBehavior.y(yScale.scale());
			}
			
			zoomBehavior.scale(1.0);
			zoomBehavior.translate(new Point(0,0));
			
			if (secondZoom != null){
				
				if (x2Scale != null){
					secondZoom.x(x2Scale.scale());
				}
				if (y2Scale != null){
					secondZoom.y(y2Scale.scale());
				}
				
				secondZoom.scale(1.0);
				secondZoom.translate(new Point(0, 0));
			}
		}
		
		// Without a given extent the zoom ranges from 1 upward, so it cannot shrink the content
		// below its original size.
		zoomBehavior.scaleExtent(scaleExtent != null ? scaleExtent : new Dim(1, Double.POSITIVE_INFINITY));
		
		zoomBehavior.on("zoom.default", new RunFunction<SceneNode>(){

			@Override
			public Object run(SceneNode input, Object... args) {
				
				// The handler expects the zoom event object as its fourth argument.
				Zoom.EventObject event = (Zoom.EventObject) args[3];
				
				double scale = event.scale;
				
				double[] translate = event.translate;
				
				// keep the zoomed content within the chart bounds
				double scaledX = chartRect.x * (scale - 1);
				double scaledXExtent = ((chartRect.width * (1 - scale)) - scaledX);
				
				// For example, chart x 50, width 400 and scale 2 give scaledX 50 and an extent of
				// -450, so the x translation is held between -450 and -50.
				translate[0] = Math.min(-scaledX, Math.max(scaledXExtent, translate[0]));
				
				double scaledY = chartRect.y * (scale - 1);
				double scaledYExtent = ((chartRect.height * (1 - scale)) - scaledY);
				
				translate[1] = Math.min(-scaledY, Math.max(scaledYExtent, translate[1]));
				
				// The clamped values are pushed back so the behavior's own state stays in bounds;
				// the second behavior follows both translation and scale.
				zoomBehavior.translate(new Point(translate[0], translate[1]));
				
				if (secondZoom != null){
					secondZoom.translate(new Point(translate[0], translate[1]));
					
					secondZoom.scale(scale);
				}
				
				// Only the slots of the zoomed axis are updated; all mode writes the x translation
				// to slots 0 and 2 and the y translation to 1 and 3, with one scale in every slot.
				if (zoomOps.equals("x"))
				{
					translates[0] = translate[0];
					
					scales[0] = scale; 
				}
				else if (zoomOps.equals("y"))
				{
					translates[1] = translate[1];
					
					scales[1] = scale; 
				}
				else if (zoomOps.equals("x2"))
				{
					translates[2] = translate[0];
					
					scales[2] = scale; 
				}
				else if (zoomOps.equals("y2"))
				{
					translates[3] = translate[1];
					
					scales[3] = scale; 
				}
				else if (zoomOps.equals("all"))
				{
					translates[0] = translate[0];
					translates[1] = translate[1];
					translates[2] = translate[0];
					translates[3] = translate[1];
					
					scales[0] = scale; 
					scales[1] = scale; 
					scales[2] = scale; 
					scales[3] = scale; 
				}
				
				// The callback receives the original arguments, and its result becomes the
				// handler's result.
				return callback.run(input, args);
			}
		});
		
		return zoomBehavior;
	}
}
