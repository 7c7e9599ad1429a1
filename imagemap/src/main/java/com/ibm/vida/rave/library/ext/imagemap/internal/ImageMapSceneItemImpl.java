/*
 * Holds one scene item's node, type, data kind, data and polygon points, set once by the
 * package-private constructor that ImageMapImpl calls. The fields are final, and each getter
 * returns the stored reference as given, so the points list and data are shared with whoever
 * supplied them.
 */
package com.ibm.vida.rave.library.ext.imagemap.internal;

import com.ibm.vida.rave.core.geom.PointStruct;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.library.ext.imagemap.ImageMapSceneItem;

import java.util.List;

public class ImageMapSceneItemImpl implements ImageMapSceneItem 
{
   final SceneNode                     _node;
   final String                        _type;
   final int                           _dataType;
   final Object                        _data;
   final List<PointStruct>             _points;
   
   ImageMapSceneItemImpl (
         SceneNode node,
         String type, int dataType,
         Object data, List<PointStruct> points) 
   {
      _node = node;
      _type = type;
      _dataType = dataType;
      _data = data;
      _points = points;
   }
   
   public SceneNode node () { return _node; }
   public String type () { return _type; }
   public int dataType () { return _dataType; }
   public Object data () { return _data; }
   public List<PointStruct> points () { return _points; }
}
