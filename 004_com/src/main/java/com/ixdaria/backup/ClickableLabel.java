/*
 * A label with an icon and text whose handleMouse asks the owning dialog to show its retention
 * panel.
 */
package com.ixdaria.backup;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class ClickableLabel extends AbstractIconTextPanel
{
	private final BackupSettingDialog owner;

	ClickableLabel(BackupSettingDialog owner, String labelText, Icon icon)
	{
		super(labelText, icon);
		this.owner = owner;
	}

	public final void handleMouse(MouseEvent event) {
		this.owner.showRetentionPanel();
	}
}
