/*
 * Turns image map arguments into a result delivered through the callback. It validates the
 * arguments, builds one selector query from the requested types, selects matching scene nodes
 * under the given node, and wraps each match with its type, data kind, data and polygon points.
 * Four static maps drive this: group types to simple types, simple types to selectors, node
 * classes back to types, and types to data kinds. One result object collects the error code, the
 * error location and the items. The callback is invoked once per call on every path.
 */
package com.ibm.vida.rave.library.ext.imagemap.internal;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.core.internal.collections.OMap;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.core.selector.SelectorGroup;
import com.ibm.vida.rave.library.ext.imagemap.ImageMapArguments;
import com.ibm.vida.rave.library.ext.imagemap.ImageMapCallback;
import com.ibm.vida.rave.library.ext.imagemap.ImageMapErrorCodes;
import com.ibm.vida.rave.library.ext.imagemap.ImageMapSceneItem;
import com.ibm.vida.rave.library.ext.imagemap.ImageMapSceneItemDataTypes;
import com.ibm.vida.rave.library.ext.imagemap.ImageMapSceneItemTypes;
import com.ibm.vida.rave.library.ext.imagemap.internal.geom.ImageMapNodeGeometry;
import com.ibm.vida.rave.library.framework.internal.BundleDatum;

import java.util.List;

public class ImageMapImpl 
{
   public void createImageMap (ImageMapArguments args, ImageMapCallback callback) 
   {
      ImageMapResultImpl result = new ImageMapResultImpl();

      // Each early exit still calls the callback, so a caller waiting on ready is always answered,
      // with an empty item list and the matching error code.
      if (args == null) 
      {
         result._code = ImageMapErrorCodes.ERROR_NULL_ARGUMENTS;
         callback.ready(result);
         return;
      }

      if (args.node == null) 
      {
         result._code = ImageMapErrorCodes.ERROR_NULL_SCENE;
         callback.ready(result);
         return;
      }

      // build a selector query string with the selection types
      //
      String query = makeSelectorQuery(args.types, result);
      // A null query means either that types was null or empty, which leaves ERROR_NONE and no
      // items, or that an unknown type was met, which leaves ERROR_UNKNOWN_SCENE_TYPE. Both cases
      // skip selection.
      if (query != null) 
      {
         // do a query to select the requested items in the scene graph
         //
         Selector selection = Rave.select(args.node).selectAll(query);

         ArrayEx<ImageMapSceneItem> list = new ArrayEx<ImageMapSceneItem>();

         // select the requested info out of the resulting scene objects.
         //
         ImageMapNodeGeometry geom = new ImageMapNodeGeometry(args);
         for (int i = 0; i < selection.length(); i++) 
         {
            // Each selection entry is treated as a SelectorGroup and walked for its scene nodes.
            SelectorGroup group = (SelectorGroup)selection.get(i);
            for (SceneNode node : group) 
            {
               // The reported type comes from the node's own classes, not from the requested type.
               // For example, a node matched by ".selectable.element" is reported as element-shape
               // through its "element" class.
               String type = getSceneItemType(node);
               int dataType = getSceneItemDataType(type);
               Object data = getSceneItemData(node, dataType);
               list.add(new ImageMapSceneItemImpl(node, type, dataType, data, geom.points(node, result)));
            }
         }

         // get the list of items for the result.
         //
         result._items = list.reverse();
      }

      callback.ready(result);
   }

   /**
    * Returns a comma-joined selector for all requested types, or null when there is nothing to
    * select or a type is unknown.
    */
   private static String makeSelectorQuery (List<String> typesList, ImageMapResultImpl result)
   {
      if (typesList == null || typesList.size() == 0) return null;

      List<Object> selectorList = new ArrayEx<Object>();

      for (String type : typesList) 
      {
         // Null entries are ignored, not reported as unknown.
         if (type == null) continue;

         // if the type is tagged as a "group", explode any resultant 
         // unique simple types into the selector list
         //
         ArrayEx<String> simpleTypes = GROUP_TYPES_TO_SIMPLE_TYPES.get(type);
         // Group names such as "axis-*" expand to the selectors of all their simple types. Each of
         // those simple types has a query entry, so the lookup below finds a value.
         if (simpleTypes != null) 
         {
            for (String simpleType : simpleTypes) 
            {
               selectorList.add(SCENEITEM_TYPES_TO_QUERIES.get(simpleType));
            }
         } 
         else 
         // push the selector corresponding to the type
         // mapping, or fail
         //
         {
            String selector = SCENEITEM_TYPES_TO_QUERIES.get(type);
            if (selector != null) 
            {
               selectorList.add(selector);
            } 
            else 
            {
               // The method fails on the first unknown type and discards selectors already
               // gathered. The offending string becomes the error location.
               result._code = ImageMapErrorCodes.ERROR_UNKNOWN_SCENE_TYPE;
               result._location = type;
               return null;
            }
         }
      }

      // uniquify each selector
      //
      ArrayEx<Object> uniques = new ArrayEx<Object>();
      // Duplicates are dropped by comparing whole selector strings. For example, ["element-*",
      // "element-label"] produces ".element-label" twice, and it is kept once.
      uniques.addAll(Rave.set(selectorList).values());
      return uniques.join(", ");
   }

