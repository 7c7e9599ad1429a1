/*
 * Swing panel that hands painting and its scene root to a RavePanelDelegate built from the id and
 * size. paintComponent lets the superclass fill the background first, then draws the delegate's
 * image; dispose unregisters the delegate.
 */
package com.ibm.vida.rave.awt;

import com.ibm.vida.rave.awt.internal.RavePanelDelegate;
import com.ibm.vida.rave.core.Rave;
import com.ibm.vida.rave.core.scene.SceneNode;
import com.ibm.vida.rave.core.selector.Selector;

import java.awt.Dimension;
import java.awt.Graphics;

import javax.swing.JPanel;

@SuppressWarnings("serial")
public class RavePanel extends JPanel {

	private final RavePanelDelegate delegatePanel;

	public RavePanel(String id, int width, int height) {
		delegatePanel = new RavePanelDelegate(this, id, width, height);
		this.setPreferredSize(new Dimension(width, height));
	}

	@Override
	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		delegatePanel.paint(g);
	}

	public void dispose() {
		delegatePanel.dispose();
	}

	public final SceneNode getRootNode() {
		return delegatePanel.getRoot();
	}

	/**
	 * Same root as getRootNode, wrapped by Rave.select for selection queries.
	 */
	public final Selector getRoot() {
		return Rave.select(getRootNode());
	}

}
