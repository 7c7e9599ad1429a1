/*
 * Mutable result filled in by ImageMapImpl through its public fields and read by callers through
 * the interface. The item list starts empty, so an early-error result reports no items.
 */
package com.ibm.vida.rave.library.ext.imagemap.internal;

import com.ibm.vida.rave.core.collections.ArrayEx;
import com.ibm.vida.rave.library.ext.imagemap.ImageMapResult;
import com.ibm.vida.rave.library.ext.imagemap.ImageMapSceneItem;

import java.util.List;

public class ImageMapResultImpl implements ImageMapResult
{
   public int _code = 0; // ERROR_NONE
   public String _location = null;
   public ArrayEx<ImageMapSceneItem> _items = new ArrayEx<ImageMapSceneItem>();

   ImageMapResultImpl () {}

   public int errorCode () { return _code; }
   public String errorLocation () { return _location; }
   public List<ImageMapSceneItem> sceneItems () { return _items; }
}
