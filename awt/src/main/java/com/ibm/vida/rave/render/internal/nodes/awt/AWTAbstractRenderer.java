/*
 * Renders a scene tree into AWT BufferedImages through a Graphics2D, turning the scene's fill,
 * stroke, gradient, shadow, text, image and clip styles into Java2D paints, strokes and shapes. A
 * render begins with start, which creates the RenderContext whose graphics the draw calls use;
 * fill and stroke then set the current styles that the following draw calls read.
 * saveGraphicsState and restoreGraphicsState keep four parallel stacks so that transforms and
 * clips are re-read or re-applied only when transform, addClip or addRectClip changed them since
 * the last save. push and pop send drawing into an offscreen layer and composite it back onto the
 * parent with an opacity.
 */
package com.ibm.vida.rave.render.internal.nodes.awt;

import com.ibm.vida.rave.awt.internal.AWTPath2DHandler;
import com.ibm.vida.rave.awt.internal.AWTShapeHelper;
import com.ibm.vida.rave.core.color.RGB;
import com.ibm.vida.rave.core.geo.PathGenerator;
import com.ibm.vida.rave.core.geom.RaveRect;
import com.ibm.vida.rave.core.nativeImpl.graphicUtils.RenderingFontUtils;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.CallbackFunction;
import com.ibm.vida.rave.core.selector.Selector;
import com.ibm.vida.rave.render.AbstractRenderer;
import com.ibm.vida.rave.render.internal.nodes.AbstractSceneNode;
import com.ibm.vida.rave.render.internal.nodes.CircleSceneItem;
import com.ibm.vida.rave.render.internal.nodes.ClipPathSceneItem;
import com.ibm.vida.rave.render.internal.nodes.EllipseSceneItem;
import com.ibm.vida.rave.render.internal.nodes.ImageSceneItem;
import com.ibm.vida.rave.render.internal.nodes.LineSceneItem;
import com.ibm.vida.rave.render.internal.nodes.PathSceneItem;
import com.ibm.vida.rave.render.internal.nodes.RectSceneItem;
import com.ibm.vida.rave.render.internal.nodes.TextPathSceneItem;
import com.ibm.vida.rave.render.internal.nodes.TextSceneItem;
import com.ibm.vida.rave.render.internal.style.AbstractStyle;
import com.ibm.vida.rave.render.internal.style.FontStyle;
import com.ibm.vida.rave.render.internal.style.GradientStop;
import com.ibm.vida.rave.render.internal.style.LinearGradientFillStyle;
import com.ibm.vida.rave.render.internal.style.RadialGradientFillStyle;
import com.ibm.vida.rave.render.internal.style.ShadowStyle;
import com.ibm.vida.rave.render.internal.style.StrokeStyle;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.LinearGradientPaint;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.RenderingHints;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Path2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RectangularShape;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Stack;

import javax.imageio.ImageIO;

public abstract class AWTAbstractRenderer extends AbstractRenderer
{
    /**
     * Fully transparent black, used when clearing pixels and as the paint for gradients that have
     * no stops.
     */
    private static final Color COLOR_TRANSPARENT = new Color(0, 0, 0, 0);

    public AWTAbstractRenderer(SceneNode root)
    {
        super(root);
    }

    /**
     * Always the graphics of renderContext: start, push and pop replace both together.
     */
    private Graphics2D graphics;

    /**
     * Saved transforms and clips, one entry per saveGraphicsState; each entry pairs with the flag
     * at the same depth in transformsChanged or clipsChanged, which records whether the live
     * graphics was altered after that save.
     */
    private final Stack<AffineTransform> transforms = new Stack<AffineTransform>();
    private final Stack<Shape> clips = new Stack<Shape>();
    private final Stack<Boolean> clipsChanged = new Stack<Boolean>();
    private final Stack<Boolean> transformsChanged = new Stack<Boolean>();
    
    /**
     * True only while addClip runs; the shape draw methods draw nothing while it is set.
     */
    private boolean clipping = false;

