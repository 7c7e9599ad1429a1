package com.ibm.vida.rave.core.scene;

import com.ibm.rave.codegenerator.annotations.FunctionClass;
import com.ibm.rave.codegenerator.annotations.SwiftClosure;

/**
 * Receives an image created from a scene.
 */
@FunctionClass("ready")
@SwiftClosure("ready")
public interface ImageCreatedCallback {

	/**
	 * @param image the image: a platform image (such as a BufferedImage), or the SVG markup as a String
	 */
	void ready(Object image);
}
