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

	@Override
	public RaveRect calculateBBox() {
		return AWTShapeHelper.convertRect(panel.getBounds());
	}

	public JPanel getPanel() {
		return panel;
	}
}
