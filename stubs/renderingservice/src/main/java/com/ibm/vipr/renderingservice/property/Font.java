/*
 * Stand-in (stubs/) for the rendering-service host API type Font: a font property value made of
 * an optional family, size, style and weight (a null part is "not set"), with CSS helpers.
 */
package com.ibm.vipr.renderingservice.property;

import java.util.Objects;

public class Font {

	/** CSS font-family list, e.g. "Arial, sans-serif"; null if not set. */
	public final String family;
	/** Font size; null if not set. */
	public final Length size;
	/** CSS font-style, e.g. "italic"; null if not set. */
	public final String style;
	/** Font weight; null if not set. */
	public final FontWeight weight;

	public Font(final String _family, final Length _size, final String _style, final FontWeight _weight) {
		family = _family;
		size = _size;
		style = _style;
		weight = _weight;
	}

	public static Font create(final String _family, final Length _size, final String _style, final FontWeight _weight) {
		return new Font(_family, _size, _style, _weight);
	}

	/**
	 * Parses a CSS font shorthand such as "italic bold 12px Arial, sans-serif": optional style
	 * and weight keywords, then an optional size, then the family (the rest of the text).
	 */
	public static Font parse(final String _css) {
		String style = null;
		FontWeight weight = null;
		Length size = null;
		String rest = _css == null ? "" : _css.trim();
		while (!rest.isEmpty()) {
			final int space = rest.indexOf(' ');
			final String word = space < 0 ? rest : rest.substring(0, space);
			final String next = space < 0 ? "" : rest.substring(space + 1).trim();
			if (size == null && (word.equalsIgnoreCase("italic") || word.equalsIgnoreCase("oblique"))) {
				style = word.toLowerCase();
			} else if (size == null && FontWeight.fromCss(word) != null) {
				weight = FontWeight.fromCss(word);
			} else if (size == null && (Character.isDigit(word.charAt(0)) || word.charAt(0) == '.')) {
				// "12px/1.5": the line height is not part of a Font
				final int slash = word.indexOf('/');
				size = Length.parse(slash < 0 ? word : word.substring(0, slash));
			} else {
				break;
			}
			rest = next;
		}
		return new Font(rest.isEmpty() ? null : rest, size, style, weight);
	}

	/**
	 * @return a font with the parts of _font that are set, and the parts of _base for the others;
	 *         either argument may be null
	 */
	public static Font merge(final Font _base, final Font _font) {
		if (_base == null)
			return _font;
		if (_font == null)
			return _base;
		return new Font(
			_font.family != null ? _font.family : _base.family,
			_font.size != null ? _font.size : _base.size,
			_font.style != null ? _font.style : _base.style,
			_font.weight != null ? _font.weight : _base.weight);
	}

	/** @return the size in pixels, em and % taken relative to the given base font size; 0 if not set */
	public double sizePx(final double _baseFontSizePx) {
		return size == null ? 0 : size.calculatePx(_baseFontSizePx, _baseFontSizePx);
	}

	/** @return the CSS font-family value, or "" if not set */
	public String familyCss() {
		return family == null ? "" : family;
	}

	/** @return the CSS font-size value, e.g. "0.75em", or "" if not set */
	public String sizeCss() {
		return size == null ? "" : size.toString();
	}

	/** @return the CSS font-style value, or "" if not set */
	public String styleCss() {
		return style == null ? "" : style;
	}

	/** @return the CSS font-weight value, or "" if not set */
	public String weightCss() {
		return weight == null ? "" : weight.css();
	}

	/** @return the CSS font shorthand of the parts that are set */
	@Override
	public String toString() {
		final StringBuilder css = new StringBuilder();
		for (final String part : new String[] { styleCss(), weightCss(), sizeCss(), familyCss() }) {
			if (!part.isEmpty())
				css.append(css.length() > 0 ? " " : "").append(part);
		}
		return css.toString();
	}

	@Override
	public boolean equals(final Object _other) {
		if (!(_other instanceof Font))
			return false;
		final Font other = (Font) _other;
		return Objects.equals(family, other.family) && Objects.equals(size, other.size)
			&& Objects.equals(style, other.style) && weight == other.weight;
	}

	@Override
	public int hashCode() {
		return Objects.hash(family, size, style, weight);
	}
}
