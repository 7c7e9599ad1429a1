package com.ibm.vida.rave.library.ext.imagemap;

import com.ibm.rave.codegenerator.annotations.FunctionClass;

/**
 * The annotation value names ready, the only method of this interface.
 */
@FunctionClass("ready")
public interface ImageMapCallback 
{
   /**
    * Parameter is the result of the image map generation, encapsulating the
    * resulting {@link com.ibm.vida.rave.library.ext.imagemap.ImageMapSceneItem}s
    * and any relevant error information.
    */
   public void ready (ImageMapResult result);
}