    /**
     * Set by fill and stroke; null means nothing is filled or stroked, including when a style was
     * given but is not visible.
     */
    private AbstractStyle currentFillStyle;
    private StrokeStyle currentStrokeStyle;

    /**
     * Maps an image href to its parsed URL so repeated drawImage calls with the same href skip
     * parsing; the stream is still opened on every call.
     */
    private final Map<String, URL> urlCache = new HashMap<String, URL>();
    /**
     * Parent contexts suspended by push, taken back in reverse order by pop.
     */
    private final Stack<RenderContext> renderContexts = new Stack<RenderContext>();

    protected RenderContext renderContext;

    public BufferedImage getRenderImage()
    {
        return renderContext.image;
    }

    public void addRectClip(RaveRect newClip)
    {
        // setClip replaces the current clip rather than intersecting with it, unlike addClip.
        graphics.setClip(AWTShapeHelper.convertRect(newClip));
        updateClipChanged();
    }

    private void updateTransformChanged()
    {
        // Both flag stacks are pushed and popped together, so their sizes match and the top index
        // is the same; at least one saveGraphicsState must come first, otherwise Stack.set at
        // index -1 throws.
        transformsChanged.set(clipsChanged.size() -1, Boolean.TRUE);
    }

    private void updateClipChanged()
    {
        // Marks the top save as having a changed clip so restoreGraphicsState puts the saved clip
        // back; the same precondition applies.
        clipsChanged.set(clipsChanged.size() -1, Boolean.TRUE);
    }

    /**
     * Pushes based on the transform if anything has changed
     * the add*Clip functions will add changes if it has been called since the last push
     */
    public void saveGraphicsState()
    {
        // If nothing changed the transform since the previous save, the live transform still
        // equals the one saved there, so that entry is reused instead of asking graphics for a new
        // copy; the empty case covers the first save.
        if(transformsChanged.isEmpty() || transformsChanged.peek())
        {
            transforms.push(graphics.getTransform());               
        }
        else
        {
            transforms.push(transforms.peek());
        }
        transformsChanged.push(Boolean.FALSE);

        // The same reuse for the clip; getClip returns null when there is no clip, and that null
        // is pushed and later restored as no clip.
        if(clipsChanged.isEmpty() || clipsChanged.peek())
        {
            clips.push(graphics.getClip());
        }
        else
        {
            clips.push(clips.peek());
        }
        clipsChanged.push(Boolean.FALSE);
    }

    /**
     * Pops based on the transform if anything has changed
     */
    public void restoreGraphicsState()
    {
        AffineTransform transform = transforms.pop();
        // Only a transform flagged as changed is re-applied, since otherwise the graphics still
        // holds it; a null saved transform is skipped.
        if(transformsChanged.pop())
        {
            if(transform != null)
            {
                graphics.setTransform(transform);   
            }
        }
        
        Shape clip = clips.pop();
        // The saved clip is set back only when flagged; a saved null clears the clip.
        if(clipsChanged.pop())
        {
            graphics.setClip(clip);   
        }
    }

    public void start(boolean renderFromScratch)
    {
        // Every start makes a fresh image sized from getWidth and getHeight.
        RenderContext rc = new RenderContext(getWidth(), getHeight());
        graphics = rc.graphics2D;

        // For an incremental render the previous frame's pixels are copied into the new raster, so
        // renderContext must already exist from an earlier start; from scratch the new image stays
        // fully transparent.
        if(!renderFromScratch)
        {
            renderContext.image.copyData(rc.image.getRaster());
        }

        renderContext = rc;
    }

    public void clearRect(RaveRect rect)
    {
        // clearRect fills with the background colour, so the background is swapped to transparent
        // for the call and put back afterwards. Origin and size round separately: x 1.6 with width
        // 2.2 clears from 1 with width 3.
        Color bg = graphics.getBackground();
        graphics.setBackground(COLOR_TRANSPARENT);
        graphics.clearRect((int) Math.floor(rect.x), (int) Math.floor(rect.y), (int) Math.ceil(rect.width), (int) Math.ceil(rect.height));
        graphics.setBackground(bg);
    }

