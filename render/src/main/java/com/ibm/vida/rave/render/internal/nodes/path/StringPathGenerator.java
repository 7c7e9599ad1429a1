/*
 * Wraps an SVG-style path string as a path generator. draw parses the string into the given
 * handler on each call, while the value and context methods only return null or this.
 */
package com.ibm.vida.rave.render.internal.nodes.path;

import com.ibm.vida.rave.core.geo.DrawingContext;
import com.ibm.vida.rave.core.geo.PathGenerator;
import com.ibm.vida.rave.core.geom.Path2DHandler;

public class StringPathGenerator implements PathGenerator<StringPathGenerator> {

  private final String path;
  
  public StringPathGenerator(String path) {
    this.path = path;
  }

  public Object getValue(Object context,Object data,int index, int groupIndex) {
    return null;
  }

  public DrawingContext context() {
    return null;
  }

  @Override
  public StringPathGenerator context(DrawingContext context) {
    return this;
  }

  @Override
  public void draw(Path2DHandler path) {
    // A new parser is created on each call, so parser state does not carry over between draws.
    new Path2DParser(path).parse(this.path);
  }

}
