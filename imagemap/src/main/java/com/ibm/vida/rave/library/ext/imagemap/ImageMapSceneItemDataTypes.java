package com.ibm.vida.rave.library.ext.imagemap;

/**
 *  Defines for how to process the "data" attribute of an item.
 */
public class ImageMapSceneItemDataTypes 
{
   /**
    * Data attribute is undetermined
    */
   public static final int DATA_TYPE_UNKNOWN = 0;

   /**
    * Data attribute will hold the original Array of datapoint objects
    * originally supplied to the chart.
    */
   public static final int DATA_TYPE_ELEMENT = 1;
   
   /**
    * Data attribute will hold the scene data of the node.
    */
   public static final int DATA_TYPE_SCALE = 2;
   
   /**
    * Data attribute is other than Array or scene data.
    */
   public static final int DATA_TYPE_OTHER = 3;
}