    public void fill(AbstractStyle fill)
    {
        // Reset first so a null or invisible fill clears the previous style instead of leaving it
        // active.
        currentFillStyle = null;

        if (fill != null && fill.isVisible())
        {
            currentFillStyle = fill;
        }
    }

    /**
     * Sets the paint even when shape is null, which drawText relies on to colour glyphs; a null
     * style leaves paint and pixels untouched.
     */
    public final static void applyFill(Shape shape, Graphics2D graphics, AbstractStyle fillStyle)
    {
        if (fillStyle != null)
        {
            graphics.setPaint(convertFill(fillStyle));

            if (shape != null)
            {
                graphics.fill(shape);
            }
        }
    }

    private static Paint convertFill(AbstractStyle fill)
    {
        // The type code selects the conversion: 1001 is cast to a linear gradient style, 1002 to a
        // radial one, and any other code becomes a flat colour with opacity.
        switch (fill.getType())
        {
            case 1001:

                LinearGradientFillStyle linearGradiantStyle = (LinearGradientFillStyle) fill;
                Point2D start = new Point2D.Double(linearGradiantStyle.x1, linearGradiantStyle.y1);
                Point2D end = new Point2D.Double(linearGradiantStyle.x2, linearGradiantStyle.y2);

                // Equal start and end points yield null, because LinearGradientPaint rejects them.
                if (start.equals(end))
                {
                    return null;
                }

                List<GradientStop> linearStops = linearGradiantStyle.getStops();
                int size = linearStops.size();

                // Two or more stops make a real gradient, one stop becomes a flat colour, and none
                // gives transparent.
                if (size >= 2)
                {
                    return new LinearGradientPaint(start, end, getGradientOffsets(linearStops), getGradientColors(linearStops));
                }

                else if (size == 1)
                {
                    return getFirstStopColor(linearStops);
                }

                else
                {
                    return COLOR_TRANSPARENT;
                }

            case 1002:

                RadialGradientFillStyle radialGradientStyle = (RadialGradientFillStyle) fill;
                // A radius of zero or less yields null, because RadialGradientPaint needs a
                // positive radius.
                float radius = (float) radialGradientStyle.r;

                if (radius > 0)
                {
                    Point2D centre = new Point2D.Double(radialGradientStyle.cx, radialGradientStyle.cy);
                    Point2D focus = new Point2D.Double(radialGradientStyle.fx, radialGradientStyle.fy);
                    List<GradientStop> stops = radialGradientStyle.getStops();
                    int rSize = stops.size();

                    if (stops.size() >= 2)
                    {
                        // NO_CYCLE extends the end colours beyond the radius instead of repeating
                        // the gradient.
                        return new RadialGradientPaint(centre, radius, focus, getGradientOffsets(stops), getGradientColors(stops), MultipleGradientPaint.CycleMethod.NO_CYCLE);
                    }

                    else if (rSize == 1)
                    {
                        return getFirstStopColor(stops);
                    }

                    else
                    {
                        return COLOR_TRANSPARENT;
                    }
                }

                return null;

            default:
                return convertColor(fill.calculateColorWithOpacity());
        }
    }

    private static float[] getGradientOffsets(List<GradientStop> stops)
    {
        // Offsets are copied in list order unchanged; MultipleGradientPaint requires them to
        // increase within 0 to 1.
        float[] offsets = new float[stops.size()];
        int index = 0;

        for (GradientStop stop : stops)
        {
            offsets[index++] = (float) stop.getOffset();
        }

        return offsets;
    }

    private static Color[] getGradientColors(List<GradientStop> stops)
    {
        // Colours follow the same order as the offsets, so index i in both arrays describes one
        // stop.
        Color[] colors = new Color[stops.size()];
        int index = 0;

        for (GradientStop stop : stops)
        {
            colors[index++] = convertColor(stop.calculateColor());
        }

        return colors;
    }

    private static Paint getFirstStopColor(List<GradientStop> stops)
    {
        return convertColor(stops.get(0).calculateColor());
    }

