package com.ixdaria.obc.ui.window;

import com.ixdaria.obc.ui.Messages;

import java.awt.Dialog;

/**
 * The advanced options of the local copy decrypt wizard; the decrypt starts with them as a restore
 * does.
 */
public class JDecryptLocalCopyOptionsDialog extends JRestoreOptionsDialog
{
	public JDecryptLocalCopyOptionsDialog(Dialog owner)
	{
		super(owner);
		setTitle(Messages.bundle.getMessage("ADVANCED_DECRYPT_OPTIONS"));
	}
}