   /**
    * Returns the type of the first mapped class the node carries, in the map's key order. A node
    * with no mapped class gets TYPE_UNKNOWN.
    */
   private static String getSceneItemType (SceneNode node) 
   {
      for (String className : NODE_CLASSES_TO_SCENEITEM_TYPES.keySet())
      {
         if (node.containsClass(className))
         {
            return NODE_CLASSES_TO_SCENEITEM_TYPES.get(className);
         }
      }

      return ImageMapSceneItemTypes.TYPE_UNKNOWN;
   }

   private static int getSceneItemDataType (String type) 
   {
      Integer dt = SCENEITEM_TYPES_TO_SCENEITEM_DATATYPES.get(type);
      // A type with no entry, such as TYPE_UNKNOWN, maps to 0, which is DATA_TYPE_UNKNOWN.
      return dt == null ? 0 : dt;
   }

   /**
    * Picks the item's data according to its data kind. Element data is unwrapped to its original
    * data list, scale kinds keep the raw node datum, and unknown and other kinds return null.
    */
   private static Object getSceneItemData (SceneNode node, int dataType)
   {  
      Object datum = node.getData();

      if (dataType == ImageMapSceneItemDataTypes.DATA_TYPE_ELEMENT)
      {
         // element data may be wrapped in a BundleDatum
         //
         if (datum instanceof BundleDatum)
         {  
            return ((BundleDatum)datum).originalDataList();
         } 
         else 
         {
            return datum;
         }

      } 
      else if (dataType == ImageMapSceneItemDataTypes.DATA_TYPE_SCALE)
      {
         return datum;

      } 
      else 
      {   
         return null;
      }
   }


   /**
    * Group request names mapped to the simple types they stand for. makeSelectorQuery reads this
    * map before the query map.
    */
   private static final OMap<String, ArrayEx<String>> GROUP_TYPES_TO_SIMPLE_TYPES = buildGroupTypeMap();   

   private static OMap<String, ArrayEx<String>> buildGroupTypeMap () 
   {
      OMap<String, ArrayEx<String>> result = new OMap<String, ArrayEx<String>>();

      result.put(ImageMapSceneItemTypes.TYPE_ELEMENT_ALL, 
            new ArrayEx<String>(ImageMapSceneItemTypes.TYPE_ELEMENT_SHAPE,
               ImageMapSceneItemTypes.TYPE_ELEMENT_LABEL));

      result.put(ImageMapSceneItemTypes.TYPE_AXIS_ALL, 
            new ArrayEx<String>(ImageMapSceneItemTypes.TYPE_AXIS_TITLE,
               ImageMapSceneItemTypes.TYPE_AXIS_LINE,
               ImageMapSceneItemTypes.TYPE_AXIS_TICK,
               ImageMapSceneItemTypes.TYPE_AXIS_LABEL,
               ImageMapSceneItemTypes.TYPE_AXIS_GRIDLINE));

      result.put(ImageMapSceneItemTypes.TYPE_LEGEND_ALL, 
            new ArrayEx<String>(ImageMapSceneItemTypes.TYPE_LEGEND_TITLE,
               ImageMapSceneItemTypes.TYPE_LEGEND_TICK,
               ImageMapSceneItemTypes.TYPE_LEGEND_LABEL));

      return result;
   }

   /**
    * Simple types mapped to selector strings. Some entries hold two comma-separated selectors, and
    * each class used here must also be a key in NODE_CLASSES_TO_SCENEITEM_TYPES so that selected
    * nodes resolve to a known type.
    */
   private static final OMap<String, String> SCENEITEM_TYPES_TO_QUERIES  = buildSceneItemMap();     

