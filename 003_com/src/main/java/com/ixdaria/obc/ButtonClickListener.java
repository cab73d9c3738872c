/*
 * Opens the storage overview dialog for the owning summary panel when this icon button gets a
 * mouse event.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class ButtonClickListener extends IconButton3
{
	private final StorageSummaryPanel owner;

	ButtonClickListener( StorageSummaryPanel owner, String text, Icon icon )
	{
		super( text, icon );
		this.owner = owner;
	}

	public final void handleMouse( MouseEvent e )
	{
		StorageSummaryPanel.showOverviewDialogFor( owner );
	}
}
