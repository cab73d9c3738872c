/*
 * A label that asks its owning ActionPanel to show the extra backup panel whenever handleMouse
 * receives a mouse event.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class MouseActionLabel2 extends BaseLabel {
	private final ActionPanel owner;

	MouseActionLabel2(ActionPanel owner, String label, Icon icon) {
		super(label, icon);
		this.owner = owner;
	}

	public final void handleMouse(MouseEvent me) {
		this.owner.showExtraBackupPanel();
	}

}
