/*
 * Wraps a rendering tuple with its Label-format caption and a total size. createMap keys one
 * wrapper per tuple by tuple key, so a repeated key keeps the last tuple; its entries always get
 * total size 0.
 */
package com.ibm.vida.vizbundles.rave2heat.renderer;

import com.ibm.vipr.renderingservice.data.IRSTuple;
import com.ibm.vipr.renderingservice.data.RSFormatKind;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

class TupleCache {
	
  static Map<String, TupleCache> createMap(final List<IRSTuple> _tuples)
  {
    final HashMap<String, TupleCache> map = new HashMap<>();

    for(final IRSTuple tuple : _tuples)
      map.put(tuple.getKey(), new TupleCache(tuple, tuple.getCaption(RSFormatKind.Label), 0));

    return map;
  }

  TupleCache(
    final IRSTuple        _data,
    final String          _caption,
    final int             _totalSize)
  {
    this.data = _data;
    this.caption = _caption;
    this.totalSize = _totalSize;
  }

  final IRSTuple data;
  final String caption;
  final int totalSize;

 
}
