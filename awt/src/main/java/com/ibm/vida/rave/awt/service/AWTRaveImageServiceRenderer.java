/*
 * Renderer for the offscreen image service. When a render finishes, it passes the rendered image
 * to its root provider for capture.
 */
package com.ibm.vida.rave.awt.service;

import com.ibm.vida.rave.render.event.EventManager;
import com.ibm.vida.rave.render.event.NativeEventListener;
import com.ibm.vida.rave.render.internal.nodes.awt.AWTAbstractRenderer;

final class AWTRaveImageServiceRenderer extends AWTAbstractRenderer {
	
	private final AWTRaveImageServiceRootProvider rootProvider;
	
	/**
	 * @param root
	 * @param rootProvider
	 */
	AWTRaveImageServiceRenderer(AWTRaveImageServiceRootSceneNode root, AWTRaveImageServiceRootProvider rootProvider) {
		super(root);
		this.rootProvider = rootProvider;
	}
	
	@Override
	public void finish() {
		rootProvider.setRenderImage(getRenderImage());		
	}
	
	/**
	 * Native event hooks are no-ops here: adding returns null and removing does nothing, so no
	 * native input events are wired to this renderer.
	 */
	protected EventManager createEventManager() {
		return new EventManager(this) {			
			protected void removeNativeEventListener(String eventType,
				Object nativeObject) {
				// do nothing
			}
			
			protected Object addNativeEventListener(String eventType,
				NativeEventListener listener) {
				return null;
			}
		};
	}
	

}
