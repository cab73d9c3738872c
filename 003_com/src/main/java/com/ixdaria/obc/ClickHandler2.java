/*
 * Icon button that, on its mouse event, opens the detail dialog for the storage summary panel it
 * was built with.
 */
package com.ixdaria.obc;

import java.awt.event.MouseEvent;

import javax.swing.Icon;

class ClickHandler2 extends IconButton3
{
	/** Owning StorageSummaryPanel */
	private final StorageSummaryPanel owner;
	
	ClickHandler2(StorageSummaryPanel owner, String msg, Icon icon)
	{
		super(msg, icon);
		this.owner = owner;
	}
	
	public final void handleMouse(MouseEvent me)
	{
		StorageSummaryPanel.showDetailDialogFor(owner);
	}
}
