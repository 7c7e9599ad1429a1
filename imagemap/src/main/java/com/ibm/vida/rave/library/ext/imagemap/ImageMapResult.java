package com.ibm.vida.rave.library.ext.imagemap;

import java.util.List;

/**
 * Branch on errorCode only, since errorLocation is informational and may be null.
 */
public interface ImageMapResult
{
   /**
    * Possible values are below
    * {@link ImageMapErrorCodes#ERROR_NONE} = 0
    * {@link ImageMapErrorCodes#ERROR_NULL_CALLBACK} = 1
    * {@link ImageMapErrorCodes#ERROR_NULL_ARGUMENTS} = 2
    * {@link ImageMapErrorCodes#ERROR_NULL_SCENE} = 3
    * {@link ImageMapErrorCodes#ERROR_UNKNOWN_SCENE_TYPE} = 4
    * {@link ImageMapErrorCodes#ERROR_UNKNOWN_SHAPE_TYPE} = 5
    */
   public int errorCode ();


   /**
    * may return a cause. Should not be used to control logic.
    */
   public String errorLocation ();

   /**
    * list of {@link ImageMapSceneItem}s.
    */ 
   public List<ImageMapSceneItem> sceneItems ();
}
