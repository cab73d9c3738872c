/*
 * Icon-and-text panel tied to an IconPanel; any mouse event it handles reselects that panel's
 * current selection.
 */
package com.ixdaria.backup;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class IconClickHandler extends AbstractIconTextPanel {

	private final IconPanel owner;

	IconClickHandler(IconPanel owner, Icon icon, String text) {
		super(icon, text);
		this.owner = owner;
	}

	public final void handleMouse(MouseEvent e) {
		owner.select(owner.selectedItem);
	}
}
