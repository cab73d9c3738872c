/*
 * Popup entry that, on any mouse event passed to handleMouse, asks the owning path chooser panel
 * to open its chooser through a static helper.
 */
package com.ixdaria.backup;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class OpenChooserMenuItem extends AbstractIconTextPanel
{
	private final PathChooserPanel owner;

	OpenChooserMenuItem(PathChooserPanel owner, String title, Icon icon)
	{
		super(title, icon);
		
		this.owner = owner;
	}

	public final void handleMouse(MouseEvent e)
	{
		PathChooserPanel.openChooser(this.owner);
	}
}
