package com.ixdaria.backup;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

/*
 * Button with icon and text
 */
class IconButton2
extends AbstractIconTextPanel
{
	private final BackupSettingDialog owner;

	/*
	 * Constructs a button with text and icon
	 */
	IconButton2(BackupSettingDialog owner, String text, Icon icon)
	{
		super(text, icon);
		this.owner = owner;
	}

	/*
	 * On click event
	 */
	public final void handleMouse(MouseEvent me)
	{
		owner.showOptionsPanel();
	}
}
