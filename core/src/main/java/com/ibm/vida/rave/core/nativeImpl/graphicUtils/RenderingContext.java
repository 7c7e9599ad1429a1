package com.ibm.vida.rave.core.nativeImpl.graphicUtils;

import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.color.RGB;
import com.ibm.vida.rave.core.css.CSSSize;
import com.ibm.vida.rave.core.graphicUtils.TextMetrics;
import com.ibm.vida.rave.core.internal.css.CSSUtil;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.font.LineMetrics;
import java.awt.font.TextLayout;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A 2D drawing context (as a canvas "2d" context) over an AWT image: text drawing and measuring, transforms and
 * pixel access.
 */
public class RenderingContext {

	/** The font, in CSS font shorthand syntax. */
	public String font = "10px sans-serif";

	/** The colour text is filled with. */
	public Object fillStyle = "#000000";

	/** The colour text is outlined with. */
	public Object strokeStyle = "#000000";

	/** The alignment of text to its x position: "start", "left", "center", "end" or "right". */
	public String textAlign = "start";

	/** The width of outlines. */
	public double lineWidth = 1;

	/**
	 * The pixels of a rectangle of the image: 4 bytes (red, green, blue, alpha) per pixel, row by row.
	 */
	public static final class ImageData {
		public final int width;
		public final int height;
		public final byte[] data;

		ImageData(int width, int height) {
			this.width = width;
			this.height = height;
			this.data = new byte[width * height * 4];
		}
	}

	/** The drawing state saved by {@link #save()}. */
	private static final class State {
		final AffineTransform transform;
		final String font;
		final Object fillStyle;
		final Object strokeStyle;
		final String textAlign;
		final double lineWidth;

		State(RenderingContext c) {
			// getTransform returns a copy, so later translate or rotate calls do not alter the
			// saved state.
			transform = c.graphics.getTransform();
			font = c.font;
			fillStyle = c.fillStyle;
			strokeStyle = c.strokeStyle;
			textAlign = c.textAlign;
			lineWidth = c.lineWidth;
		}
	}

	private final BufferedImage image;
	private final Graphics2D graphics;
	private final Deque<State> states = new ArrayDeque<State>();

	private String awtFontSpec;
	private Font awtFont;

	public RenderingContext(double width, double height) {
		// The size rounds up and is at least 1 pixel, since BufferedImage rejects zero or negative
		// sizes. For example, 10.2 by 0 gives 11 by 1.
		image = new BufferedImage(Math.max(1, (int) Math.ceil(width)), Math.max(1, (int) Math.ceil(height)), BufferedImage.TYPE_INT_ARGB);
		graphics = image.createGraphics();
		graphics.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		graphics.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		// Fractional metrics keep advances unrounded, so measured widths can be fractional.
		graphics.setRenderingHint(RenderingHints.KEY_FRACTIONALMETRICS, RenderingHints.VALUE_FRACTIONALMETRICS_ON);
	}

	public Graphics2D getGraphics() {
		return graphics;
	}

	public BufferedImage getImage() {
		return image;
	}

	/** Releases the graphics of the image. */
	public void dispose() {
		graphics.dispose();
	}

	/**
	 * Measures the text in the current font. The ascent and descent are those of the font.
	 */
	public TextMetrics measureText(String text) {
		Font f = awtFont();
		String s = text != null ? text : "";
		TextMetrics metrics = new TextMetrics();
		// TextLayout rejects an empty string, so null or empty text measures 0 wide.
		metrics.width = s.length() > 0 ? new TextLayout(s, f, graphics.getFontRenderContext()).getAdvance() : 0;
		// Ascent and descent come from the font's line metrics, not from the ink bounds of the
		// glyphs.
		LineMetrics lm = f.getLineMetrics(s, graphics.getFontRenderContext());
		metrics.actualBoundingBoxAscent = (double) lm.getAscent();
		metrics.actualBoundingBoxDescent = (double) lm.getDescent();
		return metrics;
	}

	/** Makes the rectangle transparent. */
	public void clearRect(double x, double y, double width, double height) {
		Composite composite = graphics.getComposite();
		// The Clear composite makes the pixels transparent instead of painting over them. The
		// previous composite is restored afterwards.
		graphics.setComposite(AlphaComposite.Clear);
		graphics.fill(new java.awt.geom.Rectangle2D.Double(x, y, width, height));
		graphics.setComposite(composite);
	}

	/** Saves the transform and the text and colour settings. */
	public void save() {
		// push and poll make the deque a stack, so restore takes the most recent save.
		states.push(new State(this));
	}

