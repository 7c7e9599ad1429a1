/*
 * Image scene node built on RectSceneItem that keeps the href string; the renderer gets its stroke
 * and fill before drawImage.
 */
package com.ibm.vida.rave.render.internal.nodes;

import com.ibm.vida.rave.core.nativeImpl.util.ObjectConverter;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.render.AbstractRenderer;

public class ImageSceneItem extends RectSceneItem {

	private String href = "";

	private static final String IMAGE_CACHE_KEY = "__rave__image";

	public ImageSceneItem(String nsuri, SceneNode context) {
		super(nsuri, context);
	}
	
	public String getName() {
		return "image";
	}

	public int getDrawType() {
		return 1007;
	}

	public void paint(AbstractRenderer renderer) {
		renderer.setStrokeAndFill(this);
		renderer.drawImage(this);
	}
	
	/**
	 * A new href resets the cached property under IMAGE_CACHE_KEY, and a null value becomes an
	 * empty string. The base class still records the attribute afterwards.
	 */
	public void setAttributeNS(String namespace, String attribute, Object value) {
		if (attribute.equals("href")) {
			setProperty(IMAGE_CACHE_KEY, null);
			this.href = (value == null) ? "" : ObjectConverter.toString(value);
		}
		super.setAttributeNS(namespace, attribute, value);
	}

	public String getHref() {
		return this.href;
	}
}