    private static Color convertColor(RGB color)
    {
        // Alpha goes from a fraction to 0-255 by truncation: 0.5 gives 127 and 1.0 gives 255.
        return new Color(color.getR(), color.getG(), color.getB(), (int) (color.getA() * 255));
    }

    public void stroke(StrokeStyle stroke)
    {
        // Same reset-then-set pattern as fill.
        currentStrokeStyle = null;

        if (stroke != null && stroke.isVisible())
        {
            currentStrokeStyle = stroke;
        }
    }

    public static void applyStroke(Shape shape, Graphics2D g, StrokeStyle stroke)
    {
        if (shape != null && stroke != null)
        {
            // Same alpha conversion as convertColor.
            RGB color = stroke.calculateColorWithOpacity();
            g.setPaint(new Color(color.getR(), color.getG(), color.getB(), (int) (color.getA() * 255)));
            // Cap and join names are matched as strings; any other or null value falls back to
            // butt caps and miter joins.
            int cap = BasicStroke.CAP_BUTT;

            if ("round".equals(stroke.getLineCap()))
            {
                cap = BasicStroke.CAP_ROUND;
            }

            else if ("square".equals(stroke.getLineCap()))
            {
                cap = BasicStroke.CAP_SQUARE;
            }

            int join = BasicStroke.JOIN_MITER;

            if ("round".equals(stroke.getLineJoin()))
            {
                join = BasicStroke.JOIN_ROUND;
            }

            else if ("bevel".equals(stroke.getLineJoin()))
            {
                join = BasicStroke.JOIN_BEVEL;
            }

            // Width, miter limit and dash offset are narrowed to float; the dash array is passed
            // as given.
            g.setStroke(new BasicStroke((float) stroke.getWidth(), cap, join, (float) stroke.getMiterLimit(), stroke.getDashArray(), (float) stroke.getDashOffset()));
            g.draw(shape);
        }
    }

    public void drawEllipse(EllipseSceneItem ellipse)
    {
        double rx = ellipse.getRx();
        double ry = ellipse.getRy();

        if (!clipping)
        {
            // Draws only when both radii are positive and a style is set; the Ellipse2D must
            // already hold the frame set by the node's doLayout.
            if (rx > 0 && ry > 0 && (currentFillStyle != null || currentStrokeStyle != null))
            {
                applyFill((Ellipse2D)ellipse.nativeSceneNode, graphics, currentFillStyle);

                if (currentStrokeStyle != null)
                {
                    applyStroke((Ellipse2D)ellipse.nativeSceneNode, graphics, currentStrokeStyle);
                }
            }
        }
    }

    public void drawRect(RectSceneItem rect)
    {
        double width = rect.getWidth();
        double height = rect.getHeight();

        if (!clipping)
        {
            // A zero or negative width or height draws nothing.
            if (width > 0 && height > 0 && (currentFillStyle != null || currentStrokeStyle != null))
            {
                applyFill((RectangularShape)rect.nativeSceneNode, graphics, currentFillStyle);

                if (currentStrokeStyle != null)
                {
                    applyStroke((RectangularShape)rect.nativeSceneNode, graphics, currentStrokeStyle);
                }
            }
        }
    }

    public void drawLine(LineSceneItem line)
    {
        // Lines are only stroked; a fill style has no effect on them.
        if (currentStrokeStyle != null)
        {
            applyStroke((Line2D)line.nativeSceneNode, graphics, currentStrokeStyle);
        }
    }

