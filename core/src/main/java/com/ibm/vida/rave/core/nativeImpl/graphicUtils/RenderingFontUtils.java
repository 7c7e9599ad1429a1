package com.ibm.vida.rave.core.nativeImpl.graphicUtils;

import com.ibm.vida.rave.core.css.CSSSize;
import com.ibm.vida.rave.core.css.CSSUnit;
import com.ibm.vida.rave.core.scene.SceneNode;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Finds the AWT font for CSS font properties.
 */
public final class RenderingFontUtils {

	/** The size in pixels of 1em. */
	private static final double EM_PX = 16;

	/**
	 * Shared across threads. Two concurrent misses on one key may each build the font; the later
	 * put replaces the earlier.
	 */
	private static final Map<String, Font> FONTS = new ConcurrentHashMap<String, Font>();

	private static Set<String> installed;

	private RenderingFontUtils() {
	}

	/**
	 * Returns the font for the given CSS font properties.
	 *
	 * @param family a comma separated list of families, possibly quoted; the first installed one (or generic family:
	 *            serif, sans-serif, monospace) is used, sans-serif if none is
	 * @param style "italic" or "oblique" for an italic font
	 * @param weight "bold", "bolder" or 600 and above for a bold font
	 * @param size the font size
	 */
	public static Font findFont(String family, String style, String weight, CSSSize size) {
		float px = (float) toPixels(size);
		// The key holds the size in pixels, so 1em and 16px share an entry, e.g.
		// "serif|italic|bold|16.0".
		String key = family + "|" + style + "|" + weight + "|" + px;
		Font font = FONTS.get(key);
		if (font == null) {
			int awtStyle = Font.PLAIN;
			if ("italic".equals(style) || "oblique".equals(style)) {
				awtStyle |= Font.ITALIC;
			}
			if (isBold(weight)) {
				awtStyle |= Font.BOLD;
			}
			// Size 1 and then deriveFont(float) allow fractional pixel sizes, which the int size
			// of the constructor cannot hold.
			font = new Font(familyName(family), awtStyle, 1).deriveFont(px);
			FONTS.put(key, font);
		}
		return font;
	}

	private static boolean isBold(String weight) {
		if (weight == null) {
			return false;
		}
		if ("bold".equals(weight) || "bolder".equals(weight)) {
			return true;
		}
		try {
			// Numeric weights from 600 upward are bold, so 500 is not. Any other word, such as
			// "normal", is not bold.
			return Double.parseDouble(weight) >= 600;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	private static String familyName(String family) {
		if (family != null) {
			for (String name : family.split(",")) {
				// Quotes are removed and matching ignores case, but an installed name is returned
				// as given.
				String n = name.trim().replace("\"", "").replace("'", "");
				String lower = n.toLowerCase(Locale.ROOT);
				if ("sans-serif".equals(lower)) {
					return Font.SANS_SERIF;
				} else if ("serif".equals(lower)) {
					return Font.SERIF;
				} else if ("monospace".equals(lower)) {
					return Font.MONOSPACED;
				} else if (n.length() > 0 && installedFamilies().contains(lower)) {
					return n;
				}
			}
		}
		return Font.SANS_SERIF;
	}

	/**
	 * The installed families are read once, on first use; fonts installed later are not seen.
	 */
	private static synchronized Set<String> installedFamilies() {
		if (installed == null) {
			Set<String> names = new HashSet<String>();
			for (String name : GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames()) {
				names.add(name.toLowerCase(Locale.ROOT));
			}
			installed = names;
		}
		return installed;
	}

	/** Converts a font size to pixels; null is the default size (1em). */
	private static double toPixels(CSSSize size) {
		if (size == null) {
			return EM_PX;
		}
		switch (size.unit.type) {
		case CSSUnit.EM:
			// em and percent are relative to a fixed 16px, not to a parent: 1.5em is 24px and 75%
			// is 12px.
			return size.value * EM_PX;
		case CSSUnit.PERCENT:
			return size.value * EM_PX / 100;
		default:
			return SceneNode.absoluteSizePx(size);
		}
	}
}
