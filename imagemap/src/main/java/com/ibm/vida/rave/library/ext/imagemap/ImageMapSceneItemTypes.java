package com.ibm.vida.rave.library.ext.imagemap;

import com.ibm.rave.codegenerator.annotations.InlineStringConstant;

/**
 * defines types of items defined in a Rave scene, aligned to common
 * notions of infographic elements. 
 * */
public class ImageMapSceneItemTypes
{
   /**
    * scene object whose type could not be determined.
    */
   @InlineStringConstant
   public static final String TYPE_UNKNOWN         = "TYPE_UNKNOWN";

   /**
    * scene node represents the shape of an element.
    */
   @InlineStringConstant
   public static final String TYPE_ELEMENT_SHAPE   = "element-shape";

   /**
    * scene node represents the label of an element.
    */
   @InlineStringConstant
   public static final String TYPE_ELEMENT_LABEL   = "element-label";

   /**
    * scene nodes represent the collection of nodes that comprise
    * element labels and shapes.  This represents a request for
    * {@link TYPE_ELEMENT_LABEL} and {@link TYPE_ELEMENT_SHAPE}.
    */
   @InlineStringConstant
   public static final String TYPE_ELEMENT_ALL     = "element-*";

   /**
    * scene node represents the axis title.
    */
   @InlineStringConstant
   public static final String TYPE_AXIS_TITLE      = "axis-title";

   /**
    * scene node represents the artist's axis line.
    */
   @InlineStringConstant
   public static final String TYPE_AXIS_LINE       = "axis-line";

   /**
    * scene node represents a tick on an axis line.
    */
   @InlineStringConstant
   public static final String TYPE_AXIS_TICK       = "axis-tick";

   /**
    * scene node represents a tick label in an axis.
    */
   @InlineStringConstant
   public static final String TYPE_AXIS_LABEL      = "axis-label";

   /**
    * scene node represents a gridline tick in an axis.
    */
   @InlineStringConstant
   public static final String TYPE_AXIS_GRIDLINE   = "axis-gridline";

   /**
    * scene nodes represent the collection of nodes that comprise all
    * axis subtypes.  This represents a request for all above axis types.
    */
   @InlineStringConstant
   public static final String TYPE_AXIS_ALL        = "axis-*";

   /**
    * scene nodes represent the legend title.
    */
   @InlineStringConstant
   public static final String TYPE_LEGEND_TITLE    = "legend-title";

   /**
    * scene nodes represent the legend ticks.
    */
   @InlineStringConstant
   public static final String TYPE_LEGEND_TICK     = "legend-tick";

   /**
    * scene nodes represent the legend labels.
    */
   @InlineStringConstant
   public static final String TYPE_LEGEND_LABEL    = "legend-label";

   /**
    * scene represents the collection of nodes that comprise the
    * Legend.  This represents a request for all above legend types.
    */
   @InlineStringConstant
   public static final String TYPE_LEGEND_ALL      = "legend-*";
}