    public void drawText(TextSceneItem textItem)
    {
        // The text origin is truncated to whole pixels.
        int x = (int) textItem.getX();
        int y = (int) textItem.getY();

        String text = textItem.getTextString();
        if(text == null || text.isEmpty())
        {
            return;
        }

        FontStyle style = textItem.getFontStyle();

        Font font = RenderingFontUtils.findFont(style.getFamily(), style.getStyle(), style.getWeight(), style.getCSSSize());
        graphics.setFont(font);
        // Sets the paint from the fill; a shadow colour may overwrite it, which is why the fill is
        // applied again before the main text.
        applyFill(null, graphics, currentFillStyle);

        // Laid out once and drawn up to three times: shadow, fill and outline.
        TextLayout text_layout = new TextLayout(text, font, graphics.getFontRenderContext());

        ShadowStyle shadow = textItem.getShadow();
        if(shadow != null)
        {
            // Shadow offsets are turned into pixels by the node, truncated and added to the text
            // origin.
            int dx = (int) textItem.getSizePx(shadow.offset_x);
            int dy = (int) textItem.getSizePx(shadow.offset_y);
            Color color;

            if (shadow.color != null)
            {
                color = (Color) convertFill(shadow);
            }
            else
            {
                color = graphics.getColor(); // Use text colour
            }

            graphics.setColor(color);
            text_layout.draw(graphics, x + dx, y + dy);
        }

        // Restores the fill paint that the shadow colour replaced; with a null fill style the
        // current paint is left as it is.
        applyFill(null, graphics, currentFillStyle);
        text_layout.draw(graphics, x, y);

        if (currentStrokeStyle != null)
        {
            // The outline is built around the layout's origin, so it is drawn after translating to
            // x, y, and the earlier transform is set back afterwards.
            Shape outline = text_layout.getOutline(null);
            graphics.setColor((Color) convertFill(currentStrokeStyle));
            graphics.setStroke(convertStroke(currentStrokeStyle));

            AffineTransform transform = graphics.getTransform();
            graphics.translate(x, y);
            graphics.draw(outline);
            graphics.setTransform(transform);
            // Flags the transform as changed so the next restoreGraphicsState re-applies the saved
            // one.
            updateTransformChanged();
        }
    }

    public void drawTextPath(final TextPathSceneItem textPath, Selector paths)
    {
        final String text = textPath.getTextString();

        // Text on a path is drawn only when it has text and its parent is a TextSceneItem.
        if(text == null || text.isEmpty() || !(textPath.getParentNode() instanceof TextSceneItem))
        {
            return;
        }

        final double xoffset = textPath.getXOffset();
        final double yoffset = textPath.getYOffset();

        FontStyle style = textPath.getFontStyle();
        final Font font = RenderingFontUtils.findFont(style.getFamily(), style.getStyle(), style.getWeight(), style.getCSSSize());
        // Antialiasing stays on for later drawing with this graphics, not just this call.
        graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        graphics.setFont(font);
        applyFill(null, graphics, currentFillStyle);
        
        // Glyphs along the path are only filled, so nothing is drawn without a fill style.
        if(currentFillStyle != null)
        {
            final AWTAbstractRenderer self = this;
            // Each selected node is cast to PathSceneItem; its generator replays the path into a
            // fresh even-odd Path2D through AWTPath2DHandler, then the text is bent along it with
            // the offsets and filled with the paint set above.
            paths.each(new CallbackFunction<SceneNode>() {
                @Override
                public void run(SceneNode context, Object data, int index, int groupIndex) {

                    PathSceneItem pathNode = (PathSceneItem) context;
                    PathGenerator<?> generator = pathNode.getPath();
                    {
                        Path2D path2d = new Path2D.Double(Path2D.WIND_EVEN_ODD);
                        AWTPath2DHandler path2dHandler = new AWTPath2DHandler(path2d);
                        generator.draw(path2dHandler);
                        Shape toDraw = TextPathUtility.transformTextOnPath(path2d, text, font, graphics.getFontRenderContext(), xoffset, yoffset);
                        self.graphics.fill(toDraw);
                    }
                }
            });
        }
    }

    /**
     * Builds the same BasicStroke as applyStroke, for drawing that sets the stroke itself, such as
     * the text outline.
     */
    private static Stroke convertStroke(StrokeStyle stroke)
    {
        String capString = stroke.getLineCap();
        int cap = BasicStroke.CAP_BUTT;

        if ("round".equals(capString))
        {
            cap = BasicStroke.CAP_ROUND;
        }
        else if ("square".equals(capString))
        {
            cap = BasicStroke.CAP_SQUARE;
        }

        String joinString = stroke.getLineJoin();
        int join = BasicStroke.JOIN_MITER;
        
        if ("round".equals(joinString))
        {
            join = BasicStroke.JOIN_ROUND;
        }
        else if ("bevel".equals(joinString))
        {
            join = BasicStroke.JOIN_BEVEL;
        }

        return new BasicStroke((float) stroke.getWidth(), cap, join, (float) stroke.getMiterLimit(), stroke.getDashArray(), (float) stroke.getDashOffset());
    }

