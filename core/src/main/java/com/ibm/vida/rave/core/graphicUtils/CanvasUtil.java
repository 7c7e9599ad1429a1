package com.ibm.vida.rave.core.graphicUtils;

import com.ibm.vida.rave.core.nativeImpl.graphicUtils.RenderingContext;

/**
 * The canvas util class allows the creation of a canvas given a specified width & height and the disposing of a rendering context.
 */
public class CanvasUtil
{
	/**
	 * Creates a canvas of the given width and height.
	 *
	 * @param width
	 * @param height
	 */
	public Canvas create(double width, double height)
	{
		// Always returns a new Canvas. No rendering context exists until getContext is called on
		// it.
		return GraphicContextFactory.create(width, height);
	}

	/**
	 * Disposes the given rendering context.
	 *
	 * @param c
	 */
	public void disposeContext(RenderingContext c)
	{
		// A null context throws NullPointerException, because the factory calls dispose on it
		// directly.
		GraphicContextFactory.dispose(c);
	}

	public static final CanvasUtil INSTANCE = new CanvasUtil();

	private  CanvasUtil()
	{

	}
}
