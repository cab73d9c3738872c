/*
 * Forwards a window-closing event to the dialog's onClose method, but only when the event comes
 * from the dialog this listener was built with.
 */
package com.ixdaria.obc;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import unnamed.JSelectBsetToBlockDialog;

class BsetBlockDialogCloseListener extends WindowAdapter
{
	private final JSelectBsetToBlockDialog dialog;
	
	BsetBlockDialogCloseListener(final JSelectBsetToBlockDialog dialog)
	{
		this.dialog = dialog;
	}
	
	public final void windowClosing(final WindowEvent event)
	{
		if (event.getSource() == this.dialog)
		{
			this.dialog.onClose();
		}
	}
}
