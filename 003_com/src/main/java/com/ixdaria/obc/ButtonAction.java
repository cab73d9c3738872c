/*
 * Icon button that, on a mouse event, asks FilterListPanel to dispatch an add-filter action for
 * the panel it was built with.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class ButtonAction extends IconButton3 {
	ButtonAction(FilterListPanel inPanel, String inName, Icon inIcon) {
		super(inName, inIcon);
		panel = inPanel;
	}

	public final void handleMouse(MouseEvent e) {
		FilterListPanel.dispatchAddFilter(panel);
	}

	private final FilterListPanel panel;

}
