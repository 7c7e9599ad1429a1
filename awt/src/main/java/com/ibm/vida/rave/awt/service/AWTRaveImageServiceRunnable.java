/*
 * The caller's side of a render: it supplies the size and CSS, builds content under the root, and
 * receives the image or exception.
 */
package com.ibm.vida.rave.awt.service;

import com.ibm.vida.rave.core.scene.ImageCreatedCallback;
import com.ibm.vida.rave.core.selector.Selector;

public interface AWTRaveImageServiceRunnable extends ImageCreatedCallback {
	
	void create(final Selector root);
	
	int getWidth();
	int getHeight();
	
	String css();
	
	void setException(final Exception exception);

}
