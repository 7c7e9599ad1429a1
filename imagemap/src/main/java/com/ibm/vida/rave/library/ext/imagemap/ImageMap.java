/*
 * Exposes the image map feature as one shared ImageMap instance, registered as the "imagemap"
 * library extension. Callers build arguments with makeArguments, adjust them, and pass them with a
 * callback to createImageMap. createImageMap hands the work to a single ImageMapImpl and reports
 * the outcome through the callback.
 */
package com.ibm.vida.rave.library.ext.imagemap;

import com.ibm.vida.rave.core.ExtensionFactory;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.library.Library;
import com.ibm.vida.rave.library.ext.imagemap.internal.ImageMapImpl;

public class ImageMap
{
   public static final ImageMap INSTANCE = new ImageMap();
   private final ImageMapImpl IMPL_INSTANCE = new ImageMapImpl();

   private ImageMap() {}


   /**
    * Only a null callback is reported by the return value. Every other failure reaches the
    * callback as the result's error code, so ERROR_NONE here means only that the work was handed
    * off.
    */
   public int createImageMap (ImageMapArguments args, ImageMapCallback callback)
   {
      if (callback == null)
      {
         return ImageMapErrorCodes.ERROR_NULL_CALLBACK;
      }

      IMPL_INSTANCE.createImageMap(args, callback);
      return ImageMapErrorCodes.ERROR_NONE;
   }


   public ImageMapArguments makeArguments (SceneNode node) 
   {
      ImageMapArguments arguments = new ImageMapArguments();
      arguments.node = node;
      arguments.types = new ArrayEx<String>();
      // Types starts empty, so passing these arguments unchanged yields a result with no items and
      // code ERROR_NONE.
      arguments.flattenPixels = 4;
      arguments.outlinePixels = 1;
      arguments.expandPixels = 1;
      return arguments;
   }


   public static final String IMAGEMAP_EXTENSION_NAME = "imagemap";
   public static void init ()
   {
      // Registering only when the name is absent lets init be called repeatedly, and the factory
      // always hands out the same INSTANCE.
      if (!Library.extensions.isRegistered(ImageMap.IMAGEMAP_EXTENSION_NAME)) 
      {
         Library.extensions.extension(ImageMap.IMAGEMAP_EXTENSION_NAME, new ExtensionFactory<ImageMap>() 
         {
            public ImageMap create ()  
            {
               return INSTANCE;
            }
         });
      }
   }
}
