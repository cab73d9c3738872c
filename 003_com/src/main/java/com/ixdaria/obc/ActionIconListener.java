/*
 * Reacts to a mouse event on an icon-and-text panel by telling the owning home window to open its
 * settings.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;
import com.ixdaria.backup.AbstractIconTextPanel;

class ActionIconListener extends AbstractIconTextPanel
{
	private final BackupHomeWindow owner;

	ActionIconListener( BackupHomeWindow owner, Icon icon, String iconText )
	{
		super( icon, iconText );
		this.owner = owner;
	}

	public final void handleMouse( MouseEvent e )
	{
		owner.openSettings();
	}
}