	/** Restores the state last saved. */
	public void restore() {
		// poll returns null on an empty stack, so a restore without a matching save does nothing.
		State s = states.poll();
		if (s != null) {
			graphics.setTransform(s.transform);
			font = s.font;
			fillStyle = s.fillStyle;
			strokeStyle = s.strokeStyle;
			textAlign = s.textAlign;
			lineWidth = s.lineWidth;
		}
	}

	public void translate(double x, double y) {
		graphics.translate(x, y);
	}

	/** Rotates by the angle in radians. */
	public void rotate(double angle) {
		graphics.rotate(angle);
	}

	/** Fills the text with its alphabetic baseline at y. */
	public void fillText(String text, double x, double y) {
		if (text != null && text.length() > 0) {
			TextLayout layout = new TextLayout(text, awtFont(), graphics.getFontRenderContext());
			// The colour is set on every call, since strokeText may have left the stroke colour on
			// the graphics.
			graphics.setColor(color(fillStyle));
			layout.draw(graphics, (float) alignedX(layout, x), (float) y);
		}
	}

	/** Outlines the text with its alphabetic baseline at y. */
	public void strokeText(String text, double x, double y) {
		if (text != null && text.length() > 0) {
			TextLayout layout = new TextLayout(text, awtFont(), graphics.getFontRenderContext());
			graphics.setColor(color(strokeStyle));
			graphics.setStroke(new BasicStroke((float) lineWidth));
			// The outline is built at the aligned baseline origin rather than translating the
			// graphics.
			graphics.draw(layout.getOutline(AffineTransform.getTranslateInstance(alignedX(layout, x), y)));
		}
	}

	/** Returns the pixels of the rectangle; pixels outside the image are transparent black. */
	public ImageData getImageData(double x, double y, double width, double height) {
		int x0 = (int) x;
		int y0 = (int) y;
		// Negative sizes give an empty result. Coordinates truncate toward zero, e.g. 2.9 becomes
		// 2.
		ImageData result = new ImageData(Math.max(0, (int) width), Math.max(0, (int) height));
		byte[] data = result.data;
		for (int j = 0; j < result.height; j++) {
			int py = y0 + j;
			// Rows outside the image are skipped, and their bytes stay 0 (transparent black).
			if (py < 0 || py >= image.getHeight()) {
				continue;
			}
			for (int i = 0; i < result.width; i++) {
				int px = x0 + i;
				if (px < 0 || px >= image.getWidth()) {
					continue;
				}
				int argb = image.getRGB(px, py);
				// Byte offset at 4 bytes per pixel. For example, i=2, j=1 and width 3 give (3+2)*4
				// = 20.
				int k = (j * result.width + i) << 2;
				// The ARGB int is reordered into RGBA bytes. Java bytes are signed, so readers
				// need & 0xFF to get 0 to 255.
				data[k] = (byte) (argb >> 16);
				data[k + 1] = (byte) (argb >> 8);
				data[k + 2] = (byte) argb;
				data[k + 3] = (byte) (argb >>> 24);
			}
		}
		return result;
	}

	private double alignedX(TextLayout layout, double x) {
		if ("center".equals(textAlign)) {
			// For example, an advance of 40 centred at x=100 starts at 80.
			return x - layout.getAdvance() / 2;
		} else if ("end".equals(textAlign) || "right".equals(textAlign)) {
			return x - layout.getAdvance();
		}
		// "start", "left" and any other value draw from x.
		return x;
	}

	/** Returns the AWT font of the font property. */
	private Font awtFont() {
		// The font string is parsed again only when it changes.
		if (awtFont == null || !font.equals(awtFontSpec)) {
			String[] parsed = CSSUtil.parseFont(font);
			// Parsed parts used: 0 is the style, 2 the weight, 3 the size and 5 the family.
			CSSSize size = CSSUtil.parseSize(parsed[3]);
			awtFont = RenderingFontUtils.findFont(parsed[5], parsed[0], CSSUtil.parseWeight(parsed[2]), size);
			awtFontSpec = font;
		}
		return awtFont;
	}

	private static Color color(Object style) {
		if (style instanceof Color) {
			return (Color) style;
		}
		RGB rgb = Rave.rgb(style);
		// Alpha is clamped to 0..1 and scaled, so 0.5 gives 128.
		return new Color(rgb.getR(), rgb.getG(), rgb.getB(), (int) Math.round(Math.max(0, Math.min(1, rgb.getA())) * 255));
	}
}
