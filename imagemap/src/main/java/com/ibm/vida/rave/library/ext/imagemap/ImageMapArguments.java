package com.ibm.vida.rave.library.ext.imagemap;

import com.ibm.rave.codegenerator.annotations.JsonObject;
import com.ibm.vida.rave.core.scene.SceneNode;

import java.util.List;

/**
 * arguments for image map creation 
 */
@JsonObject
public class ImageMapArguments 
{
   /**
    * the scene object on which to run the image map engine
    */
   public SceneNode node;

   /**
    * an ArrayEx<> of scene item identifier types. @see {@link ImageMapSceneItemTypes}.
    */
   public List<String> types;

   /**
    * when flattening paths to a polygon, this is the distance at which to start
    * flattening paths at.
    */
   public double flattenPixels;

   /**
    * ImageMap.makeArguments sets this to 1, flattenPixels to 4 and expandPixels to 1.
    */
   public double outlinePixels;

   /**
    * once a polygon has been constructed for a scene object, this is the
    * number of pixels by which to grow (or shrink) the polygon
    */
   public double expandPixels;
}
