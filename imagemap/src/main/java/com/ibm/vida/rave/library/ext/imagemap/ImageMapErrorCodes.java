/*
 * Integer status codes for image map requests. Zero means success; ImageMap.createImageMap returns
 * ERROR_NULL_CALLBACK directly, and the others arrive through the result.
 */
package com.ibm.vida.rave.library.ext.imagemap;

public final class ImageMapErrorCodes 
{
   public static final int ERROR_NONE                    = 0;

   public static final int ERROR_NULL_CALLBACK           = 1;

   public static final int ERROR_NULL_ARGUMENTS          = 2;

   public static final int ERROR_NULL_SCENE              = 3;

   public static final int ERROR_UNKNOWN_SCENE_TYPE      = 4;

   public static final int ERROR_UNKNOWN_SHAPE_TYPE      = 5;
}
