/*
 * Holds the bounds of an area, a text position, and a line's position and orientation, and works
 * out how much room text has beside that line. For a horizontal line the line position limits only
 * the space above it. For a vertical line it limits the space to the left and right. The hasEnough
 * checks use a strict comparison, so space exactly equal to the need counts as too little.
 */
package com.ibm.vida.vizbundles.common.rendering.decorations.renderers;

import com.ibm.vida.vizbundles.extensions.common.IPoint;
import com.ibm.vipr.renderingservice.util.Bounds;

public class TextPositioning
{
  private Bounds bounds;
  private IPoint textPosition;
  private boolean isLineHorizontal;
  private double linePosition;

  public TextPositioning(Bounds _bounds, IPoint _textPosition, boolean _isLineHorizontal, double _linePosition)
  {
    this.bounds = _bounds;
    this.textPosition = _textPosition;
    this.isLineHorizontal = _isLineHorizontal;
    this.linePosition = _linePosition;
  }

  public Bounds getBounds()
  {
    return this.bounds;
  }

  public IPoint getTextPosition()
  {
    return this.textPosition;
  }

  public boolean isLineHorizontal()
  {
    return this.isLineHorizontal;
  }

  public double getLinePosition()
  {
    return this.linePosition;
  }

  public boolean hasEnoughTopSpace(double _spaceNeeded)
  {
    return getAvailableTopSpace() > _spaceNeeded;
  }

  public boolean hasEnoughRightSpace(double _spaceNeeded)
  {
    return getAvailableRightSpace() > _spaceNeeded;
  }

  public double getAvailableTopSpace()
  {
    double y1 = bounds.getTop(),
           y2 = bounds.getBottom();
    // With top 0 and a horizontal line at 40, 40 px are free above it; for a vertical line the
    // whole height is free.
    return isLineHorizontal ? linePosition - y1 : y2 - y1;
  }

  public double getAvailableRightSpace()
  {
    double x1 = bounds.getLeft(),
           x2 = bounds.getRight();
    // With a right edge of 300 and a vertical line at 200, 100 px are free; for a horizontal line
    // the whole width is free.
    return isLineHorizontal ? x2 - x1 : x2 - linePosition;
  }

  public double getAvailableLeftSpace()
  {
    double x1 = bounds.getLeft(),
           x2 = bounds.getRight();
    return isLineHorizontal ? x2 - x1 : linePosition - x1;
  }
}