    public void drawCircle(CircleSceneItem circle)
    {
        double width;
        double height;

        // Width and height are both the diameter, so a radius of 0 or less skips drawing.
        width = height = circle.getR() * 2;

        if (!clipping)
        {
            if (width > 0 && height > 0 && (currentFillStyle != null || currentStrokeStyle != null))
            {
                if(currentFillStyle != null)
                {
                    applyFill((Ellipse2D)circle.nativeSceneNode, graphics, currentFillStyle);
                }
                
                if (currentStrokeStyle != null)
                {
                    applyStroke((Ellipse2D)circle.nativeSceneNode, graphics, currentStrokeStyle);
                }
            }
        }
    }

    public void drawPath(PathSceneItem path)
    {
        // Nothing is drawn without a path generator or while clipping.
        PathGenerator<?> generator = path.getPath();
        if(generator != null)
        {
            if (!clipping)
            {   
                ShadowStyle shadow = path.getShadow();
                if(shadow != null)
                {
                    // The shadow is rendered before the fill and stroke so the shape lies on top
                    // of it.
                    AWTShadowRenderer shadowRenderer = new AWTShadowRenderer(graphics, shadow);
                    shadowRenderer.render(path, currentFillStyle, currentStrokeStyle);
                }
                
                // applyFill and applyStroke each do nothing for a null style.
                applyFill((Path2D)path.nativeSceneNode, graphics, currentFillStyle);
                applyStroke((Path2D)path.nativeSceneNode, graphics, currentStrokeStyle);
            }
        }
    }

    public void drawImage(ImageSceneItem image)
    {
        InputStream connection = null;
        // Saved so the finally block restores it whether the image was drawn, failed or never
        // opened.
        Composite previousComposite = graphics.getComposite();

        String href = image.getHref();
        if (href != null && href.length() > 0)
        {
            URL url = urlCache.get(image.getHref());

            try
            {
                if (url == null)
                {
                    url = new URL(image.getHref());
                    urlCache.put(image.getHref(), url);
                }

                connection = url.openStream();

                if (connection != null)
                {
                    // Image opacity comes from the fill style's opacity as a SRC_OVER alpha;
                    // without a fill style the current composite is used.
                    if(currentFillStyle != null)
                    {
                        double opacity = currentFillStyle.getOpacity();
                        AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) opacity);
                        graphics.setComposite(ac);
                    }
                    
                    Image awtImage = ImageIO.read(connection);
                    // The image is scaled into the node's box, with position and size truncated to
                    // int.
                    graphics.drawImage(awtImage, (int) image.getX(), (int) image.getY(), (int) image.getWidth(), (int) image.getHeight(), null);
                }
            }

            catch (MalformedURLException e)
            {
                // TODO: Trigger error down the render chain
            }

            catch (IOException e)
            {
                // TODO: Trigger error down the render chain
            }

