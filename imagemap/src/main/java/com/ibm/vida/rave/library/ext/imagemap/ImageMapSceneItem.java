package com.ibm.vida.rave.library.ext.imagemap;

import com.ibm.vida.rave.core.geom.PointStruct;
import com.ibm.vida.rave.core.scene.SceneNode;

import java.util.List;

/**
 * interface representing an individual item from the Rave scene tree.
 * Emitted from {@link ImageMapCallback#ready}.
 * These are generated from each item in the {@link ImageMapArguments#types} argument.
 */
public interface ImageMapSceneItem
{
   /**
    * the original scene object from which this object was derived.
    */ 
   public SceneNode node ();


   /**
    * The generic type of this object.  @see {@link ImageMapSceneItemTypes}.
    */
   public String type ();


   /**
    * The type of data attached to the data attribute.
    * This will be one of:
    *  {@link ImageMapSceneItemDataTypes#DATA_TYPE_UNKNOWN} == 0,
    *  {@link ImageMapSceneItemDataTypes#DATA_TYPE_ELEMENT} == 1,
    *  {@link ImageMapSceneItemDataTypes#DATA_TYPE_SCALE} == 2,
    *  {@link ImageMapSceneItemDataTypes#DATA_TYPE_OTHER} == 3
    */
   public int dataType ();


   /**
    * The computed data relative to the object.
    * If {@link dataType} is 
    *  {@link ImageMapSceneItemDataTypes#DATA_TYPE_ELEMENT}, attribute will hold 
    *  the Array of datapoint objects originally supplied to the chart, 
    *  {@link ImageMapSceneItemDataTypes#DATA_TYPE_SCALE}, attribute will hold 
    *  the scene data of the node,
    *  otherwise, this will be null.
    * Note that these may be part of the image map itself - consumers of the
    * list/shape information should take care to not modify these value lest they
    * corrupt the image map they have been given.
    */
   public Object data ();


   /**
    * A list of points that indicate the polygon shape of this object.
    */
   public List<PointStruct> points ();
}
