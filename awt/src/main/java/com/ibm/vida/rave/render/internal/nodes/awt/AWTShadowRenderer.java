/*
 * Draws a blurred drop shadow for a shape node. render converts the ShadowStyle offsets and blur
 * radius to pixels, and blur paints the node's fill and stroke into a transparent image padded by
 * three radii on each side, recolours each pixel with the shadow colour while keeping its painted
 * coverage as alpha, then blurs the image. render draws the result at the node's bounds shifted by
 * the offset and moved back by the padding.
 */
package com.ibm.vida.rave.render.internal.nodes.awt;

import com.ibm.vida.rave.core.color.RGB;
import com.ibm.vida.rave.render.internal.nodes.AbstractSceneNode;
import com.ibm.vida.rave.render.internal.nodes.TextPathSceneItem;
import com.ibm.vida.rave.render.internal.nodes.TextSceneItem;
import com.ibm.vida.rave.render.internal.style.AbstractStyle;
import com.ibm.vida.rave.render.internal.style.ShadowStyle;
import com.ibm.vida.rave.render.internal.style.StrokeStyle;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.image.BufferedImage;

/**
 * Renders shadows.
 */
public class AWTShadowRenderer
{
  private final Graphics2D g;
  private final ShadowStyle shadow;

  public AWTShadowRenderer(Graphics2D g, ShadowStyle shadow)
  {
    this.g = g;
    this.shadow = shadow;
  }

  public void render(AbstractSceneNode node, AbstractStyle fillStyle, StrokeStyle strokeStyle)
  {
    double dx = node.getSizePx(shadow.offset_x);
    double dy = node.getSizePx(shadow.offset_y);
    double radius = node.getSizePx(shadow.blur_radius);

    RGB rgb = shadow.getColor();
    // A null colour gives opaque black; otherwise alpha in 0..1 is scaled to 0..255, e.g. 0.5
    // becomes 127.
    Color color = (rgb == null) ? Color.black : new Color(rgb.getR(), rgb.getG(), rgb.getB(), (int)(rgb.getA() * 255));

    Shape shape = (Shape)node.nativeSceneNode;
    Rectangle bounds = shape.getBounds();
    // Empty bounds leave nothing to shadow, so no image is built.
    if (bounds.width == 0 || bounds.height == 0) {
      return;
    }

    BufferedImage result = blur(node, fillStyle, strokeStyle, radius, color);

    // Subtracting the 3·radius padding lines the shape in the image up with its bounds: bounds x
    // 10, dx 2 and radius 4 put the image's left edge at 0.
    g.drawImage(result, null, (int)(bounds.getX() + dx - 3.0 * radius), (int)(bounds.getY() + dy - 3.0 * radius));
  }

  private BufferedImage blur(AbstractSceneNode node, AbstractStyle fillStyle, StrokeStyle strokeStyle, double radius, Color color)
  {
    Graphics2D shadowGraphics = null;
    Shape shape = (Shape)node.nativeSceneNode;
    Rectangle bounds = shape.getBounds();
    int height = bounds.height;
    int width = bounds.width;
    boolean isText = node instanceof TextSceneItem || node instanceof TextPathSceneItem;

    // The padding gives the blur room to spread: width 50 and radius 4 give an image 74 wide.
    int imageHeight = height + (int)(6.0 * radius);
    int imageWidth = width + (int)(6.0 * radius);

    BufferedImage bi = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_ARGB);

    shadowGraphics = bi.createGraphics();

    try
    {
      shadowGraphics.setRenderingHints(g.getRenderingHints());
      // Moves the top-left corner of the shape's bounds to (3·radius, 3·radius) inside the image.
      shadowGraphics.translate(-bounds.x + 3.0 * radius, -bounds.y + 3.0 * radius);
      // Text nodes paint nothing here, so their image stays fully transparent.
      if (!isText)
      {
        AWTAbstractRenderer.applyFill(shape, shadowGraphics, fillStyle);
        AWTAbstractRenderer.applyStroke(shape, shadowGraphics, strokeStyle);
      }
    }
    finally
    {
      shadowGraphics.dispose();
    }

    int rgba = 0;
    int alpha = 0;

    if (color != null)
    {
      int effectColor = color.getRGB();
      double alphaScaler = GraphicsUtil.getAlpha(effectColor) / 255.0;

      for (int y = 0; y < imageHeight; y++)
      {
        for (int x = 0; x < imageWidth; x++)
        {
          // The new alpha is the painted alpha times the colour's alpha fraction, e.g. 255 painted
          // with colour alpha 128 gives 128; GraphicsUtil.updateAlpha then writes it with
          // effectColor.
          rgba = bi.getRGB(x, y);
          alpha = GraphicsUtil.getAlpha(rgba);

          // scale alpha by alpha of the color
          alpha = (int)Math.round(alpha * alphaScaler);
          bi.setRGB(x, y, GraphicsUtil.updateAlpha(alpha, effectColor));
        }
      }
    }
    else
    {
      // for null effect color we just use the alpha channel to determine the mask
      // so remove color info but keep the alpha
      for (int y = 0; y < imageHeight; y++)
      {
        for (int x = 0; x < imageWidth; x++)
        {
          rgba = bi.getRGB(x, y);
          alpha = GraphicsUtil.getAlpha(rgba);
          bi.setRGB(x, y, GraphicsUtil.rgb(alpha, 0, 0, 0));
        }
      }

    }

    // The radius is truncated to whole pixels, e.g. 2.7 blurs with 2.
    GraphicsUtil.gaussianBlurBufferedImage(bi, (int) radius);

    return bi;
  }

}
