package com.ibm.vida.vizbundles.extensions.decorations;

import com.ibm.vida.vizbundles.common.rave2.Rave2Common;
import com.ibm.vipr.renderingservice.property.Font;

/**
 * What lines and markers have in common: an id (also the CSS class of the shape that draws
 * them, so unique and stable), a legend entry (title, showInLegend, selected) and a caption.
 * Properties: "id", "title", "showInLegend", "selected", "caption", "font".
 */
public abstract class AbstractDecoration {

	private final String id;
	private final String title;
	private final boolean showInLegend;
	private final boolean selected;
	private final String caption;
	private final Font font;

	protected AbstractDecoration(DecorationProperties _properties) {
		// The generated id is new on every construction. Pass "id" to keep the CSS class stable
		// across rebuilds. An id given as null stays null.
		id = _properties.getString("id", getClass().getSimpleName() + "_" + Rave2Common.createUniqueId());
		title = _properties.getString("title", null);
		showInLegend = _properties.getBoolean("showInLegend", false);
		selected = _properties.getBoolean("selected", false);
		caption = _properties.getString("caption", null);
		// This is null when absent, so the caption falls back to the chart's font.
		font = _properties.getFont("font");
	}

	public String getId() {
		return id;
	}

	/** @return the caption of the decoration's legend entry */
	public String getTitle() {
		return title;
	}

	public boolean getShowInLegend() {
		return showInLegend;
	}

	public boolean getSelected() {
		return selected;
	}

	/** @return the text drawn beside the decoration, or null for none */
	public String getCaption() {
		return caption;
	}

	/** @return the caption's font, or null to use the chart's */
	public Font getFont() {
		return font;
	}
}
