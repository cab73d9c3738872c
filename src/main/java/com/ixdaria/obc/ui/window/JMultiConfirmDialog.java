package com.ixdaria.obc.ui.window;

import java.awt.Dialog;

import javax.swing.JDialog;

/**
 * Dialog a VMware job asks its confirmations through; it belongs to the dialog that started the
 * job.
 */
public class JMultiConfirmDialog extends JDialog
{
	public JMultiConfirmDialog(Dialog owner, boolean modal)
	{
		super(owner, modal);
	}
}
