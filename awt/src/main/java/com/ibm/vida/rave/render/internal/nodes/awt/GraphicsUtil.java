package com.ibm.vida.rave.render.internal.nodes.awt;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.awt.image.WritableRaster;

/**A place to stash graphics utilities which is not currently in use in Java AWT.
 */
public class GraphicsUtil
{
	/**Extract the alpha component from a packed RGBA integer
	 * @param rgba - packed integer
	 * @return the alpha component (0-255)
	 */
	public static int getAlpha(int rgba) { return (rgba>>24) & 255; }
	
	/**Extract the red component from a packed RGBA integer
	 * @param rgba - packed integer
	 * @return the red component (0-255)
	 */
	public static int getRed(int rgba) { return (rgba>>16) & 255; }
	
	/**Extract the green component from a packed RGBA integer
	 * @param rgba - packed integer
	 * @return the green component (0-255)
	 */
	public static int getGreen(int rgba) { return (rgba>>8) & 255; }
	
	/**Extract the blue component from a packed RGBA integer
	 * @param rgba - packed integer
	 * @return the blue component (0-255)
	 */
	public static int getBlue(int rgba) { return rgba & 255; }
	
	/**Pack 4 color values into a RGBA integer
	 * @param a,r,g,b values (0-255) to be packed, only the low 8 bits are preserved
	 * @return the packaged integer
	 */
	public static int rgb(int a, int r, int g, int b) { return (a&0xFF)<<24|(r&0xFF)<<16|(g&0xFF)<<8|(b&0xFF); }
	
	/**Change only the alpha channel of a packed integer
	 * @param newAlpha - the new alpha component (only low 8 bits preserved)
	 * @param curRGBA - the packed integer to have its alpha changed
	 * @return the modified integer
	 */
	public static int updateAlpha( int newAlpha, int curRGBA )
	{
		return rgb(newAlpha,getRed(curRGBA),getGreen(curRGBA),getBlue(curRGBA));
	}
	
	
	/**Perform a gaussian blur on a buffered image. This (mostly) operates in-place but will trash
	 * the alpha info in the edge pixels.
	 * @param image - image to blur
	 * @param featherAmount - how deep into the blur to go
	 */
	public static void gaussianBlurBufferedImage(BufferedImage image, int featherAmount)
	{
		// With zero feather the divisor would be 1, leaving the image unchanged.
		if(featherAmount == 0)
		{
			return;
		}
		
		int width = image.getWidth();
		int height = image.getHeight();
		WritableRaster raster = image.getRaster();
		// The cast only holds for images backed by an int buffer; any other image type throws
		// ClassCastException. The last pass writes straight into this array, so the image changes
		// in place.
		int pixelsImage[] = ((DataBufferInt)raster.getDataBuffer()).getData();

		final int size = pixelsImage.length;
		int pixelsOut1[] = new int[size];
		int pixelsOut2[] = new int[size];
		int pixelsOut3[] = new int[size];
		
		// Three box passes approximate a gaussian. Rows run first, then columns stepping by width.
		for( int y = 0; y < height; y++ ) {
			boxBlur(pixelsImage, pixelsOut1, y*width, width,  1, featherAmount);
			boxBlur(pixelsOut1,  pixelsOut2, y*width, width,  1, featherAmount);
			boxBlur(pixelsOut2,  pixelsOut3, y*width, width,  1, featherAmount);
		}
		
		for( int x = 0; x < width; x++ ) {
			boxBlur(pixelsOut3,  pixelsOut2, x, height, width, featherAmount);
			boxBlur(pixelsOut2,  pixelsOut1, x, height, width, featherAmount);
			boxBlur(pixelsOut1,  pixelsImage,x, height, width, featherAmount);
		}
	}

	/**Helper to perform a box blur on the pixel array
	 * @param pixelsIn the image pixels
	 * @param pixelsOut scratch pixel storage
	 * @param start image start offset
	 * @param length image length
	 * @param increment step between consecutive pixels in the array
	 * @param feather blur amound
	 */
	private static void boxBlur( int[] pixelsIn, int[] pixelsOut, int start, int length, int increment, int feather )
	{
		final int divisor = 2*feather+1;
		int r = 0, g = 0, b = 0, a = 0;
		int dividedR = 0, dividedG = 0, dividedB = 0, dividedA = 0;
		int rgbaToSubtract = 0;
		int rgba = 0;
		int currentIdx = 0;
		final int divisorIncrement = divisor*increment;
		final int featherIncrement = feather*increment;
		for( int i=0; i<length; i++ ) {
			currentIdx = start + i*increment;
			rgba = pixelsIn[currentIdx];
			r += getRed(rgba);
			g += getGreen(rgba);
			b += getBlue(rgba);
			a += getAlpha(rgba);

			// This drops the pixel leaving the window, so the window always holds exactly divisor
			// pixels.
			if( i >= divisor ) {
				rgbaToSubtract = pixelsIn[currentIdx-divisorIncrement];
				r -= getRed(rgbaToSubtract);
				g -= getGreen(rgbaToSubtract);
				b -= getBlue(rgbaToSubtract);
				a -= getAlpha(rgbaToSubtract);
			}

			if( i >= feather ) {
				dividedR = r/divisor;
				dividedG = g/divisor;
				dividedB = b/divisor;
				dividedA = a/divisor;
				// The result lands feather steps behind i, at the window's centre. With feather=2
				// the divisor is 5, and at i=4 the sum of pixels 0..4 goes to pixel 2. Early
				// windows are partial but still divided by the full divisor, so edges fade toward
				// zero. The last feather pixels of each line are never written by this pass.
				pixelsOut[currentIdx-featherIncrement] = rgb(dividedA, dividedR, dividedG, dividedB);
			}
		}
	}
}
