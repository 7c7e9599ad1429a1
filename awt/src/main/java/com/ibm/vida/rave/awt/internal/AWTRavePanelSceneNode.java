package com.ibm.vida.rave.awt.internal;

import com.ibm.vida.rave.core.geom.RaveRect;
import com.ibm.vida.rave.render.internal.nodes.RootSceneItem;

import javax.swing.JPanel;

public class AWTRavePanelSceneNode extends RootSceneItem {

	private final JPanel panel;

	public AWTRavePanelSceneNode(JPanel panel) {
		super("awt", null);
		this.panel = panel;
	}

	/** The panel in its own coordinates, those of the AWT events' positions (UIEvent.clientX/Y). */
	@Override
	public RaveRect calculateBBox() {
		// The size is read from the panel on every call, so it follows resizes rather than the
		// width and height attributes.
		return new RaveRect(0, 0, panel.getWidth(), panel.getHeight());
	}

	public JPanel getPanel() {
		return panel;
	}
}