   private static OMap<String, String> buildSceneItemMap() 
   {
      OMap<String, String> result = new OMap<String, String>();
      // the rendering-service renderers that draw their own scene mark their data elements "selectable element"
      result.put(ImageMapSceneItemTypes.TYPE_ELEMENT_SHAPE,     ".element-shape, .selectable.element"); 
      result.put(ImageMapSceneItemTypes.TYPE_ELEMENT_LABEL,     ".element-label");
      result.put(ImageMapSceneItemTypes.TYPE_AXIS_TITLE,        ".axis-title");
      result.put(ImageMapSceneItemTypes.TYPE_AXIS_LINE,         ".axis-line");
      result.put(ImageMapSceneItemTypes.TYPE_AXIS_TICK,         ".axis-tick");
      result.put(ImageMapSceneItemTypes.TYPE_AXIS_LABEL,        ".axis-label");
      result.put(ImageMapSceneItemTypes.TYPE_AXIS_GRIDLINE,     ".grid-tick");
      result.put(ImageMapSceneItemTypes.TYPE_LEGEND_TITLE,      ".legendTitle");
      result.put(ImageMapSceneItemTypes.TYPE_LEGEND_TICK,       ".legendShape, .legendTickLine");
      result.put(ImageMapSceneItemTypes.TYPE_LEGEND_LABEL,      ".legendLabel");

      return result;
   }


   /**
    * The reverse of the query map, from node class names to types. It covers every class named in
    * the selectors, including both legend tick classes.
    */
   private static final OMap<String, String> NODE_CLASSES_TO_SCENEITEM_TYPES = buildNodeClassMap();

   private static OMap<String, String> buildNodeClassMap () 
   {
      OMap<String, String> result = new OMap<String, String>();

      result.put("element-shape",     ImageMapSceneItemTypes.TYPE_ELEMENT_SHAPE    );
      result.put("element-label",     ImageMapSceneItemTypes.TYPE_ELEMENT_LABEL    );
      result.put("axis-title",        ImageMapSceneItemTypes.TYPE_AXIS_TITLE       );
      result.put("axis-line",         ImageMapSceneItemTypes.TYPE_AXIS_LINE        );
      result.put("axis-tick",         ImageMapSceneItemTypes.TYPE_AXIS_TICK        );
      result.put("axis-label",        ImageMapSceneItemTypes.TYPE_AXIS_LABEL       );
      result.put("grid-tick",         ImageMapSceneItemTypes.TYPE_AXIS_GRIDLINE    );
      result.put("legendTitle",       ImageMapSceneItemTypes.TYPE_LEGEND_TITLE     );
      result.put("legendShape",       ImageMapSceneItemTypes.TYPE_LEGEND_TICK      );
      result.put("legendTickLine",    ImageMapSceneItemTypes.TYPE_LEGEND_TICK      );
      result.put("legendLabel",       ImageMapSceneItemTypes.TYPE_LEGEND_LABEL     );
      // Needed because element shapes are also selected by ".selectable.element", and those nodes
      // may lack the "element-shape" class.
      result.put("element",           ImageMapSceneItemTypes.TYPE_ELEMENT_SHAPE    );

      return result;
   }


   /**
    * Data kind for each of the ten simple types. Element types carry datapoints, ticks and labels
    * carry scale data, and titles and lines are OTHER, so their data becomes null.
    */
   private static final OMap<String, Integer> SCENEITEM_TYPES_TO_SCENEITEM_DATATYPES = buildDataTypeMap();

   private static OMap<String, Integer> buildDataTypeMap () 
   {
      OMap<String, Integer> result = new OMap<String, Integer>();

      result.put(ImageMapSceneItemTypes.TYPE_ELEMENT_SHAPE,    ImageMapSceneItemDataTypes.DATA_TYPE_ELEMENT);
      result.put(ImageMapSceneItemTypes.TYPE_ELEMENT_LABEL,    ImageMapSceneItemDataTypes.DATA_TYPE_ELEMENT);
      result.put(ImageMapSceneItemTypes.TYPE_AXIS_TITLE,       ImageMapSceneItemDataTypes.DATA_TYPE_OTHER);
      result.put(ImageMapSceneItemTypes.TYPE_AXIS_LINE,        ImageMapSceneItemDataTypes.DATA_TYPE_OTHER);
      result.put(ImageMapSceneItemTypes.TYPE_AXIS_TICK,        ImageMapSceneItemDataTypes.DATA_TYPE_SCALE);
      result.put(ImageMapSceneItemTypes.TYPE_AXIS_LABEL,       ImageMapSceneItemDataTypes.DATA_TYPE_SCALE);
      result.put(ImageMapSceneItemTypes.TYPE_AXIS_GRIDLINE,    ImageMapSceneItemDataTypes.DATA_TYPE_SCALE);
      result.put(ImageMapSceneItemTypes.TYPE_LEGEND_TITLE,     ImageMapSceneItemDataTypes.DATA_TYPE_OTHER);
      result.put(ImageMapSceneItemTypes.TYPE_LEGEND_TICK,      ImageMapSceneItemDataTypes.DATA_TYPE_SCALE);
      result.put(ImageMapSceneItemTypes.TYPE_LEGEND_LABEL,     ImageMapSceneItemDataTypes.DATA_TYPE_SCALE);

      return result;
   }
}