            finally
            {
                graphics.setComposite(previousComposite);
                try
                {
                    // Errors while closing the stream are ignored.
                    if (connection != null)
                    {
                        connection.close();
                    }
                }
                catch (IOException ioe)
                {
                }
            }
        }
    }

    public void addClip(ClipPathSceneItem clip)
    {
        // While set, the shape draw methods draw nothing; it is reset at the end.
        clipping = true;
        List<SceneNode> childNodes = clip.getChildNodes();

        // graphics.clip intersects with the existing clip, so every case narrows it; with no
        // children an empty rectangle leaves nothing visible.
        if (childNodes.size() == 0)
        {
            //If there are no clip shapes then clip to nothing
            graphics.clip(new Rectangle2D.Double(-10000.0, -10000.0, 0.0,0.0));
            updateClipChanged();
        }
        else if (childNodes.size() == 1)
        {
            // Children must be AbstractSceneNode instances whose native node is an already
            // laid-out Shape.
            AbstractSceneNode node = (AbstractSceneNode) childNodes.get(0);
            graphics.clip((Shape)node.nativeSceneNode);
            updateClipChanged();
        }
        else if (childNodes.size() > 1)
        {
            // Several children are appended unconnected into one path, so the clip is their
            // combined area under the default non-zero winding rule.
            Path2D path = new Path2D.Double();

            for (SceneNode child : childNodes)
            {
                AbstractSceneNode node = (AbstractSceneNode) child;
                path.append((Shape) node.nativeSceneNode, false);
            }

            graphics.clip(path);
            updateClipChanged();
        }

        clipping = false;
    }

    public void transform(double m00, double m10, double m01, double m11, double m02, double m12)
    {
        // Argument order matches the AffineTransform constructor: scale x, shear y, shear x, scale
        // y, translate x, translate y; graphics.transform composes it with the current transform,
        // so calls accumulate.
        AffineTransform transform = new AffineTransform(m00, m10, m01, m11, m02, m12);
        graphics.transform(transform);
        updateTransformChanged();
    }

    /**
     * Returns the graphics of the current layer, which changes on start, push and pop.
     */
    public Graphics2D getGraphics()
    {
        return graphics;
    }

    public void push()
    {
        renderContexts.push(renderContext);

        // Read before the switch so the new layer starts in the same user space as the parent.
        AffineTransform at = graphics.getTransform();

        // Saves on the parent graphics, which graphics still refers to here; pop restores it after
        // switching back.
        saveGraphicsState();
        // The layer is a full-size, initially transparent image.
        renderContext = new RenderContext(getWidth(), getHeight());

        graphics = renderContext.graphics2D;
        graphics.transform(at);
    }

    public void pop(double opacity)
    {
        BufferedImage img = renderContext.image;

        // Only the layer's graphics is released; its image remains usable for compositing.
        graphics.dispose();
        RenderContext rc = renderContexts.pop();
        AffineTransform parentTransform = rc.graphics2D.getTransform();

        renderContext = rc;
        graphics = rc.graphics2D;
        // The layer's pixels already carry the transform, so it is composited at identity and the
        // parent transform is put back afterwards.
        graphics.setTransform(new AffineTransform());
        drawTransparentImage(img, opacity);
        graphics.setTransform(parentTransform);

        // Restores the parent state saved by push.
        restoreGraphicsState();
    }

    public void shapeRendering(String mode)
    {
        // crispEdges selects STROKE_NORMALIZE; any other value, including null, uses the default
        // stroke control.
        Object hint = ("crispEdges".equals(mode) ? RenderingHints.VALUE_STROKE_NORMALIZE : RenderingHints.VALUE_STROKE_DEFAULT);
        graphics.setRenderingHint(RenderingHints.KEY_STROKE_CONTROL, hint);
    }

    private void drawTransparentImage(BufferedImage image, double opacity)
    {
         Composite currentComp = graphics.getComposite();
         // AlphaComposite.getInstance accepts only alphas from 0 to 1 and throws outside that
         // range.
         AlphaComposite ac = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, (float) opacity);
         graphics.setComposite(ac);
         graphics.drawImage(image, 0, 0, null);
         graphics.setComposite(currentComp);
    }

    /**
     * One drawing surface: an image with alpha and its graphics, antialiasing on.
     */
    private class RenderContext
    {
        public Graphics2D graphics2D;
        public BufferedImage image;

        public RenderContext(double width, double height)
        {
            // BufferedImage rejects zero sizes, so a zero width or height becomes 1; other sizes
            // are truncated to int.
            image = new BufferedImage(width == 0 ? 1 : (int) width, height == 0 ? 1 : (int) height, BufferedImage.TYPE_4BYTE_ABGR);
            graphics2D = image.createGraphics();
            graphics2D.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        }
    }
    
}
