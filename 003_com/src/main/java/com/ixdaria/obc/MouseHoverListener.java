/*
 * Forwards mouse entry to the owner's onMousePressed and mouse exit to its onMouseReleased,
 * passing the event unchanged.
 */
package com.ixdaria.obc;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class MouseHoverListener extends MouseAdapter {

	private final StyledPasswordField owner;

	MouseHoverListener(StyledPasswordField owner) {
		this.owner = owner;
	}

	public final void mouseEntered(MouseEvent e) {
		owner.onMousePressed(e);
	}

	public final void mouseExited(MouseEvent e) {
		owner.onMouseReleased(e);
	}
}
