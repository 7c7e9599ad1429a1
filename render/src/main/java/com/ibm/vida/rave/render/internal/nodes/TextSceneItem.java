/*
 * Lays out, measures and paints a text scene node from its own computed styles.
 * calculateDimensions measures the string on a scratch canvas with the node's font and estimates
 * ascent and descent from the font size when the metrics leave them undefined. It then derives x
 * from the anchor and y from two offsets. doLayout lays out invalid TSpan children and takes
 * nextX/nextY from the last of them, and setDirty invalidates those children first. Bounding boxes
 * are the union of this node's box and its children's, and the client box is cached until
 * invalidateLayout clears it.
 */
package com.ibm.vida.rave.render.internal.nodes;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.css.CSSSize;
import com.ibm.vida.rave.core.geom.RaveRect;
import com.ibm.vida.rave.core.geom.RectStruct;
import com.ibm.vida.rave.core.graphicUtils.TextMetrics;
import com.ibm.vida.rave.core.internal.nativeImpl.Lang;
import com.ibm.vida.rave.core.nativeImpl.graphicUtils.RenderingContext;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.render.AbstractRenderer;
import com.ibm.vida.rave.render.internal.style.FontStyle;
import com.ibm.vida.rave.render.internal.style.RenderStyleManager;
import com.ibm.vida.rave.render.internal.style.ShadowStyle;

public class TextSceneItem extends AbstractSceneNode {

	public TextSceneItem(String nsuri, SceneNode context) {
		super(nsuri, context);
	}
	
	@Override
	public int getDrawType() {
		return 1003;
	}

	@Override
	public String getName() {
		return "text";
	}

	private FontStyle styleCache;

	@Override
	protected void notifyAfterUpdate(int type, int subType, String key, Object toValue, Object fromValue) {
		// Drops the cached font so the next getFontStyle call rebuilds it from the updated node.
		styleCache = null;
		super.notifyAfterUpdate(type, subType, key, toValue, fromValue);
	}

	@Override
	protected void invalidateLayout() {
		super.invalidateLayout();
		// Clears the cached client box so it is rebuilt from the next layout.
		cachedBoundingClientRectBBox = null;
	}

	@Override
	protected RaveRect calculateBBox() {
		// The box top is the baseline minus ascent, and it reads the current layout fields without
		// laying out first.
		RectStruct clientRect = new RectStruct(x, y - ascent, width, height);
		
		if (this.hasChildNodes()) {
			for (SceneNode child : this.getChildNodes()) {
				RaveRect childRect = ((AbstractSceneNode) child).calculateBBox();
				expandRect(childRect, clientRect);
			}
		}
		
		return new RaveRect(clientRect.x, clientRect.y, clientRect.width, clientRect.height);
	}
	
	private RaveRect cachedBoundingClientRectBBox;
	
	@Override
	public RaveRect getBoundingClientRectBBox() {
		// Built at most once per layout: it lays out first if needed, and invalidateLayout resets
		// the cache.
		if (cachedBoundingClientRectBBox==null) {
			if (invalidLayout)
				layout();
				
			RectStruct clientRect = new RectStruct(x, y - ascent, width, height);
			
			if (this.hasChildNodes()) {
				for (SceneNode child : this.getChildrenArray()) {
					RaveRect childRect = ((AbstractSceneNode) child).getBoundingClientRectBBox();
					expandRect(childRect, clientRect);
				}
			}
			
			this.cachedBoundingClientRectBBox = new RaveRect(clientRect.x, clientRect.y, clientRect.width, clientRect.height);
		}
		
		return cachedBoundingClientRectBBox;
	}
	
	private void expandRect(RaveRect rect1, RectStruct rect2) {
		// Both far edges are taken before rect2 is changed, because the new width and height are
		// measured from the new x and y.
		double currentX2 = rect2.x + rect2.width;
		double currentY2 = rect2.y + rect2.height;
		double childX2 = rect1.x + rect1.width;
		double childY2 = rect1.y + rect1.height;
		
		rect2.x = Math.min(rect1.x, rect2.x);
		rect2.y = Math.min(rect1.y, rect2.y);
		rect2.width = Math.max(currentX2, childX2) - rect2.x;
		rect2.height = Math.max(currentY2, childY2) - rect2.y;
	}
	
	public FontStyle getFontStyle() {
		if (styleCache == null) {
			styleCache = RenderStyleManager.getFont(this);
		}
		return styleCache;
	}
	
	@Override
	public ShadowStyle getShadow() {
		// When the computed style gives nothing, the shadow is parsed from the _rave_drop_shadow
		// property instead.
		ShadowStyle result = (ShadowStyle) getComputedStyleValue(46);
		if (result == null) {
			result = ShadowStyle.parse(getProperty("_rave_drop_shadow"));
		}
		result = result != null && !("none".equals(result)) ? result : null;
		return result;
	}

