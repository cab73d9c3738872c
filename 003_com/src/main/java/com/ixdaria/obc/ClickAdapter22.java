/*
 * Mouse handler that saves the owning BackupHomeWindow's settings, passing true, on each click.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

class ClickAdapter22 extends AbstractFormPanel
{
	private final BackupHomeWindow owner;

	ClickAdapter22(BackupHomeWindow window)
	{
		owner = window;
	}

	public final void mouseClicked(MouseEvent e)
	{
		owner.saveSettings(true);
	}
}
