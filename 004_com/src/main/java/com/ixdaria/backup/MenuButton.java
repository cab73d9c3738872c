/*
 * Icon-and-text panel whose handleMouse calls onOk on its owning ConfirmDialog for every mouse
 * event it receives.
 */
package com.ixdaria.backup;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class MenuButton extends AbstractIconTextPanel {
	private final ConfirmDialog owner;

	MenuButton(ConfirmDialog options, String text, Icon icon) {
		super(text, icon);
		owner = options;
	}

	public final void handleMouse(MouseEvent e) {
		owner.onOk();
	}
}