	public String getTextString() {
		return text;
	}
	
	public double getX() {
		return x;
	}
	
	public double getY() {
		return y;
	}
	
	@Override
	public double getSizePx(CSSSize size) {
		double value = 0;
		if (size != null) {
	        value = size.value;

	        // Unit type 1 multiplies by this node's font size, so 2 with a 12px font gives 24;
	        // other units go to the superclass, and a null size gives 0.
	        switch (size.unit.type) {
	            case 1:
	                return (size.value * getFontStyle().getSize());
	            default:
	                return super.getSizePx(size);
	        }
		}
        return value;
	}

	@Override
	public void paint(AbstractRenderer renderer) {
		// Null or empty text paints nothing.
		if (text != null && text.length() > 0) {
			renderer.setStrokeAndFill(this);
			renderer.drawText(this);
		}
	}

	protected double x;
	protected double y;
	protected double width;
	protected double height;
	protected Double ascent;
	protected Double descent;
	protected double nextX;
	protected double nextY;

	@Override
	public void doLayout() {
		calculateDimensions();
		// Defaults to just past this node's run on the same baseline; each TSpan child overwrites
		// it, so the last one decides.
		this.nextX = x + width;
		this.nextY = y;
		this.invalidLayout = false;
		
		if(this.hasChildNodes()) {
			for (SceneNode child : this.getChildNodes()) {
				if(child instanceof TSpanSceneItem) {
					TSpanSceneItem achild = (TSpanSceneItem)child;
					// A child whose layout is still valid keeps its earlier nextX/nextY.
					if(achild.invalidLayout)
						achild.layout();
					this.nextX = achild.nextX;
					this.nextY = achild.nextY;
				}
			}
		}

	}
	
    @Override
    public void setDirty(boolean dirty_, boolean invalidateLayout) {
		// TSpan children are invalidated before delegating, so the next doLayout lays them out
		// again.
		if(dirty_ && invalidateLayout && this.hasChildNodes()) {
			for (SceneNode child : this.getChildNodes()) {
				if(child instanceof TSpanSceneItem)
					((AbstractSceneNode)child).invalidateLayout();
			}
		}
    	super.setDirty(dirty_, invalidateLayout);
    }
	
	protected void calculateDimensions() {
		
		//Ensure the styles are computed up to the root.
		this.computeStylesToRoot();
		
		TextMetrics metrics = calculateMetrics();

		width = metrics.width;

    	// The pixel font size is needed only for the fallback estimates below.
    	double fontSize = getSizePx((CSSSize) getComputedCSSStyle(22).value);

		ascent = metrics.actualBoundingBoxAscent;
		descent = metrics.actualBoundingBoxDescent;

		// estimate from the font size when the metrics don't provide the values
		if (Lang.undefined() == ascent) {
	    	// Example: a 10px font gives an ascent of 8 and a descent of 3, so height is 11.
	    	ascent = fontSize * 0.7 + fontSize * 0.1;
		}
		if (Lang.undefined() == descent) {
	    	descent = fontSize * 0.3;
		}
	    	
		height = ascent + descent;
		width = calculateMetrics().width;
		// calculateX shifts by width for the anchor, so it must run after width is measured.
		x = calculateX();
    	// The baseline is this node's computed styles 1 and 16 added together in pixels.
    	y = getSizePx((CSSSize) getComputedCSSStyle(1).value) + getSizePx((CSSSize) getComputedCSSStyle(16).value);
	}

	private double calculateX() {
		double calculatedX = getSizePx((CSSSize) getComputedStyleValue(0));
        
		// manage the text-anchor property
        String anchor = (String) getComputedStyleValue(27);
        if ("middle".equals(anchor)) {
        	// Example: an x of 100 with width 40 gives 80 for "middle" and 60 for "end", before
        	// the style 15 offset is added.
        	calculatedX -= width / 2;
        } else if ("end".equals(anchor)) {
        	calculatedX -= width;
        }
                
		return calculatedX + getSizePx((CSSSize) getComputedStyleValue(15));
	}

	private TextMetrics calculateMetrics() {
		// A scratch 1x1 canvas supplies a 2d context only for measuring; the font is set before
		// measureText and the context is disposed afterwards.
		RenderingContext context = Rave.canvas.create(1, 1).getContext("2d");

		context.font=getFontStyle().toString();
		TextMetrics tm = context.measureText(text);

		Rave.canvas.disposeContext(context);
		return tm;
	}

}
